/*
 * Reads jobs for one worker through the POP or PEEK script, passing the queue name as the key and
 * the worker name, a count and the current time as arguments. Each script returns a list of JSON
 * strings, and convertToJob turns each string into a RecurJobImpl when it has a top-level
 * "interval" key, otherwise into a SimpleJobImpl.
 */
package com.quabelor.qless.queue;

import com.google.gson.JsonObject;
import com.quabelor.qless.Context;
import com.quabelor.qless.job.Job;
import com.quabelor.qless.job.RecurJobImpl;
import com.quabelor.qless.job.SimpleJobImpl;
import com.quabelor.qless.lua.LuaScript;
import com.quabelor.qless.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Read job or jobs from the queue.
 *
 */
public class Reader extends Queue {

	private final String workerName;

	public Reader(Context context, String queueName, String workerName) {
		super(context, queueName);
		this.workerName = workerName;
	}

	/** Pop jobs from the queue. */
	public List<Job> pop(int count) {
		// A count of zero or less is sent as "1", and the reply is cast unchecked to a list of
		// strings.
		@SuppressWarnings("unchecked")
		List<String> strs = (List<String>) LuaScript.POP.call(getContext(),
				new String[] { getQueueName() }, getWorkerName(),
				count > 0 ? Integer.toString(count) : "1",
				Utility.getCurrentTimeString());

		return convertToJob(strs, count);
	}

	/** Peek jobs from the queue, gives a snapshot. */
	public List<Job> peek(int count) {
		@SuppressWarnings("unchecked")
		List<String> strs = (List<String>) LuaScript.PEEK.call(getContext(),
				new String[] { getQueueName() }, getWorkerName(),
				count > 0 ? Integer.toString(count) : "1",
				Utility.getCurrentTimeString());

		return convertToJob(strs, count);
	}

	/**
	 * Convert job string to job. Job string comes from lua script.
	 */
	private List<Job> convertToJob(List<String> strs, int count) {
		List<Job> result = new ArrayList<Job>();
		// A null or empty reply gives an empty list.
		if (strs != null && strs.size() > 0) {
			// For a count of zero or less, only the first string is converted; for example, pop(0)
			// asks the script for one job and returns at most one. For a positive count, every
			// returned string is converted.
			if (count <= 0) {
				String str = strs.get(0);
				Job job = null;
				if (isRecurrentJob(str))
					job = getContext().getJsonUtility().getGson()
							.fromJson(str, RecurJobImpl.class);
				else
					job = getContext().getJsonUtility().getGson()
							.fromJson(str, SimpleJobImpl.class);
				result.add(job);
			} else {
				for (String str : strs) {
					Job job = null;
					if (isRecurrentJob(str))
						job = getContext().getJsonUtility().getGson()
								.fromJson(str, RecurJobImpl.class);
					else
						job = getContext().getJsonUtility().getGson()
								.fromJson(str, SimpleJobImpl.class);
					result.add(job);
				}
			}
		}
		return result;
	}

	/**
	 * This tests for a top-level "interval" key only, so user data is not looked at.
	 */
	private boolean isRecurrentJob(String str) {
		// Each job string is parsed twice: once here as a JsonObject, then again into the job
		// class.
		return getContext().getJsonUtility().getGson().fromJson(str, JsonObject.class).has("interval");
	}

	// Queries
	// --------------------------------------------------------------------
	private String getWorkerName() {
		return workerName;
	}

}
