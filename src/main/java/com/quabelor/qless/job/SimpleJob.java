package com.quabelor.qless.job;

import java.util.List;
import java.util.Map;

public interface SimpleJob extends Job
{
    public Object move(String queue, int delay, List<String> depends);

    /**
     * Via complete, you can hand a job off to another queue, and so that two different sets of workers might process
     * different parts of a job's pipeline.
     * 
     * @param queue
     *            - The name of the queue to complete the job into
     * @param delay
     *            - The delay (maybe be 0) before the newly queued job becomes available for processing.
     * @param depends
     *            - The jids of other jobs that this one depends on
     */
    public Object complete(String queue, int delay, List<String> depends);

    /**
     * This may be used within the job code to update the heartbeat for the given job.
     * 
     * @return Returns the time at which the job expires
     */
    public long heartbeat();

    /**
     * Via fail, you can mark that a job has failed. Failed jobs will not be automatically retried, and no more
     * heartbeats may be heartbeatd for a job once in 'failed' state.
     * 
     * @param group
     *            - The name of the failure group
     * @param message
     *            - The error message
     */
    public Object fail(String group, String message);

    /**
     * You may also retry a job. The effect of this is to lessen the remaining retries left for a job. Once the job has
     * no retries left, it will be marked as failed, and will not be automatically retried.
     * 
     * @param delay
     *            - The delay before the job is retried
     */
    public Object retry(int delay);

    public Object track();

    public Object untrack();

    public Object depend(List<String> jids);

    public Object undepend(List<String> jids);

    public int getRetriesLeft();

    public int getOriginalRetries();

    public long getExpiresAt();

    public List<JobHistory> getHistory();

    public Map<String, String> getFailure();

    public String getState();

    public boolean isTracked();

    public List<String> getDependents();

    public List<String> getDependencies();
}
