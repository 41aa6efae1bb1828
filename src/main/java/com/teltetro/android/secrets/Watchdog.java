/*
 * Runs a countdown on a daemon thread and reports it to one listener. reset first announces the
 * new length, and then ticks carrying the end time arrive about every quarter second. Each run
 * ends with an abort if stop was called, or an expiry otherwise. reset and stop are synchronized,
 * and stop joins the old thread, so only one timer runs at a time.
 */
package com.teltetro.android.secrets;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class Watchdog {
    interface OnTimerEvent {
        void onTimerTick(long timeEnd);
        void onTimerReset(int seconds);
        void onTimerAbort(); // timer stopped before its timeout
        void onTimerExpire();
    }

    static final float TICK_PERIOD = 0.25F;

    private final OnTimerEvent m_listener;
    private BackgroundTimer m_timer = null;

    Watchdog(OnTimerEvent listener) {
        m_listener = listener;
    }

    /**
     * Sets the stop flag and waits for the thread. The flag is seen only after the current sleep,
     * so this can block for about one tick, and onTimerAbort fires before it returns.
     */
    synchronized void stop() throws InterruptedException {
        if (m_timer != null) {
            m_timer.m_isStop.set(true);
            m_timer.join();
            m_timer = null;
        }
    }

    synchronized void reset(int seconds) throws InterruptedException {
        stop();
        if (m_listener != null) {
            m_listener.onTimerReset(seconds);
        }
        m_timer = new BackgroundTimer(seconds);
        m_timer.setDaemon(true);
        m_timer.start();
    }

    /** Ticks every TICK_PERIOD seconds until stopped or until the end time has passed,
     * then reports either an abort or an expiry.
     */
    private class BackgroundTimer extends Thread {
        final AtomicBoolean m_isStop = new AtomicBoolean(false);
        final long m_tEnd;
        final int m_tickMax;
        BackgroundTimer(int seconds) {
            // End time in milliseconds: 300 seconds gives now plus 300000.
            m_tEnd = new Date().getTime() + seconds * 1000;
            // Tick cap: 300 seconds divided by 0.25 gives 1200 ticks; the loop ends at whichever
            // comes first, the cap or the wall-clock end.
            m_tickMax = (int)(seconds / TICK_PERIOD);
        }
        @Override
        public void run() {
            int t = m_tickMax;
            while ((!m_isStop.get()) && (t > 0) && (m_tEnd > new Date().getTime())) {
                try {
                    Thread.sleep((int) (TICK_PERIOD * 1000));
                    if (m_listener != null) {
                        m_listener.onTimerTick(m_tEnd);
                    }
                    --t;
                } catch (InterruptedException e) { /* ignore */
                }
            }
            // A reset to 0 seconds skips the loop entirely and expires at once.
            if (m_listener != null) {
                if (m_isStop.get()) {
                    m_listener.onTimerAbort();
                } else {
                    m_listener.onTimerExpire();
                }
            }
        }
    }
}
