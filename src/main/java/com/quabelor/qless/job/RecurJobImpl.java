/*
 * Recurring job whose changes all go through the RECUR Lua script with the context and the jid.
 * Each setter sends an update command with a field name and a string value. It copies the new
 * value into the local field only after the call returns, so a call that throws leaves the object
 * unchanged. tag and untag send their command, the jid and every tag, while move and cancel change
 * only the server side.
 */
package com.quabelor.qless.job;

import com.google.gson.JsonObject;
import com.quabelor.qless.Context;
import com.quabelor.qless.lua.LuaScript;

import java.util.ArrayList;
import java.util.List;

public class RecurJobImpl extends AbstractJob implements RecurJob
{
    private final String COUNT_NAME = "count";
    private final String RETRIES_NAME = "retries";
    private final String INTERVAL_NAME = "interval";

    private int interval;
    private int retries;
    private int count;
    private int offset;

    public RecurJobImpl(Context context, String queueName, String jid, int priority, int interval, int offset,
        int retries, List<String> tags, String className, Object[] userData)
    {
        // count stays 0 on this path; only the JSON constructor reads it.
        super(context, queueName, jid, priority, tags, className, userData);
        this.interval = interval;
        this.retries = retries;
        this.offset = offset;
    }

    public RecurJobImpl(JsonObject json, Context context)
    {
        super(json, context);
        // count, retries and interval must be present in the JSON; offset stays 0 on this path.
        this.count = json.get(COUNT_NAME).getAsInt();
        this.retries = json.get(RETRIES_NAME).getAsInt();
        this.interval = json.get(INTERVAL_NAME).getAsInt();
    }

    @Override
    public Object move(String queue)
    {
        // Immediately move this job to a different queue, and change all future
        // spawned jobs to go to that queue, as well
        //
        //
        // 'update', 'jid', 'queue', queue

        return LuaScript.RECUR.call(getContext(), "update", getJid(), "queue", queue);
    }

    @Override
    public Object cancel()
    {
        // 'off', 'jid'

        return LuaScript.RECUR.call(getContext(), "off", getJid());
    }

    @Override
    public Object tag(List<String> tags)
    {
        // 'tag', 'jid'
        List<String> args = new ArrayList<String>();
        args.add("tag");
        args.add(getJid());

        // Each tag becomes its own argument after the command and jid: for example, tags [a, b]
        // give tag, jid, a, b.
        args.addAll(tags);

        // Uses the list form of call instead of the varargs form.
        return (Object) LuaScript.RECUR.call(getContext(), args);
    }

    @Override
    public Object untag(List<String> tags)
    {
        // 'untag', 'jid'
        List<String> args = new ArrayList<String>();
        args.add("untag");
        args.add(getJid());

        args.addAll(tags);

        return (Object) LuaScript.RECUR.call(getContext(), args);
    }

    @Override
    public Object setRetries(int retries)
    {
        // 'update', 'jid', 'retries'

        Object result =
            LuaScript.RECUR.call(getContext(), "update", getJid(), RETRIES_NAME, Integer.toString(retries));
        this.retries = retries;
        return result;
    }

    @Override
    public Object setInterval(int interval)
    {
        // 'update', 'jid', 'interval'

        Object result =
            LuaScript.RECUR.call(getContext(), "update", getJid(), INTERVAL_NAME, Integer.toString(interval));
        this.interval = interval;
        return result;
    }

    /**
     * priority is a protected field of AbstractJob, so after the update getPriority reports the
     * new value.
     */
    @Override
    public Object setPriority(int priority)
    {
        // 'update', 'jid', 'priority'

        Object result =
            LuaScript.RECUR.call(getContext(), "update", getJid(), "priority", Integer.toString(priority));
        this.priority = priority;
        return result;
    }

    @Override
    public Object setClassName(String className)
    {
        // 'update', 'jid', 'klass'

        Object result = LuaScript.RECUR.call(getContext(), "update", getJid(), "klass", className);
        this.className = className;
        return result;
    }

    @Override
    public Object setUserData(List<Object> userData)
    {
        // 'update', 'jid', 'data'

        Object result =
            LuaScript.RECUR.call(getContext(), "update", getJid(), "data", getContext().getJsonUtility()
                .getGson().toJson(userData));
        // The script receives the data as one JSON text from the context's Gson; locally, the
        // given list is stored by reference.
        this.userData = userData;
        return result;
    }

    public int getCount()
    {
        return count;
    }

    public int getInterval()
    {
        return interval;
    }

    public int getRetries()
    {
        return retries;
    }

    @Override
    public boolean isRecurrentJob()
    {
        return true;
    }

    public int getOffset()
    {
        return offset;
    }
}
