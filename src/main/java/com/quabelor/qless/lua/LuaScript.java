package com.quabelor.qless.lua;

import com.quabelor.qless.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Load a Lua script, run it and return the result. Each script is read from
 * the classpath resource /qless-core/&lt;name&gt;.lua, registered with Redis
 * and run by its sha.
 */
public enum LuaScript {

  /**
   * Each constant's lowercase name picks its resource; for example, PUT loads /qless-core/put.lua.
   */
  CANCEL, CONFIG, COMPLETE, DEPENDS, FAIL, FAILED, GET, HEARTBEAT, JOBS, PEEK, POP, PRIORITY, PUT, QUEUES, RECUR, RETRY, STATS, TAG, TRACK, UNFAIL, WORKERS;

  private static Logger logger = LoggerFactory.getLogger(LuaScript.class);

  /** Script name, by default it is enum name in lowercase. */
  public String getName() {
    return this.toString().toLowerCase(Locale.ROOT);
  }

  // the script sha
  private String sha;

  /** Call the script with input parameters, without KEY. */
  public Object call(Context context, String... args) {
    List<String> noKeys = Collections.emptyList();
    List<String> argList = Arrays.asList(args);
    return call(context, noKeys, argList);
  }

  /** Call the script without KEY. */
  public Object call(Context context, List<String> args) {
    List<String> noKeys = Collections.emptyList();
    return call(context, noKeys, args);
  }

  /** Call the script with input parameters, with KEYS. */
  public Object call(Context context, String[] keys, String... args) {
    List<String> keyList = Arrays.asList(keys);
    List<String> argList = Arrays.asList(args);
    return call(context, keyList, argList);
  }

  /**
   * Call the script, with KEY and ARG. Reload the script and retry if running
   * it hit an exception other than a connection failure. If the script failed
   * the second time, raise {@link RuntimeException}.
   */
  public Object call(Context context, List<String> keys, List<String> args) {
    Jedis jedis = null;
    boolean hasError = false;

    // The script is loaded lazily, once per constant, under the constant's own lock so concurrent
    // first calls do not load it twice.
    synchronized (this) {
      if (this.sha == null)
        reload(context);
    }

    try {
      jedis = context.borrowJedis();
      Object result = jedis.evalsha(sha, keys, args);

      if (logger.isDebugEnabled())
        logger.debug("Run evalsha {}, result{}.", getName(),
            result == null ? "null" : result.toString());
      return result;
    } catch (JedisConnectionException ex) {
      logger.error("Fail to run evalsha. Exception: {}.", ex.getMessage());
      hasError = true;
      throw new RuntimeException(ex);
    } catch (Exception ex) {
      logger
          .warn(
              "Fail to run evalsha. Exception: {}. Reload the script.", ex.getMessage());
    } finally {
      if (jedis != null) {
        if (hasError) {
          context.returnBrokenJedis(jedis);
        } else {
          context.returnJedis(jedis);
        }
      }
    }

    // On the second attempt any failure, connection errors included, is rethrown and the
    // connection is marked broken.
    hasError = false;
    synchronized (this) {
      reload(context);
    }
    // The first connection was already returned to the pool, so borrow a new one.
    jedis = null;
    try {
      jedis = context.borrowJedis();
      Object result = jedis.evalsha(sha, keys, args);
      logger.debug("Run evalsha {}, result{}.", getName(),
          result == null ? "null" : result.toString());
      return result;
    } catch (Exception ex) {
      hasError = true;
      throw new RuntimeException(ex);
    } finally {
      if (jedis != null) {
        if (hasError) {
          context.returnBrokenJedis(jedis);
        } else {
          context.returnJedis(jedis);
        }
      }
    }
  }

  /** Reload the script. */
  public void reload(Context context) {
    String script = loadScript();
    Jedis jedis = null;
    boolean hasError = false;

    try {
      jedis = context.borrowJedis();
      // scriptLoad returns the script's SHA1, and that replaces the sha every caller of this
      // constant uses.
      this.sha = jedis.scriptLoad(script);

      logger.debug("Script {} loaded: Content {}", getName(), script);
    } catch (Exception ex) {
      hasError = true;
      throw new RuntimeException(ex);
    } finally {
      if (jedis != null) {
        if (hasError) {
          context.returnBrokenJedis(jedis);
        } else {
          context.returnJedis(jedis);
        }
      }
    }
  }

  /** Load the script content. */
  private String loadScript() {
      StringBuffer sb = new StringBuffer();
      // A missing resource gives a null stream, which fails here before anything is read.
      BufferedReader in = new BufferedReader(new InputStreamReader(
              getClass().getResourceAsStream("/qless-core/" + getName() + ".lua")));
      String line = null;
      try (in) {
          while ((line = in.readLine()) != null) {
              sb.append(line);
              // readLine drops line endings, so they are put back. Without them, a Lua "--"
              // comment would swallow the rest of the script.
              sb.append("\n");
          }
      } catch (IOException e) {
          throw new RuntimeException(e);
      }
      return sb.toString();
  }
}
