package com.quabelor.qless.worker;

import com.quabelor.qless.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker Pool to monitor all the workers
 */
public class WorkerPool {
    
    private static Logger logger = LoggerFactory.getLogger(WorkerPool.class);
    
    /**
     * Monitoring interval 
     */
    private final int MONITORING_INTERVAL = 5000; // in milli-seconds
    
    /**
     * A shared context instance among all the workers
     */
    private final Context context;
    
    /**
     * Name of the queue 
     */
    private final String queueName;
    
    /**
     * List of workers
     */
    private final WorkerImpl[] workers;
    
    /**
     * Thread to run the workers
     */
    private final Thread[] threads;
    
    /**
     * Exception handler
     */
    private final WorkerExceptionHandler exceptionHandler;
    
    /**
     * Default thread group
     */
    private static ThreadGroup DEFAULT_THREAD_GROUP = Thread.currentThread().getThreadGroup();
    
    /**
     * Monitor
     */
    private Thread monitor;
    
    private volatile boolean stop = true;
    
    private Object waitObject = new Object();
    
    private int maxJobPerWorker = 10;
    
    /**
     * To monitor all the workers
     *
     */
    private class Monitoring implements Runnable {

        @Override
        public void run() {
            try {
                
                while (!stop) {
                    synchronized(waitObject) {
                        try {
                            waitObject.wait(MONITORING_INTERVAL);
                        } catch (InterruptedException e) {
                            Thread.interrupted();
                        }
                    }
                    if (stop) {
                        return;
                    }
                    
                    InetAddress address = InetAddress.getLocalHost();
                    for (int i = 0; i < threads.length; ++i) {
                        if (!threads[i].isAlive()) {
                            // rebuild the worker
                            createWorker(address, i);
                            threads[i].start();
                        }
                    }
                }
            } catch (Exception ex) {
                
                logger.error("Worker Pool Monitor throws exception: ", ex);
            }
        }
    }
    
    /**
     * Constructor of the WorkerPool
     * @param context
     * @param queueName 
     * @param numWorkers
     */
    public WorkerPool(Context context, String queueName, int numWorkers) {
        
        this.context = context;
        this.queueName = queueName;
        this.workers = new WorkerImpl[numWorkers];
        this.threads = new Thread[numWorkers];
        this.exceptionHandler = null;
    }
    
    /**
     * Constructor of the WorkerPool
     * @param context
     * @param queueName 
     * @param numWorkers
     * @param exceptionHandler
     */
    public WorkerPool(Context context, String queueName, int numWorkers, WorkerExceptionHandler exceptionHandler) {
        
        this.context = context;
        this.queueName = queueName;
        this.workers = new WorkerImpl[numWorkers];
        this.threads = new Thread[numWorkers];
        this.exceptionHandler = exceptionHandler;
    }
    
    /**
     * Stop the worker pool and wait for all the threads to die
     * 
     * @throws InterruptedException
     */
    public void stopAndJoin(boolean now, long millis) throws InterruptedException {
        
        stop();
        
        join(millis);
    }
    
    /**
     * Join all the threads
     * @param millis
     * @throws InterruptedException
     */
    public void join(long millis) throws InterruptedException {
        
        for (Thread t : this.threads) {
            t.join(millis);
        }
    }
    
    /**
     * Start the worker
     */
    public void start() {
        
        if (!stop) {
            return;
        }
        
        // create workers
        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        
        for (int i = 0; i < this.threads.length; ++i) {
            createWorker(address, i);
            this.threads[i].start();
        }
        
        Thread.yield();
        
        this.stop = false;
        
        // start the monitor
        this.monitor = new Thread(DEFAULT_THREAD_GROUP, new Monitoring());
        this.monitor.setDaemon(false);
        this.monitor.start();
    }

    /**
     * Stop the worker pool and all the threads
     */
    public void stop() {
        
        if (this.stop) {
            return;
        }
        
        // this will stop the monitor thread
        stop = true;
        synchronized(this.waitObject) {
            this.waitObject.notifyAll();
        }
        
        if (this.monitor != null) {
            try {
                this.monitor.join(1000);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
       
            // release object reference
            monitor = null;
        }
        
        for (WorkerImpl worker : this.workers) {
            worker.stop();
        }
    }

    /**
     * Destroy the worker pool
     */
    public void destroy(long millis) {
        
        try {
            stopAndJoin(true, millis);
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
        
        this.context.close();
    }
    
    /**
     * Create a worker
     * 
     * @param address
     * @param workerId
     */
    private void createWorker(InetAddress address, int workerId) {
        
        try {
            String workerName = address.getHostName()+"-"
                                    + address.getHostAddress()+"["
                                    + this.queueName+"-"
                                    + workerId+"]";
            WorkerImpl worker = new WorkerImpl(this.context, queueName, workerName, this.exceptionHandler);
            this.workers[workerId] = worker;
            this.threads[workerId] = new Thread(DEFAULT_THREAD_GROUP, worker);
            this.threads[workerId].setDaemon(false);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public int getMaxJobPerWorker() {
        return this.maxJobPerWorker;
    }
    
    public void setMaxJobPerWorker(int maxJobPerWorker) {
        this.maxJobPerWorker = maxJobPerWorker;
    }
}
