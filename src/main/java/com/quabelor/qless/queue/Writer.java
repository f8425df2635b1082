/*
 * Creates jobs on the server and returns matching local job objects. enqueue runs PUT with the
 * queue as its key, and enqueueRecurrent runs RECUR with "on" and the queue name as an argument.
 * When no jid is given, both make a random UUID. Both serialize args through
 * getXmlStringFromObjects and then Gson, and they send null tags or dependencies as "[]".
 */
package com.quabelor.qless.queue;

import com.google.gson.Gson;
import com.quabelor.qless.Context;
import com.quabelor.qless.job.Priority;
import com.quabelor.qless.job.RecurJob;
import com.quabelor.qless.job.RecurJobImpl;
import com.quabelor.qless.job.SimpleJob;
import com.quabelor.qless.job.SimpleJobImpl;
import com.quabelor.qless.lua.LuaScript;
import com.quabelor.qless.util.Utility;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Write job to queue.
 *
 */
public class Writer extends Queue {

	/**
	 * Used by the short overloads, together with normal priority and no tags, jid or dependencies.
	 */
	private static int DEFAULT_RETRIES = 5;
	private static int DEFAULT_DELAY = 0;

	private static String PRIORITY_NAME = "priority";
	private static String DEPENDS_NAME = "depends";
	private static String TAGS_NAME = "tags";
	private static String RETRIES_NAME = "retries";
	private static String INTERVAL_NAME = "interval";

	public Writer(Context context, String queueName) {
		super(context, queueName);
	}

	/** Put a job into the queue with default settings. */
	public SimpleJob enqueue(String klass, Object... args) {
		return enqueue(Priority.NORMAL.getPriority(), null, DEFAULT_DELAY,
				DEFAULT_RETRIES, null, null, klass, args);
	}

	/** Put a job into the queue, with complete settings. */
	public SimpleJob enqueue(int priority, List<String> tags, int delay,
			int retries, String jid, List<String> depends, String klass,
			Object... args) {

		String[] key = new String[] { getQueueName() };
		Gson gson = getContext().getJsonUtility().getGson();

		String id = (jid == null) ? UUID.randomUUID().toString() : jid;
		String dataStr = gson.toJson(getContext().getJsonUtility().
				getXmlStringFromObjects(args));
		String tagsStr = (tags == null) ? gson.toJson(new LinkedList<String>()) : gson.toJson(tags);
		String deStr = (depends == null) ? gson.toJson(new LinkedList<String>()) : gson.toJson(depends);
		// The script's reply, not id, becomes the local job's jid.
		String ojid = LuaScript.PUT.call(getContext(), key, id, klass, dataStr,
				Utility.getCurrentTimeString(), Integer.toString(delay),
				PRIORITY_NAME, Integer.toString(priority), TAGS_NAME, tagsStr,
				RETRIES_NAME, Integer.toString(retries), DEPENDS_NAME, deStr)
				.toString();

		// The local job gets the tags and depends lists exactly as passed, including null, rather
		// than the "[]" sent to the script.
		SimpleJobImpl job = new SimpleJobImpl(getContext(), getQueueName(),
				ojid, priority, delay, retries, depends, tags, klass, args);
		return job;
	}

	/** Create a recurrent job, periodically putting jobs into the queue. */
	public RecurJob enqueueRecurrent(int interval, String klass,
			Object... args) {
		return enqueueRecurrent(interval, 0, Priority.NORMAL.getPriority(),
				null, DEFAULT_RETRIES, null, klass, args);
	}

	/** Create a recurrent job, with complete settings. */
	public RecurJob enqueueRecurrent(int interval, int offset, int priority,
			List<String> tags, int retries, String jid, String klass,
			Object... args) {

		String[] key = new String[] { getQueueName() };
		String id = (jid == null) ? UUID.randomUUID().toString() : jid;
		Gson gson = getContext().getJsonUtility().getGson();
		String dataStr = gson.toJson(getContext().getJsonUtility().
				getXmlStringFromObjects(args));
		String tagsStr = (tags == null) ? gson.toJson(new LinkedList<String>()) : gson.toJson(tags);

		// The reply is converted to a string but not used, so the local job keeps id; toString on
		// a null reply would throw NullPointerException.
		LuaScript.RECUR.call(getContext(), "on", getQueueName(), id, klass,
				dataStr, Utility.getCurrentTimeString(), INTERVAL_NAME, Long
						.toString(interval), Long.toString(offset),
				PRIORITY_NAME, Integer.toString(priority), TAGS_NAME, tagsStr,
				RETRIES_NAME, Integer.toString(retries)).toString();

		// The job is built from the caller's values alone, with nothing read back from the server.
		RecurJobImpl job = new RecurJobImpl(getContext(), getQueueName(), id,
				priority, interval, offset, retries, tags, klass, args);
		return job;
	}
}
