/*
 * Holds the client's shared connection state and its per-queue registries. open builds a Jedis
 * pool for ordinary commands, connection details for a separate event connection, and the JSON
 * helper. open must run before borrowJedis, getEventJedis or getJsonUtility, because those fields
 * are null until then. The event connection is created lazily outside the pool, because a Redis
 * connection in subscribe mode can only run subscription commands. close tears all of this down.
 */
package com.quabelor.qless;

import com.thoughtworks.xstream.XStream;
import com.quabelor.qless.job.JobHandler;
import com.quabelor.qless.job.JobProcessResultListener;
import com.quabelor.qless.util.JsonUtility;
import com.quabelor.qless.util.Utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;

public class Context
{
    private JedisPool jedisPool;
    private Jedis eventJedis;
    private JsonUtility jsonUtility;

    /**
     * Host, port, timeout and, when one is set, the password for the event connection; unlike the
     * pool, it carries no database index.
     */
    private JedisShardInfo info;

    /**
     * Each queue name has at most one handler and one listener; the concurrent maps let threads
     * register entries while lookups run.
     */
    private final Map<String, JobHandler> jobHandlers = new ConcurrentHashMap<String, JobHandler>();
    private final Map<String, JobProcessResultListener> jobProcessResultListeners =
        new ConcurrentHashMap<String, JobProcessResultListener>();

    private XStream xStream;

    public Context()
    {

    }

    public void open(RedisConfig config)
    {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        open(config, poolConfig);
    }

    public void open(RedisConfig config, JedisPoolConfig poolConfig)
    {
        jedisPool =
            new JedisPool(poolConfig, config.getHost(), config.getPort(), config.getTimeout(), config.getPassword(),
                config.getDatabase());

        info = new JedisShardInfo(config.getHost(), config.getPort(), config.getTimeout());
        if (!Utility.isEmptyString(config.getPassword()))
            info.setPassword(config.getPassword());

        // The JSON helper is given this context, so it exists only after open has run.
        jsonUtility = new JsonUtility(this);
    }

    public void close()
    {
        // The pool is closed first, then the event connection, then both registries are emptied;
        // the XStream instance is kept.
        jedisPool.destroy();

        closeEventJedis();

        jobHandlers.clear();
        jobProcessResultListeners.clear();
    }

    public JobHandler addJobHandler(String queueName, JobHandler handler)
    {
        // Replaces any handler already registered for the queue and returns it, or returns null if
        // there was none.
        return getJobHandlers().put(queueName, handler);
    }

    public JobHandler getJobHandler(String queueName)
    {
        return getJobHandlers().get(queueName);
    }

    public JobProcessResultListener addJobProcessResultListener(String queueName, JobProcessResultListener listener)
    {
        return getJobProcessResultListeners().put(queueName, listener);
    }

    public JobProcessResultListener getJobProcessResultListener(String queueName)
    {
        return getJobProcessResultListeners().get(queueName);
    }

    public Jedis borrowJedis()
    {
        return getJedisPool().getResource();
    }

    public void returnJedis(Jedis jedis)
    {
        getJedisPool().returnResource(jedis);
    }

    /**
     * Use this instead of returnJedis for a connection whose command failed, so the pool discards
     * it rather than reusing it.
     */
    public void returnBrokenJedis(Jedis jedis)
    {
        getJedisPool().returnBrokenResource(jedis);
    }

    /**
     * The connection is built on first use from the shard info and reused until closeEventJedis
     * clears it.
     */
    public Jedis getEventJedis()
    {
        if (eventJedis == null)
        {
            eventJedis = new Jedis(info);
        }

        return eventJedis;
    }

    public void closeEventJedis()
    {
        if (eventJedis != null)
        {
            if (eventJedis.isConnected())
            {
                try
                {
                    // Errors from QUIT are swallowed so that disconnect still runs, and errors
                    // from disconnect are swallowed too. The field is nulled in every case, so the
                    // next getEventJedis opens a fresh connection.
                    try
                    {
                        eventJedis.quit();
                    }
                    catch (Exception ex)
                    {
                    }
                    eventJedis.disconnect();
                }
                catch (Exception ex)
                {
                }
            }

            eventJedis = null;
        }
    }

    private JedisPool getJedisPool()
    {
        return jedisPool;
    }

    public JsonUtility getJsonUtility()
    {
        return jsonUtility;
    }

    private Map<String, JobHandler> getJobHandlers()
    {
        return jobHandlers;
    }

    private Map<String, JobProcessResultListener> getJobProcessResultListeners()
    {
        return jobProcessResultListeners;
    }

    /**
     * Synchronized lazy creation, so all callers share one XStream until setXStream replaces it.
     */
    public synchronized XStream getXStream()
    {
        if (xStream == null)
        {
            xStream = new XStream();
        }

        return xStream;
    }

    public synchronized void setXStream(XStream xStream)
    {
        this.xStream = xStream;
    }
}
