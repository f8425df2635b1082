/*
 * Holds one non-recurring job on the client and forwards each action to a Lua script by the job's
 * jid through LuaScript. There are two ways to build one: from the arguments used to enqueue it,
 * or from a JSON object read back from the server. Actions send the current time string, and
 * several also send the user data serialized with Gson. Only tag, untag, setPriority and heartbeat
 * change local fields, and they do so after the script returns. Every other action leaves the
 * local snapshot as it was, so callers must read the job again to see its new state.
 */
package com.quabelor.qless.job;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quabelor.qless.Context;
import com.quabelor.qless.lua.LuaScript;
import com.quabelor.qless.util.JsonUtility;
import com.quabelor.qless.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default simple job implementation.
 */
public class SimpleJobImpl extends AbstractJob implements SimpleJob {

	/**
	 * JSON keys read by the JSON constructor; "remaining" and "history" may be absent, while the
	 * others are read without a null check.
	 */
	private static final String EXPIRES_NAME = "expires";
	private static final String RETRIES_NAME = "retries";
	private static final String RETRIES_LEFT_NAME = "remaining";
	private static final String WORKER_NAME = "worker";
	private static final String STATE_NAME = "state";
	private static final String TRACKED_NAME = "tracked";
	private static final String FAILURE_NAME = "failure";
	private static final String DEPENDENTS_NAME = "dependents";
	private static final String DEPENDENCIES_NAME = "dependencies";
	private static final String HISTORY_NAME = "history";

	private final String state;
	private final boolean tracked;
	private final Map<String, String> failure;
	/**
	 * Not final, and null unless the JSON constructor found a history array.
	 */
	private List<JobHistory> history;
	private final List<String> dependents;
	private final List<String> dependencies;

	/**
	 * Zero for a job built from enqueue arguments until heartbeat stores the script's reply.
	 */
	private long expiresAt;
	private final int originalRetries;
	/**
	 * Stays 0 in the first constructor and when the JSON has no "remaining" entry.
	 */
	private int retriesLeft;
	private final String workerName;

	/** Instantiate a job. */
	public SimpleJobImpl(Context context, String queueName, String jid,
			int priority, int delay, int retries, List<String> depends,
			List<String> tags, String klassName, Object[] userData) {

		super(context, queueName, jid, priority, tags, klassName, userData);

		// The job has not been read back from the server yet, so state and worker name are empty
		// strings and the failure map is empty.
		this.state = "";
		this.failure = new HashMap<String, String>();
		// The caller's list is stored as it is, so later changes to it show through getDependencies.
		this.dependencies = depends;
		this.originalRetries = retries;
		this.workerName = "";
		this.tracked = false;
		// This list is immutable, so adding to the list returned by getDependents throws
		// UnsupportedOperationException.
		this.dependents = Collections.<String> emptyList();
	}

	/** Instantiate from a json object. */
	public SimpleJobImpl(JsonObject json, Context context) {

		super(json, context);
		// JsonObject.get returns null for a missing key, so a missing "expires", "retries",
		// "worker", "state" or "tracked" entry makes the getAs call throw NullPointerException.
		this.expiresAt = json.get(EXPIRES_NAME).getAsLong();
		this.originalRetries = json.get(RETRIES_NAME).getAsInt();
		if (json.get(RETRIES_LEFT_NAME) != null)
			this.retriesLeft = json.get(RETRIES_LEFT_NAME).getAsInt();
		this.workerName = json.get(WORKER_NAME).getAsString();
		this.state = json.get(STATE_NAME).getAsString();
		this.tracked = json.get(TRACKED_NAME).getAsBoolean();

		JsonUtility jsonUtility = context.getJsonUtility();

		// Each of the three entries is cast to JsonObject before JsonUtility converts it.
		this.failure = jsonUtility.getMap((JsonObject) json.get(FAILURE_NAME));
		this.dependents = jsonUtility.getList((JsonObject) json
				.get(DEPENDENTS_NAME));
		this.dependencies = jsonUtility.getList((JsonObject) json
				.get(DEPENDENCIES_NAME));
		// Without a "history" entry the field stays null, not an empty list.
		if (json.get(HISTORY_NAME) != null) {
			JsonArray historyArray = json.get(HISTORY_NAME).getAsJsonArray();
			this.history = new ArrayList<JobHistory>();

			Iterator<JsonElement> it = historyArray.iterator();
			while (it.hasNext()) {
				// Each array element is turned back into a JSON string and parsed again into a
				// JobHistory.
				JobHistory jobHistory = jsonUtility.getGson().fromJson(
						it.next().toString(), JobHistory.class);
				this.history.add(jobHistory);
			}
		}
	}

	// Actions
	// --------------------------------------------------------------------

	@Override
	public Object cancel() {
		return LuaScript.CANCEL.call(getContext(), getJid());
	}

	@Override
	public Object tag(List<String> tags) {
		// The TAG script takes no keys; its arguments are the command word, the jid, the time, and
		// then each tag.
		List<String> args = new ArrayList<String>();
		args.add("add");
		args.add(getJid());
		args.add(Utility.getCurrentTimeString());
		args.addAll(tags);

		Object result = LuaScript.TAG.call(getContext(), args);
		// The given tags are merged into the local tag list, without duplicates. It only changes
		// after the script returns, so a failed call leaves it as it was.
		this.tags.removeAll(tags);
		this.tags.addAll(tags);
		return result;
	}

	@Override
	public Object untag(List<String> tags) {
		List<String> args = new ArrayList<String>();
		args.add("remove");
		args.add(getJid());
		args.add(Utility.getCurrentTimeString());
		args.addAll(tags);
		Object result = LuaScript.TAG.call(getContext(), args);
		// Every occurrence of each given tag is removed from the local list, but only after the
		// script returns.
		this.tags.removeAll(tags);
		return result;
	}

	@Override
	public Object setPriority(int priority) {
		Object result = LuaScript.PRIORITY.call(getContext(), getJid(),
				Integer.toString(priority));
		// The local priority changes only if the script call did not throw.
		this.priority = priority;
		return result;
	}

	@Override
	public Object move(String queue, int delay, List<String> depends) {
		// Re-enqueues through PUT with the target queue as the only key; priority, tags and
		// retries are not passed, only the delay and dependencies.
		Gson gson = getContext().getJsonUtility().getGson();
		String dataStr = gson.toJson(getUserData());
		String dependStr = null;

		// A null list is sent as "[]".
		if (depends == null)
			dependStr = gson.toJson(Collections.<String> emptyList());
		else
			dependStr = gson.toJson(depends);

		// The user data is serialized directly with Gson, whereas Writer.enqueue serializes the
		// result of getXmlStringFromObjects.
		return LuaScript.PUT.call(getContext(), new String[] { queue }, getJid(),
				getClassName(), dataStr, Utility.getCurrentTimeString(), Integer
						.toString(delay), "depends", dependStr);
	}

	@Override
	public Object complete(String next, int delay, List<String> depends) {
		Gson gson = getContext().getJsonUtility().getGson();
		String dataStr = gson.toJson(getUserData());

		// If user does not specify the next queue of this job to enter.
		if (Utility.isEmptyString(next)) {
			return LuaScript.COMPLETE.call(getContext(), getJid(),
					getWorkerName(), getQueueName(), Utility
							.getCurrentTimeString(), dataStr);
		}

		// If use specifies the next queue of this job to enter.
		String dependStr = null;
		if (depends == null)
			dependStr = gson.toJson(Collections.<String> emptyList());
		else
			dependStr = gson.toJson(depends);

		// The optional settings follow the base arguments as name/value pairs, for example "next",
		// "q2", "delay", "0", "depends", "[]".
		return LuaScript.COMPLETE.call(getContext(), getJid(), getWorkerName(),
				getQueueName(), Utility.getCurrentTimeString(), dataStr,
				"next", next, "delay", Integer.toString(delay), "depends",
				dependStr);
	}

	@Override
	public long heartbeat() {
		Gson gson = getContext().getJsonUtility().getGson();
		String dataStr = gson.toJson(getUserData());

		Object result = LuaScript.HEARTBEAT.call(getContext(), getJid(),
				getWorkerName(), Utility.getCurrentTimeString(), dataStr);

		// The reply must be a decimal number; any other text makes Long.parseLong throw
		// NumberFormatException before expiresAt changes.
		this.expiresAt = Long.parseLong(result.toString());
		return this.expiresAt;
	}

	@Override
	public Object fail(String group, String message) {
		Gson gson = getContext().getJsonUtility().getGson();
		String dataStr = gson.toJson(getUserData());

		return LuaScript.FAIL.call(getContext(), getJid(), getWorkerName(),
				group, message, Utility.getCurrentTimeString(), dataStr);
	}

	@Override
	public Object retry(int delay) {

		// Unlike fail, the arguments are in the order jid, queue, worker, time, delay.
		return LuaScript.RETRY.call(getContext(), getJid(), getQueueName(),
				getWorkerName(), Utility.getCurrentTimeString(), Integer
						.toString(delay));
	}

	@Override
	public Object track() {
		// track and untrack share the TRACK script and differ only in the leading command word.
		return LuaScript.TRACK.call(getContext(), "track", getJid(), Utility
				.getCurrentTimeString());
	}

	@Override
	public Object untrack() {
		return LuaScript.TRACK.call(getContext(), "untrack", getJid(), Utility
				.getCurrentTimeString());
	}

	@Override
	public Object depend(List<String> jids) {
		List<String> argList = new ArrayList<String>();
		// The arguments are the jid, "on", and then each jid to depend on; unlike undepend, a null
		// list throws here.
		argList.add(getJid());
		argList.add("on");
		argList.addAll(jids);

		return LuaScript.DEPENDS.call(getContext(), argList);
	}

	@Override
	public Object undepend(List<String> jids) {
		List<String> argList = new ArrayList<String>();
		argList.add(getJid());
		argList.add("off");
		// A null or empty list is sent as "all".
		if (jids == null || jids.size() == 0)
			argList.add("all");
		else
			argList.addAll(jids);

		return LuaScript.DEPENDS.call(getContext(), argList);
	}

	// Queries
	// --------------------------------------------------------------------

	@Override
	public String getState() {
		return state;
	}

	@Override
	public boolean isTracked() {
		return tracked;
	}

	@Override
	public Map<String, String> getFailure() {
		// This and the list getters return the fields themselves, so a caller's changes alter this
		// job.
		return failure;
	}

	@Override
	public List<JobHistory> getHistory() {
		// Null for jobs built from enqueue arguments or from JSON with no history.
		return history;
	}

	@Override
	public List<String> getDependents() {
		return dependents;
	}

	@Override
	public List<String> getDependencies() {
		return dependencies;
	}

	@Override
	public long getExpiresAt() {
		return expiresAt;
	}

	@Override
	public int getOriginalRetries() {
		return originalRetries;
	}

	@Override
	public int getRetriesLeft() {
		return retriesLeft;
	}

	/**
	 * An empty string for jobs built from enqueue arguments, so complete, fail, heartbeat and
	 * retry on such a job send an empty worker name.
	 */
	public String getWorkerName() {
		return workerName;
	}

	@Override
	public boolean isRecurrentJob() {
	    // Reader decides the job class by a top-level "interval" key rather than by this method.
	    return false;
	}
}
