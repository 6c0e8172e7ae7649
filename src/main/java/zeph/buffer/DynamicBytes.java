package zeph.buffer;

import java.util.Arrays;

/**
 * Growable byte array for building responses without intermediate copies.
 */
public class DynamicBytes {

    private byte[] data;
    private int length;

    /**
     * Creates a buffer with the given initial capacity.
     */
    public DynamicBytes(int initialCapacity) {
        this.data = new byte[initialCapacity];
    }

    /**
     * Empties the buffer, keeping its storage.
     */
    public void reset() {
        // Old bytes stay in the array but are overwritten by later appends.
        length = 0;
    }

    /**
     * Appends all the given bytes.
     */
    public DynamicBytes append(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
        return this;
    }

    /**
     * Appends a string one byte per char; callers pass ASCII only.
     */
    public DynamicBytes append(String s) {
        int n = s.length();
        ensure(n);
        for (int i = 0; i < n; i++) {
            // The cast keeps only the low 8 bits of each char, so a char above 0xFF is stored as a
            // different byte. This is why only ASCII may be passed.
            data[length++] = (byte) s.charAt(i);
        }
        return this;
    }

    /**
     * Appends the decimal digits of an int.
     */
    public DynamicBytes appendInt(int value) {
        return append(Integer.toString(value));
    }

    /**
     * Appends the decimal digits of a long.
     */
    public DynamicBytes appendLong(long value) {
        return append(Long.toString(value));
    }

    /**
     * Appends CR LF.
     */
    public DynamicBytes crlf() {
        ensure(2);
        data[length++] = '\r';
        data[length++] = '\n';
        return this;
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    /**
     * Returns the backing array; only the first length() bytes are valid.
     */
    public byte[] get() {
        // A growing append replaces this array, so a reference held across appends no longer sees
        // new bytes.
        return data;
    }

    /**
     * Returns the number of bytes written.
     */
    public int length() {
        return length;
    }

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // Grows to double the size, or to exactly what is needed when that is more. For
            // example, a 16-byte array holding 10 bytes, given a 30-byte append, grows to max(32,
            // 40) = 40.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
        }
    }
}
