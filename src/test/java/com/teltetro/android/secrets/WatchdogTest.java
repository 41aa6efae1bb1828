/*
 * Unit test of Watchdog. Reset, abort and expire callbacks are recorded as strings in a
 * synchronized list, because they may come from another thread while the test reads it. Ticks are
 * ignored.
 */
package com.teltetro.android.secrets;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The auto logout timer. */
public class WatchdogTest {

    private final List<String> m_seen = Collections.synchronizedList(new ArrayList<String>());

    private final Watchdog m_watchdog = new Watchdog(new Watchdog.OnTimerEvent() {
        @Override
        public void onTimerTick(long timeEnd) {
        }

        @Override
        public void onTimerReset(int seconds) {
            m_seen.add("reset " + seconds);
        }

        @Override
        public void onTimerAbort() {
            m_seen.add("abort");
        }

        @Override
        public void onTimerExpire() {
            m_seen.add("expire");
        }
    });

    @Test
    public void stopAbortsAndTheTimeExpires() throws Exception {
        m_watchdog.reset(60);
        // Stopping well before 60 runs out must report abort, not expire.
        m_watchdog.stop();
        assertEquals("[reset 60, abort]", m_seen.toString());
        m_seen.clear();
        m_watchdog.reset(1);
        // Polls up to 30 times at 100 ms, about three seconds, until the expire entry follows the
        // reset.
        for (int i = 0; i < 30 && m_seen.size() < 2; ++i)
            Thread.sleep(100);
        m_watchdog.stop();
        assertEquals("[reset 1, expire]", m_seen.toString());
    }
}
