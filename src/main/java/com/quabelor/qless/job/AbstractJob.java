/*
 * Base for jobs, holding the queue, jid, priority, tags, class name and user data. It is built
 * either from explicit values or from a job's JSON object. process loads the class named by
 * getClassName, creates it through its public no-argument constructor, and calls that class's
 * process method with the user data as one array. It returns the JobProcessResult from that call.
 */
package com.quabelor.qless.job;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quabelor.qless.Context;
import com.quabelor.qless.util.JsonUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractJob implements Job
{
    protected static Logger logger = LoggerFactory.getLogger(AbstractJob.class);

    private static final String QUEUE_NAME = "queue";
    private static final String USER_DATA_NAME = "data";
    private static final String PRIORITY_NAME = "priority";
    private static final String TAG_NAME = "tag";
    private static final String CLASS_NAME = "klass";
    private static final String JOB_ID_NAME = "jid";

    /**
     * Marked transient, so Gson and Java serialization skip the context.
     */
    private final transient Context context;

    private final String queueName;
    private final String jid;
    protected List<String> tags;
    protected List<Object> userData;
    protected int priority;
    protected String className;

    public AbstractJob(Context context, String queueName, String jid, int priority, List<String> tags, String klassName,
        Object[] userData)
    {
        super();
        this.context = context;

        this.queueName = queueName;
        this.jid = jid;
        // Tags are copied into a new list, and null becomes an empty list.
        this.tags = (tags == null) ? new ArrayList<String>() : new ArrayList<String>(tags);
        // Arrays.asList wraps the caller's array without copying it and yields a fixed-size list;
        // null data becomes an empty ArrayList.
        if (userData != null)
            this.userData = Arrays.asList(userData);
        else
            this.userData = new ArrayList<Object>();
        this.className = klassName;
        this.priority = priority;
    }

    public AbstractJob(JsonObject json, Context context)
    {
        super();
        this.context = context;

        JsonUtility u = context.getJsonUtility();
        // The keys queue, data, priority, tag, klass and jid must all be present, because
        // JsonObject.get returns null for a missing key; tag must also be a JSON object to pass
        // the cast.
        this.queueName = json.get(QUEUE_NAME).getAsString();
        JsonElement e = json.get(USER_DATA_NAME);
        // A data value that is a JSON object is read directly; any other value, such as an array,
        // is passed on as its JSON text.
        if (e.isJsonObject())
        {
            this.userData = u.getObjectList((JsonObject) e);
        }
        else
        {
            this.userData = u.getObjectList(e.toString());
        }

        this.priority = json.get(PRIORITY_NAME).getAsInt();
        this.tags = u.getList((JsonObject) json.get(TAG_NAME));
        this.className = json.get(CLASS_NAME).getAsString();
        this.jid = json.get(JOB_ID_NAME).getAsString();
    }

    @Override
    public JobProcessResult process() throws ClassNotFoundException, SecurityException, NoSuchMethodException,
        IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {

        ClassLoader cl = getClass().getClassLoader();
        Class<?> aClass;

        aClass = cl.loadClass(getClassName());

        Constructor<?> constructor;

        constructor = aClass.getConstructor();
        Object job = constructor.newInstance();

        Method m;

        // getDeclaredMethod finds only a process method declared on that class itself, taking one
        // parameter of the array's runtime type; setAccessible also admits a non-public one.
        m = aClass.getDeclaredMethod("process", getUserData().toArray().getClass());
        m.setAccessible(true);
        // The cast to Object passes the array as a single argument instead of spreading it over
        // the varargs parameter.
        return (JobProcessResult) m.invoke(job, (Object) getUserData().toArray());
    }

    @Override
    public List<Object> getUserData()
    {
        return userData;
    }

    @Override
    public String getQueueName()
    {
        return queueName;
    }

    @Override
    public String getJid()
    {
        return jid;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public String getClassName()
    {
        return className;
    }

    @Override
    public List<String> getTags()
    {
        return tags;
    }

    protected Context getContext()
    {
        return this.context;
    }
}
