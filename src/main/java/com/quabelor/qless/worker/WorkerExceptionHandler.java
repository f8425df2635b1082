package com.quabelor.qless.worker;

import com.quabelor.qless.job.Job;

public interface WorkerExceptionHandler {

    /**
     * When a worker gets exception while processing a job, this handler will be invoked
     * 
     * @param worker
     * @param job
     * @param ex
     * @param selfQueueName queue the worker is working on
     */
    void onException(Worker worker, Job job, Exception ex, String selfQueueName);
}
