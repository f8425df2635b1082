/*
 * Callback that receives a job; Context keeps one per queue name.
 */
package com.quabelor.qless.job;

public interface JobHandler
{
    void onReceiveJob(Job job);
}
