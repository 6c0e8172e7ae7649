package zeph.http2.hpack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * HPACK encoder.
 * 
 * Encodes headers using static/dynamic table indexing and optional Huffman coding.
 */
public class HpackEncoder {
    
    private final HpackDynamicTable dynamicTable;
    private final boolean useHuffman;
    private final boolean indexing;
    /**
     * The output buffer is shared between encode calls, so one encoder must not be used from
     * several threads at once. encode returns a fresh copy of the bytes.
     */
    private final ByteArrayOutputStream reusableOut = new ByteArrayOutputStream(256);
    
    /**
     * Creates an encoder with default settings.
     */
    public HpackEncoder() {
        this(4096, true, true);
    }
    
    /**
     * Creates an encoder with specified settings.
     * 
     * @param maxTableSize Maximum dynamic table size
     * @param useHuffman Whether to use Huffman encoding
     * @param indexing Whether to use incremental indexing
     */
    public HpackEncoder(int maxTableSize, boolean useHuffman, boolean indexing) {
        this.dynamicTable = new HpackDynamicTable(maxTableSize);
        this.useHuffman = useHuffman;
        this.indexing = indexing;
    }
    
    /**
     * Encodes headers to a byte array.
     * 
     * @param headers List of [name, value] pairs
     * @return Encoded header block
     */
    public byte[] encode(List<String[]> headers) {
        reusableOut.reset();
        for (String[] header : headers) {
            // Each array must hold at least two elements: the name at index 0 and the value at
            // index 1.
            encodeHeader(reusableOut, header[0], header[1]);
        }
        return reusableOut.toByteArray();
    }
    
    /**
     * Encodes a single header.
     * 
     * @param out Output stream
     * @param name Header name
     * @param value Header value
     */
    public void encodeHeader(ByteArrayOutputStream out, String name, String value) {
        // Check for exact match (indexed)
        int index = findIndex(name, value);
        // This is an indexed field: a 7-bit index with the high bit 0x80 set.
        if (index > 0) {
            encodeInteger(out, index, 7, 0x80);
            return;
        }
        
        // Check for name-only match
        int nameIndex = findNameIndex(name);
        
        // Use incremental indexing if enabled and name is indexable
        if (indexing && shouldIndex(name)) {
            if (nameIndex > 0) {
                // This is a literal with incremental indexing, using a 6-bit prefix and 0x40. An
                // index byte of 0 means a literal name follows.
                encodeInteger(out, nameIndex, 6, 0x40);
            } else {
                out.write(0x40);
                encodeString(out, name);
            }
            encodeString(out, value);
            // The entry is added only after it is written, in the same order a decoder would add
            // it, which keeps both tables in step.
            dynamicTable.add(name, value);
        } else {
            // Without indexing
            if (nameIndex > 0) {
                // This is a literal without indexing: a 4-bit prefix and a 0x00 pattern, and the
                // table is left unchanged.
                encodeInteger(out, nameIndex, 4, 0x00);
            } else {
                out.write(0x00);
                encodeString(out, name);
            }
            encodeString(out, value);
        }
    }
    
    /**
     * Finds index for exact name:value match.
     */
    private int findIndex(String name, String value) {
        // Check static table
        int staticIndex = HpackStaticTable.findIndex(name, value);
        if (staticIndex > 0) return staticIndex;
        
        // Check dynamic table (indices follow the 61 static entries)
        int dynamicIndex = dynamicTable.findIndex(name, value);
        // Dynamic entries are numbered after the 61 static ones, so dynamic entry 1 is sent as
        // index 62.
        if (dynamicIndex > 0) return HpackStaticTable.LENGTH + dynamicIndex;
        
        return -1;
    }
    
    /**
     * Finds index for name-only match.
     */
    private int findNameIndex(String name) {
        int staticIndex = HpackStaticTable.findNameIndex(name);
        if (staticIndex > 0) return staticIndex;
        
        int dynamicIndex = dynamicTable.findNameIndex(name);
        if (dynamicIndex > 0) return HpackStaticTable.LENGTH + dynamicIndex;
        
        return -1;
    }
    
    /**
     * Determines if a header should be added to the dynamic table.
     */
    private boolean shouldIndex(String name) {
        // Don't index sensitive headers or pseudo-headers
        return !name.equals("authorization") 
            && !name.equals("cookie") 
            && !name.equals("set-cookie")
            && !name.startsWith(":");
    }
    
    /**
     * Encodes an integer with the given prefix.
     */
    private void encodeInteger(ByteArrayOutputStream out, int value, int prefixBits, int prefix) {
        int mask = (1 << prefixBits) - 1;
        
        // Values below the prefix maximum fit in one byte. For example, 10 with 5 bits becomes
        // prefix|10. For 1337 with 5 bits, the bytes are prefix|31, then 1306 in 7-bit groups:
        // 0x9A, 0x0A. A value equal to the mask takes the multi-byte form and ends with a 0 byte.
        if (value < mask) {
            out.write(prefix | value);
            return;
        }
        
        out.write(prefix | mask);
        value -= mask;
        
        while (value >= 128) {
            out.write((value & 0x7F) | 0x80);
            value >>= 7;
        }
        out.write(value);
    }
    
    /**
     * Encodes a string (with optional Huffman encoding).
     */
    private void encodeString(ByteArrayOutputStream out, String str) {
        byte[] raw = str.getBytes(StandardCharsets.UTF_8);
        
        if (useHuffman) {
            int huffmanLen = HpackHuffman.encodedLength(raw);
            // Huffman coding is used only when it is strictly shorter, and 0x80 in the length byte
            // marks it. On a tie the raw bytes are sent.
            if (huffmanLen < raw.length) {
                byte[] huffman = HpackHuffman.encode(raw);
                encodeInteger(out, huffman.length, 7, 0x80);
                out.writeBytes(huffman);
                return;
            }
        }
        
        encodeInteger(out, raw.length, 7, 0x00);
        out.writeBytes(raw);
    }
    
    /**
     * Encodes a dynamic table size update.
     */
    public byte[] encodeTableSizeUpdate(int newSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A size update uses the 001 pattern and a 5-bit prefix. The local table is resized right
        // away, so these bytes must lead the next header block sent.
        encodeInteger(out, newSize, 5, 0x20);
        dynamicTable.setMaxSize(newSize);
        return out.toByteArray();
    }
    
    /**
     * Sets the maximum table size.
     */
    public void setMaxTableSize(int maxSize) {
        // Unlike encodeTableSizeUpdate, this produces no bytes to tell the peer about the change.
        dynamicTable.setMaxSize(maxSize);
    }
    
    /**
     * Gets the dynamic table.
     */
    public HpackDynamicTable getDynamicTable() {
        return dynamicTable;
    }
}
