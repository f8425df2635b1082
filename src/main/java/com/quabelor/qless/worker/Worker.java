package com.quabelor.qless.worker;

/**
 * A single worker; should be used by single thread worker
 */
public interface Worker extends Runnable {
    
    /**
     * Stop the worker
     */
    void stop();

    /**
     * @return Queue name
     */
    String getQueueName();
    
    /**
     * @return Worker name
     */
    String getWorkerName();
};
