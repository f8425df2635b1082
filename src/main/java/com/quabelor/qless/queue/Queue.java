/*
 * Base for Reader and Writer that holds the context and queue name shared by every script call.
 * getStatistics runs the STATS script with the queue name and a date string, then parses the JSON
 * reply into QueueStatistics.
 */
package com.quabelor.qless.queue;

import com.quabelor.qless.Context;
import com.quabelor.qless.lua.LuaScript;
import com.quabelor.qless.util.Utility;

import java.util.Date;

/**
 * General queue operations.
 *
 */
public class Queue {

	private final Context context;
	private final String queueName;

	public Queue(Context context, String queueName) {
		this.context = context;
		this.queueName = queueName;
	}

	protected Context getContext() {
		return this.context;
	}

	protected String getQueueName() {
		return this.queueName;
	}

	/** Get the stats for today. */
	public QueueStatistics getStatistics() {
		// Uses the current moment, which Utility.getTimeString turns into the date string the
		// script receives.
		return getStatistics(new Date());
	}

	/** Get the stats for a specific date. */
	public QueueStatistics getStatistics(Date date) {
		String result = LuaScript.STATS.call(getContext(), getQueueName(),
				Utility.getTimeString(date)).toString();
		return getContext().getJsonUtility().getGson().fromJson(result,
				QueueStatistics.class);
	}
}
