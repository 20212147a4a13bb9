/*
 * Holds entries that each carry a long key, with a lookup by key.
 */
package max;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries keyed by mailbox id.
 */
public class KeyedStore {
    public final List<Entry> entries = new ArrayList<>();

    public static class Entry {
        public final long key;

        public Entry(long key) {
            this.key = key;
        }
    }

    /**
     * Scans the given list, not entries, and returns the first match, or null when none matches.
     */
    public Entry find(List<Entry> list, long key) {
        for (Entry entry : list) {
            if (entry.key == key) {
                return entry;
            }
        }
        return null;
    }
}
