/*
 * Operations that change a recurring job's queue, retries, interval, class name and user data.
 */
package com.quabelor.qless.job;

import java.util.List;

public interface RecurJob extends Job
{
    public Object move(String queue);

    public Object setRetries(int retries);

    public Object setInterval(int interval);

    public Object setClassName(String className);

    public Object setUserData(List<Object> userData);
}
