/*
 * Callbacks for a job's processing result, or for an exception raised while processing it.
 */
package com.quabelor.qless.job;

import com.quabelor.qless.worker.Worker;

public interface JobProcessResultListener
{
    void onJobProcessed(JobProcessResult result, Worker worker, Job job);
    
    void onException(Worker worker, Job job, Exception ex);
}
