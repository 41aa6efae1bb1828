package com.teltetro.android.secrets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * LRU cache<br>
 *   Keys: IDs<br>
 *   Values: byte[]<br>
 *     Sizes: not more than a_maxEntries elements, and
 *            less than or equal to a_maxMemory bytes occupied by values
 *            (the most recently used value is always kept)
 */
class LRUCache {
    private final Map<Integer, byte[]> m_data;
    private final ArrayList<Integer> m_LRU; // index 0 is most recently used
    private final int m_maxEntries;
    private final long m_maxMemory;

    LRUCache(int a_maxEntries, long a_maxMemory) {
        m_data = new HashMap<>();
        m_maxEntries = a_maxEntries;
        m_maxMemory = a_maxMemory;
        m_LRU = new ArrayList<>(m_maxEntries);
    }

    // Make a_id most recently used
    synchronized void touch(int a_id) {
        int idx = m_LRU.indexOf(a_id);
        // Move stuff down
        for (int i = idx; i > 0; --i) {
            int id2 = m_LRU.get(i-1);
            m_LRU.set(i, id2);
        }
        // Put id in MRU spot
        m_LRU.set(0, a_id);
    }

    // For a new value, add to the front of the array
    //   For a pre-existing value, just update value
    synchronized void update(int a_id, byte[] a_val) {
        // Insert data as MRU
        m_data.put(a_id, a_val);
        if (!m_LRU.contains(a_id)) {
            m_LRU.add(a_id);
        }
        touch(a_id);

        // Clean up if there are too many items
        if (m_LRU.size() > m_maxEntries) {
            m_data.remove(m_LRU.get(m_maxEntries));
            m_LRU.remove(m_maxEntries);
        }

        // Clean up if there's too much memory used
        int idx;
        long m = m_data.get(a_id).length;
        for (idx = 1; idx < m_LRU.size(); ++idx) {
            long new_m = m + m_data.get(m_LRU.get(idx)).length;
            if (new_m <= m_maxMemory) {
                m = new_m;
            } else {
                break;
            }
        }
        if (idx < m_LRU.size()) {
            // Remove stuff from the back
            for (int i = m_LRU.size()-1; i >= idx; --i) {
                m_data.remove(m_LRU.get(i));
                m_LRU.remove(i);
            }
        }
    }

    synchronized void remove(int a_id) {
        int idx = m_LRU.indexOf(a_id);
        if (idx >= 0) {
            m_LRU.remove(idx);
            m_data.remove(a_id);
        }
    }

    synchronized byte[] get(int a_id) {
        byte[] retval = m_data.get(a_id);
        if (retval != null) {
            touch(a_id);
        }
        return retval;
    }
}
