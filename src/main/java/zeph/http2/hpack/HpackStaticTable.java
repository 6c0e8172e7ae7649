package zeph.http2.hpack;

/**
 * The HPACK static table (RFC 7541, Appendix A).
 *
 * Indices run from 1 to 61. Dynamic table entries are numbered after them, from 62.
 */
public final class HpackStaticTable {

    /** Number of entries in the static table. */
    static final int LENGTH = 61;

    // ENTRIES[i] holds {name, value} for index i + 1.
    private static final String[][] ENTRIES = {
        {":authority", ""},
        {":method", "GET"},
        {":method", "POST"},
        {":path", "/"},
        {":path", "/index.html"},
        {":scheme", "http"},
        {":scheme", "https"},
        {":status", "200"},
        {":status", "204"},
        {":status", "206"},
        {":status", "304"},
        {":status", "400"},
        {":status", "404"},
        {":status", "500"},
        {"accept-charset", ""},
        {"accept-encoding", "gzip, deflate"},
        {"accept-language", ""},
        {"accept-ranges", ""},
        {"accept", ""},
        {"access-control-allow-origin", ""},
        {"age", ""},
        {"allow", ""},
        {"authorization", ""},
        {"cache-control", ""},
        {"content-disposition", ""},
        {"content-encoding", ""},
        {"content-language", ""},
        {"content-length", ""},
        {"content-location", ""},
        {"content-range", ""},
        {"content-type", ""},
        {"cookie", ""},
        {"date", ""},
        {"etag", ""},
        {"expect", ""},
        {"expires", ""},
        {"from", ""},
        {"host", ""},
        {"if-match", ""},
        {"if-modified-since", ""},
        {"if-none-match", ""},
        {"if-range", ""},
        {"if-unmodified-since", ""},
        {"last-modified", ""},
        {"link", ""},
        {"location", ""},
        {"max-forwards", ""},
        {"proxy-authenticate", ""},
        {"proxy-authorization", ""},
        {"range", ""},
        {"referer", ""},
        {"refresh", ""},
        {"retry-after", ""},
        {"server", ""},
        {"set-cookie", ""},
        {"strict-transport-security", ""},
        {"transfer-encoding", ""},
        {"user-agent", ""},
        {"vary", ""},
        {"via", ""},
        {"www-authenticate", ""},
    };

    /**
     * Only static lookups exist, so no instances are made.
     */
    private HpackStaticTable() {
    }

    /**
     * Finds the index of an exact name and value match.
     *
     * @param name Header name
     * @param value Header value
     * @return Index from 1 to 61, or -1 if there is no such entry
     */
    public static int findIndex(String name, String value) {
        // Linear scan of 61 rows. ":method" with "GET" gives 2 and with "POST" gives 3.
        for (int i = 0; i < LENGTH; i++) {
            if (ENTRIES[i][0].equals(name) && ENTRIES[i][1].equals(value)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Finds the first index with the given name.
     *
     * @param name Header name
     * @return Index from 1 to 61, or -1 if no entry has that name
     */
    public static int findNameIndex(String name) {
        // Returns the lowest index for the name whatever its values, so ":status" always gives 8.
        for (int i = 0; i < LENGTH; i++) {
            if (ENTRIES[i][0].equals(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Gets an entry by index.
     *
     * @param index Index from 1 to 61
     * @return A new {name, value} array, or null if the index is out of range
     */
    public static String[] get(int index) {
        // Indices from 62 belong to the dynamic table, so they get null here. Index 62 is dynamic
        // index 1.
        if (index < 1 || index > LENGTH) {
            return null;
        }
        // The copy keeps callers from changing the shared static rows.
        return ENTRIES[index - 1].clone();
    }
}
