package zeph.http2.hpack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The HPACK dynamic table (RFC 7541, Section 4).
 *
 * Index 1 is the newest entry. An entry's size is 32 plus the UTF-8 octet lengths of its name and
 * value, and the oldest entries are evicted while the total size exceeds the maximum.
 */
public class HpackDynamicTable {

    // Oldest entry first, so the newest entry (index 1) is at the end of the list.
    private final List<String[]> entries = new ArrayList<>();
    private int size;
    private int maxSize;

    /**
     * Creates an empty table.
     *
     * @param maxSize Maximum table size in octets
     */
    public HpackDynamicTable(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Adds an entry as index 1, evicting old entries to make room.
     *
     * @param name Header name
     * @param value Header value
     */
    public void add(String name, String value) {
        // Eviction runs before insertion. With maxSize 4096 and a 100-octet entry, older entries
        // go until the size is at most 3996.
        int entrySize = entrySize(name, value);
        // An entry larger than the maximum empties the table and is not added (RFC 7541, 4.4).
        evict(maxSize - entrySize);
        if (entrySize <= maxSize) {
            entries.add(new String[] {name, value});
            size += entrySize;
        }
    }

    /**
     * Finds an exact name and value match.
     *
     * @param name Header name
     * @param value Header value
     * @return Index from 1 (newest), or -1 if there is no such entry
     */
    public int findIndex(String name, String value) {
        // Scans newest first, so when the same pair appears twice the lower index is returned.
        for (int i = 1; i <= entries.size(); i++) {
            String[] entry = entry(i);
            if (entry[0].equals(name) && entry[1].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the newest entry with the given name.
     *
     * @param name Header name
     * @return Index from 1 (newest), or -1 if no entry has that name
     */
    public int findNameIndex(String name) {
        for (int i = 1; i <= entries.size(); i++) {
            if (entry(i)[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets an entry by index.
     *
     * @param index Index from 1 (newest)
     * @return A new {name, value} array, or null if there is no entry at that index
     */
    public String[] get(int index) {
        if (index < 1 || index > entries.size()) {
            return null;
        }
        // The copy keeps a caller that writes into the array from changing the table.
        return entry(index).clone();
    }

    /**
     * Sets the maximum size, evicting the oldest entries until the table fits.
     *
     * @param maxSize Maximum table size in octets
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        // A maximum of 0 empties the table. Later adds then store nothing.
        evict(maxSize);
    }

    /**
     * Index 1 maps to the end of the list. With 3 entries, index 1 is list position 2 and index 3
     * is position 0.
     */
    private String[] entry(int index) {
        return entries.get(entries.size() - index);
    }

    /**
     * Evicts the oldest entries until the size is at most the limit.
     */
    private void evict(int limit) {
        // A negative limit leaves even an empty table "over" it, since 0 > -5. Without the empty
        // check, remove(0) would fail.
        while (size > limit && !entries.isEmpty()) {
            String[] oldest = entries.remove(0);
            // The size is recomputed the same way add counted it, so the running total returns to
            // 0 when the table empties.
            size -= entrySize(oldest[0], oldest[1]);
        }
    }

    /**
     * Counts UTF-8 octets, not chars. Name "a" with value "bc" is 32 + 1 + 2 = 35, and a value "é"
     * counts 2.
     */
    private static int entrySize(String name, String value) {
        return 32 + name.getBytes(StandardCharsets.UTF_8).length
            + value.getBytes(StandardCharsets.UTF_8).length;
    }
}
