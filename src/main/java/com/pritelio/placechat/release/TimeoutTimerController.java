/*
 * Keeps one 15-second timeout per string key and, when it expires, broadcasts a "server_response"
 * intent carrying event "timeout" and the key. addNewTimeoutTask replaces any timer already under
 * the key, removeTimeoutTask cancels one, and removeAllTimeoutTasks cancels all; each key gets its
 * own java.util.Timer and therefore its own thread. The public methods lock the controller, and a
 * firing task takes the same lock before dropping its key.
 */
package com.pritelio.placechat.release;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutTimerController {

    /**
     * In milliseconds: the broadcast comes 15 seconds after addNewTimeoutTask.
     */
    private static final long DEFAULT_TIMEOUT = 15000;

    private static volatile TimeoutTimerController instance;
    private Context context;
    private volatile Map<String, Timer> timersStringsMap;

    /**
     * Double-checked locking on the volatile field creates one controller; only the first caller's
     * context is kept and used for every broadcast.
     */
    public static TimeoutTimerController getInstance(Context context)
    {
        TimeoutTimerController localInstance = instance;
        if (localInstance == null) {
            synchronized (TimeoutTimerController.class) {
                localInstance = instance;
                if (instance == null) {
                    instance = localInstance = new TimeoutTimerController( context);
                }
            }
        }
        return localInstance;
    }

    private TimeoutTimerController( Context context )
    {
        timersStringsMap = Collections.synchronizedMap(new HashMap<String, Timer>());
        this.context  = context;
    }

    private class TimeoutTask extends TimerTask
    {
        public String key;
        private final Timer timer;

        public TimeoutTask( String key, Timer timer )
        {
            this.key = key;
            this.timer = timer;
        }

        @Override
        public synchronized void run() {
            Intent timeoutIntent = new Intent("server_response");
            timeoutIntent.putExtra("event", "timeout");
            timeoutIntent.putExtra("timeout_attr", key);

            context.sendBroadcast(timeoutIntent);
            // Cancelling the finished timer ends its thread and drops the key, so the timeout
            // fires only once. A newer timer put under the same key meanwhile is left running.
            synchronized (TimeoutTimerController.this) {
                if (timersStringsMap.get(key) == timer) {
                    removeTimeoutTask(key);
                }
            }
        }
    }

    synchronized public void addNewTimeoutTask( String key)
    {
        try
        {
            // Removing first cancels the earlier timer for this key: calling this for "a" at 0 s
            // and again at 10 s gives one broadcast at 25 s and none at 15 s.
            removeTimeoutTask( key );
            Timer timer = new Timer();
            timersStringsMap.put(key, timer);
            timer.schedule(new TimeoutTask( key, timer ), DEFAULT_TIMEOUT );
        }catch( ConcurrentModificationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An unknown key finds no timer and changes nothing.
     */
    synchronized public void removeTimeoutTask(String key)
    {
        try
        {
            Timer timer         = timersStringsMap.get(key);

            if (timer != null)
            {
                // cancel stops the timer's thread and drops any task not yet run; purge then
                // clears the cancelled tasks from its queue.
                timer.cancel();
                timer.purge();
                timersStringsMap.remove(key);
            }
        }catch( ConcurrentModificationException e)
        {
            e.printStackTrace();
        }
    }

    synchronized public void removeAllTimeoutTasks( )
    {
        try
        {
            // iterate over a copy of the keys, since entries are removed along the way
            for( String key : new ArrayList<String>(timersStringsMap.keySet())) {
                removeTimeoutTask( key);
                timersStringsMap.remove(key);
            }
        }catch( ConcurrentModificationException e)
        {
            e.printStackTrace();
        }

    }
}
