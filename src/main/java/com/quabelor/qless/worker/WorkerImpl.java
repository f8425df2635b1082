/*
 * Polls one queue and processes the jobs it gets. run() creates a Reader, pops batches of up to
 * maxJobs jobs, and gives each job either to the queue's JobHandler or to processOneJob, which
 * calls process() and acts on the JobProcessResult. When a pop returns nothing, the worker waits
 * on lock for sleepInterval ms. stop() sets a volatile flag and notifies lock, so an idle wait
 * ends early and the loop exits. A job exception goes to the WorkerExceptionHandler if one was
 * given, and otherwise to handleException, which logs it and fails simple jobs.
 */
package com.quabelor.qless.worker;

import com.quabelor.qless.Context;
import com.quabelor.qless.job.Job;
import com.quabelor.qless.job.JobHandler;
import com.quabelor.qless.job.JobProcessResult;
import com.quabelor.qless.job.JobProcessResultListener;
import com.quabelor.qless.job.RecurJob;
import com.quabelor.qless.job.SimpleJob;
import com.quabelor.qless.queue.Reader;
import com.quabelor.qless.util.Utility;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single worker; should be used in the same thread
 */
public class WorkerImpl implements Worker {

    private static Logger logger = LoggerFactory.getLogger(WorkerImpl.class);
    
    private static long DEFAULT_SLEEP_INTERVAL = 500; // in millisecond = 0.5 second
    
    private static int DEFAULT_BATCH_SIZE = 10;
    
    /**
     *  Shared context 
     */
    private final Context context;
    
    /**
     * Name of the worker
     */
    private final String workerName;
    
    /**
     * which queue the worker is working on. Only one queue in our implementation
     */
    private final String queueName;
    
    /**
     * Job reader for the queue 
     */
    private Reader reader;
    
    /**
     * max jobs for a pop operation
     */
    private int maxJobs = DEFAULT_BATCH_SIZE;
    
    /**
     * The sleep interval for the worker
     */
    private long sleepInterval = DEFAULT_SLEEP_INTERVAL;
    
    /**
     * Stop the worker
     */
    private volatile boolean stop;
    
    /**
     * Obj to be locked
     */
    private Object lock = new Object();
    
    /**
     * JobHandler to handle the job
     */
    private final JobHandler jobHandler;
    
    /**
     * Listen to the result of job processing
     */
    private final JobProcessResultListener jobResultListener;
    
    /**
     * Exception handler
     */
    private final WorkerExceptionHandler exceptionHandler;
    
    /**
     * Constructor
     * 
     * @param context
     * @param queueName
     * @param workerName
     */
    public WorkerImpl(Context context, String queueName, String workerName) {
        
        this.context = context;
        this.workerName = workerName;
        this.queueName  = queueName;
        // The handler and the listener are read from the context once, by queue name. A null
        // handler selects the built-in processing, and a null listener means no notifications.
        this.jobHandler = getContext().getJobHandler(queueName);
        this.jobResultListener = getContext().getJobProcessResultListener(queueName);
        // With no exception handler, every job exception goes to handleException.
        this.exceptionHandler = null;
    }
    
    /**
     * Constructor
     * 
     * @param context
     * @param queueName
     * @param workerName
     * @param exceptionHandler
     */
    public WorkerImpl(Context context, String queueName, String workerName, WorkerExceptionHandler exceptionHandler) {
        
        this.context = context;
        this.workerName = workerName;
        this.queueName  = queueName;
        this.jobHandler = getContext().getJobHandler(queueName);
        this.jobResultListener = getContext().getJobProcessResultListener(queueName);
        this.exceptionHandler = exceptionHandler;
    }
    
    @Override
    public void run() {
    
        logger.info("Worker starting");
        try {
            
            // The reader is created on the thread that runs the worker, so getReader() returns
            // null until run() has started.
            this.reader = new Reader(getContext(), getQueueName(), getWorkerName());
            
            // The volatile flag makes a stop() from another thread visible here. A batch that was
            // already popped is still processed in full, because the for loop below does not check
            // the flag.
            while (!stop) {

                List<Job> jobs = getReader().pop(getMaxJobs());
                
                // we expect this List to be non-null; 
                if (jobs.isEmpty()) {
                    
                    try {
                        synchronized(lock) {
                            // The wait returns after sleepInterval ms or as soon as stop()
                            // notifies. With the default of 500 ms, an idle worker polls about
                            // twice a second.
                            lock.wait(getSleepInterval());
                        }
                    } catch (InterruptedException e) {
                        // This clears the interrupt flag, so an interrupt only shortens the wait:
                        // the loop keeps polling and does not exit.
                        Thread.interrupted();
                    }
                    continue;
                }
                
                // process the jobs, one at a time
                logger.debug("Worker begins to process the job");
                JobHandler handler = getJobHandler();
                for (Job job : jobs) {
                    if (handler == null) {
                        processOneJob(job);
                    }// for other customized handler
                    else {
                        // A custom handler takes over the job entirely. The worker itself does not
                        // complete or fail it, or notify the listener.
                        handler.onReceiveJob(job);
                    }
                }
                logger.debug("Job processed");
            }
        } catch (Exception ex) {
            // An exception thrown by pop or by a custom handler ends the loop and the thread. It
            // is logged and not rethrown.
            logger.error("Worker throws exception: ", ex);
        }
        
        logger.info("Worker exits");
    }

    @Override
    public void stop() {
        
        // The flag is set before notifyAll, so a woken thread sees stop as true when it rechecks
        // the loop.
        stop = true;
        // release any waiting thread
        synchronized(lock) {
            lock.notifyAll();
        }
    }
    
    // process one job
    private void processOneJob(Job job) {
        
        // A job that reports it is not recurrent must be a SimpleJob. Otherwise the cast throws
        // before processJob's try block, and the exception reaches run().
        if (job.isRecurrentJob()) {
            processJob((RecurJob)job);
        } 
        else {
            processJob((SimpleJob)job);
        }
    }
    
    /**
     * Process a recurring job
     * 
     * @param job
     */
    private void processJob(RecurJob job) {
        
        try {
            // For a recurring job, only MOVE and CANCEL change the job. Any other result type
            // leaves it unchanged.
            JobProcessResult result = job.process();
            // always notify the result listener
            if (hasResultListener()) {
                getJobResultListener().onJobProcessed(result, this,  job);
            }
            
            if (result.getType().equals(JobProcessResult.Type.MOVE)) {
                job.move(result.getTargetQueueName());
            } else if (result.getType().equals(JobProcessResult.Type.CANCEL)) {
                job.cancel();
            }
        }
        catch (Exception ex) {
            // Without a custom handler, a recurring job's exception is only logged, because
            // handleException fails simple jobs only.
            if (getExceptionHandler() == null) {
                handleException(job, ex);
            } else {
                getExceptionHandler().onException(this, job, ex, getQueueName());
            }
        }
    }
    
 
    /**
     * Process one job
     *  
     * @param job
     */
    private void processJob(SimpleJob job) {
        
        try {
            // The result is dispatched by type. FAILED fails the job, RETRY retries or fails it,
            // MOVE moves it to the target queue with the delay and its dependents, and any other
            // type completes it with the delay and its dependents.
            JobProcessResult result = job.process();
            // always notify the result listener
            if (hasResultListener()) {
                getJobResultListener().onJobProcessed(result, this,  job);
            }
            
            // Not successful
            if (result.getType().equals(JobProcessResult.Type.FAILED)) {
                // The failure group is the queue name, a dash and the class name; for example,
                // queue "mail" and class "SendJob" give "mail-SendJob".
                job.fail(getQueueName()+"-"+job.getClassName(), result.getMessage());
            } else if (result.getType().equals(JobProcessResult.Type.RETRY)) {
                // A retry needs at least one retry left. At zero, the job is failed under the same
                // group with the message "Exceed retries".
                if (job.getRetriesLeft() > 0) {
                    job.retry(result.getDelay());
                } else {
                    // The format has no specifiers, so the text comes back unchanged.
                    String msg = Utility.getFormattedString("Exceed retries");
                    logger.error(msg);
                    job.fail(getQueueName()+"-"+job.getClassName(), msg);
                }
            } else if (result.getType().equals(JobProcessResult.Type.MOVE)) {
                // move to the target queue
                job.move(result.getTargetQueueName(), result.getDelay(), job.getDependents());
            } else {
                // success, complete the job
                job.complete(null, result.getDelay(), job.getDependents());
            }
        }
        catch (Exception ex) {
            if (getExceptionHandler() == null) {
                handleException(job, ex);
            } else {
                getExceptionHandler().onException(this, job, ex, getQueueName());
            }
        }
    }

    /**
     * Handle the exception
     * @param job
     * @param e
     */
    private void handleException(Job job, Exception e) {
        
        // msg stays empty for any exception type not matched below, so such a simple job is failed
        // with an empty message.
        String msg = "";
        if (e instanceof ClassNotFoundException) {
            msg = Utility.getFormattedString("Failed to load class %s. Exception: %s", job.getClassName(), e.getMessage());
            logger.error(msg, e);
        } 
        else if (e instanceof SecurityException) {
            msg = Utility.getFormattedString("Failed to load class %s. Exception: %s", job.getClassName(), e.getMessage());
            logger.error(msg, e);
        } 
        else if (e instanceof NoSuchMethodException) {
            msg = Utility.getFormattedString("%s is missing a method \"process\"", job.getClassName(), e.getMessage());
            logger.error(msg, e);
        } 
        else if (e instanceof IllegalArgumentException) {
            msg = Utility.getFormattedString("%s-process method has invalid argument", job.getClassName());
            logger.error(msg, e);
        } 
        else if (e instanceof IllegalAccessException) {
            msg = Utility.getFormattedString("Illegal access %s-process method", job.getClassName());
            logger.error(msg, e);
        } 
        else if (e instanceof InvocationTargetException) {
            msg = Utility.getFormattedString("Fail to run %s-process method", job.getClassName());
            logger.error(msg, e);
        }
        
        // A recurring job is only logged. A simple job is first reported to the result listener,
        // if any, and then failed under the same queue-and-class group that processJob uses.
        if (!job.isRecurrentJob()) {
            if (hasResultListener()) {
                getJobResultListener().onException(this, job, e);
            }
            
            ((SimpleJob)job).fail(getQueueName()+"-"+job.getClassName(), msg);
        }
    }
    
    private boolean hasResultListener() {
        
        return this.jobResultListener != null;
    }

    private Reader getReader() {
        return this.reader;
    }

    @Override
    public String getQueueName() {
        return this.queueName;
    }

    public int getMaxJobs() {
        return this.maxJobs;
    }
    
    /**
     * run() reads this value each time it pops, as the upper bound on the batch size.
     */
    public void setMaxJobs(int maxJobs) {
        this.maxJobs = maxJobs;
    }
    
    public long getSleepInterval() {
        return this.sleepInterval;
    }
    
    /**
     * The value is the wait timeout in ms. 0 makes Object.wait block until stop() notifies, and a
     * negative value makes it throw IllegalArgumentException, which ends the worker through
     * run()'s outer catch.
     */
    public void setSleepInterval(long sleepInterval) {
        this.sleepInterval = sleepInterval;
    }

    private Context getContext() {
        return this.context;
    }

    @Override
    public String getWorkerName() {
        return this.workerName;
    }

    private JobHandler getJobHandler() {
        return this.jobHandler;
    }

    private JobProcessResultListener getJobResultListener() {
        return this.jobResultListener;
    }
    
    private WorkerExceptionHandler getExceptionHandler() {
        return this.exceptionHandler;
    }
}
