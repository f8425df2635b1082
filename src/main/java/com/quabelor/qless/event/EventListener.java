/*
 * Subscribes to a fixed set of Redis channels on a background thread and routes each message
 * either to registered handlers or to an internal queue. start spawns a worker that blocks in
 * subscribe on the context's event connection, and XQPubSub passes each message to onEvent. stop
 * unsubscribes, closes that connection and waits for the worker. start and stop are synchronized,
 * and each returns at once when the listener is already in the requested state.
 */
package com.quabelor.qless.event;

import com.quabelor.qless.Context;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class EventListener
{
    private static Logger logger = LoggerFactory.getLogger(EventListener.class);
    private final static long WAIT_UNSUBSCRIBE_TIMEOUT = 5000;

    /**
     * These eight channel names are subscribed in start and unsubscribed in stop.
     */
    private final static String[] SUBSCRIBE_CHANNELS =
        new String[]
        {
            "canceled", "completed", "failed", "popped", "stalled", "put", "track", "untrack"
        };

    private Thread eventWorker;
    private final Context context;
    /**
     * The queue's default capacity is Integer.MAX_VALUE, so offer does not refuse events for lack
     * of room; the queue fills only while no handler is registered.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    /**
     * A copy-on-write list, so onEvent iterates a snapshot and handlers added or removed from
     * other threads during dispatch do not disturb the loop.
     */
    private final List<EventHandler> eventHandlers = new CopyOnWriteArrayList<EventHandler>();

    private XQPubSub pubsub;

    private boolean started;

    public class XQPubSub extends JedisPubSub
    {
        /**
         * Each plain channel message is logged at debug level and handed to onEvent on the worker
         * thread.
         */
        public void onMessage(String channel, String message)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive message from {}: {}", channel, message);
            }

            onEvent(channel, message);
        }

        /**
         * Pattern messages are only logged and never reach onEvent.
         */
        public void onPMessage(String pattern, String channel, String message)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive pmessage from {}: {}", channel, message);
            }
        }

        public void onSubscribe(String channel, int subscribedChannels)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive subscribe {}: {}", channel, subscribedChannels);
            }
        }

        public void onUnsubscribe(String channel, int subscribedChannels)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive unsubscribe {}: {}", channel, subscribedChannels);
            }
        }

        public void onPUnsubscribe(String pattern, int subscribedChannels)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive punsubscribe {}: {}", pattern, subscribedChannels);
            }
        }

        public void onPSubscribe(String pattern, int subscribedChannels)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Receive psubscribe {}: {}", pattern, subscribedChannels);
            }
        }
    }

    public EventListener(Context context)
    {
        this.context = context;
        this.pubsub = new XQPubSub();
    }

    /**
     * Counts queued events only; messages dispatched to handlers never enter the queue.
     */
    public boolean hasEvent()
    {
        return !events.isEmpty();
    }

    /**
     * Waits up to timeout milliseconds and returns null when nothing arrives. On interruption it
     * restores the interrupt flag and also returns null.
     */
    public Event listen(long timeout)
    {

        try
        {
            return events.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void registerEventHandler(EventHandler handler)
    {
        getEventHandlers().add(handler);
    }

    public boolean unregisterEventHandler(EventHandler handler)
    {
        return getEventHandlers().remove(handler);
    }

    public synchronized void start()
    {
        if (this.started)
            return;

        eventWorker = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    logger.debug("Subscript channels");
                    // subscribe blocks this thread until all channels are unsubscribed or the
                    // connection fails; any exception is logged and the worker then ends.
                    getContext().getEventJedis().subscribe(pubsub, SUBSCRIBE_CHANNELS);
                }
                catch (Exception ex)
                {
                    logger.error("Failed to subscript channels", ex);
                }
            }
        });

        eventWorker.start();

        logger.debug("Event Listener started");
        this.started = true;
    }

    public synchronized void stop()
    {
        if (!this.started)
            return;

        // Handlers are cleared first, so messages that still arrive during shutdown are queued
        // rather than dispatched.
        getEventHandlers().clear();

        try
        {
            pubsub.unsubscribe(SUBSCRIBE_CHANNELS);
            // Gives the subscribe loop up to 5000 ms to return after the unsubscribe request.
            eventWorker.join(WAIT_UNSUBSCRIBE_TIMEOUT);
        }
        catch (Exception ex)
        {
            logger.info("Unsubscribe causes exception: {}", ex.getMessage());
        }

        try
        {
            // Closing the connection nulls the context's field, so a later start subscribes on a
            // fresh connection.
            getContext().closeEventJedis();
        }
        catch (Exception ex)
        {
            logger.info("Close event jedis causes exception: {}", ex.getMessage());
        }

        try
        {
            // Waits without a limit for the worker to finish; an interruption here clears the
            // interrupt status and stop carries on.
            eventWorker.join();
        }
        catch (InterruptedException e)
        {
            Thread.interrupted();
        }

        logger.debug("Event listener stopped");

        this.started = false;
    }

    private Context getContext()
    {
        return context;
    }

    private void onEvent(String channel, String message)
    {
        Event event = new Event(channel, message);

        // When handlers are present, each gets the raw channel and message, and the Event built
        // above is discarded; it is queued only when none are registered.
        if (getEventHandlers().size() > 0)
        {
            for (EventHandler h : getEventHandlers())
            {
                h.onReceiveEvent(channel, message);
            }
        }
        else
            events.offer(event);
    }

    private List<EventHandler> getEventHandlers()
    {
        return eventHandlers;
    }
}
