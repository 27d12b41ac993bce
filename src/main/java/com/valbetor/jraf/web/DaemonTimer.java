/*
 * A process-wide singleton wrapping one java.util.Timer; every schedule method delegates to it
 * unless cancel has been called.
 */
package com.valbetor.jraf.web;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DaemonTimer {

    private static DaemonTimer instance = null;
    /**
     * Static, so once cancel runs, every schedule call is dropped silently, and getInstance keeps
     * returning the same canceled instance.
     */
    private static boolean isCanceled = false;
    private Timer timer = null;

    /**
     * new Timer() starts a non-daemon background thread, which cancel stops.
     */
    private DaemonTimer() {
        this.timer = new Timer();
    }

    public static synchronized DaemonTimer getInstance() {
        if (instance == null) {
            instance = new DaemonTimer();
        }
        return instance;
    }

    public void cancel() {
        isCanceled = true;
        // Timer.cancel discards the scheduled tasks; without the flag, later schedule calls would
        // throw IllegalStateException from the canceled Timer.
        this.timer.cancel();
    }

    public void schedule(TimerTask task, Date firstTime, long period) {
        if (!isCanceled) {
            this.timer.schedule(task, firstTime, period);
        }
    }

    public void schedule(TimerTask task, Date time) {
        if (!isCanceled) {
            this.timer.schedule(task, time);
        }
    }
    public void schedule(TimerTask task, long delay) {
        if (!isCanceled) {
            this.timer.schedule(task, delay);
        }
    }
    public void schedule(TimerTask task, long delay, long period) {
        if (!isCanceled) {
            this.timer.schedule(task, delay, period);
        }
    }
    public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
        if (!isCanceled) {
            this.timer.scheduleAtFixedRate(task, firstTime, period);
        }
    }
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        if (!isCanceled) {
            this.timer.scheduleAtFixedRate(task, delay, period);
        }
    }
}
