package zeph.http2.hpack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HPACK decoder.
 *
 * One decoder is kept per connection: it decodes successive header blocks with one dynamic
 * table, so blocks must be decoded in the order they were sent. Not thread safe. Any error is an
 * IOException, which the connection treats as a COMPRESSION_ERROR.
 */
public class HpackDecoder {

    private final HpackDynamicTable dynamicTable;
    // Strings are UTF-8, as HpackEncoder writes them. Malformed input is an error rather than
    // replaced, since a replaced string would change the entry size and desync the tables.
    private final CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder();
    private final int maxTableSize;

    /**
     * Creates a decoder.
     *
     * @param maxTableSize Maximum dynamic table size the connection allows, also the initial size
     */
    public HpackDecoder(int maxTableSize) {
        this.dynamicTable = new HpackDynamicTable(maxTableSize);
        this.maxTableSize = maxTableSize;
    }

    /**
     * Decodes a header block.
     *
     * @param block Complete header block
     * @return List of [name, value] pairs, in order
     * @throws IOException If the block is malformed
     */
    public List<String[]> decode(byte[] block) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(block);
        List<String[]> headers = new ArrayList<>();
        while (in.hasRemaining()) {
            int first = in.get() & 0xFF;
            // Must be tested before the literal branches: a 001 byte has 0x80 and 0x40 clear and
            // would otherwise be read as a literal without indexing.
            if ((first & 0xE0) == 0x20) {
                // Dynamic table size update: 001 pattern, 5-bit prefix. Only allowed before the
                // first header field of a block.
                if (!headers.isEmpty()) {
                    throw new IOException("table size update after a header field");
                }
                int size = readInteger(in, first, 5);
                if (size > maxTableSize) {
                    throw new IOException("table size update above the maximum");
                }
                dynamicTable.setMaxSize(size);
                continue;
            }
            if ((first & 0x80) != 0) {
                // Indexed field: 7-bit prefix.
                headers.add(entry(readInteger(in, first, 7)));
            } else if ((first & 0x40) != 0) {
                // Literal with incremental indexing: 6-bit prefix.
                String[] header = readLiteral(in, first, 6);
                // Added in the order the block lists it, so later indices match the sender's
                // table.
                dynamicTable.add(header[0], header[1]);
                headers.add(header);
            } else {
                // Literal without indexing (0000) or never indexed (0001): 4-bit prefix.
                headers.add(readLiteral(in, first, 4));
            }
        }
        return headers;
    }

    /**
     * Gets a {name, value} entry: indices 1 to 61 are static, the rest dynamic.
     */
    private String[] entry(int index) throws IOException {
        // Index 0 goes to the static lookup; a null from either table is reported as a bad index.
        String[] entry = index <= HpackStaticTable.LENGTH
            ? HpackStaticTable.get(index)
            : dynamicTable.get(index - HpackStaticTable.LENGTH);
        if (entry == null) {
            throw new IOException("bad header table index " + index);
        }
        return entry;
    }

    /**
     * Reads a literal field: a name index (0 means a literal name follows), then the value.
     */
    private String[] readLiteral(ByteBuffer in, int first, int prefixBits) throws IOException {
        int nameIndex = readInteger(in, first, prefixBits);
        // A table reference supplies only the name; the value is always a literal string.
        String name = nameIndex == 0 ? readString(in) : entry(nameIndex)[0];
        return new String[] {name, readString(in)};
    }

    /**
     * Reads an integer whose prefix is in the first byte (RFC 7541, 5.1).
     */
    private static int readInteger(ByteBuffer in, int first, int prefixBits) throws IOException {
        int mask = (1 << prefixBits) - 1;
        long value = first & mask;
        // A prefix of all ones means continuation bytes follow. E.g. 1337 with a 5-bit prefix is
        // 31, then 0x9A (+26), then 0x0A (+10 << 7 = 1280).
        if (value < mask) {
            return (int) value;
        }
        // At most five continuation bytes; a fifth that still has the continuation bit set, or any
        // sum over 2^31-1, ends in the error below.
        for (int shift = 0; shift <= 28; shift += 7) {
            int b = readByte(in);
            value += (long) (b & 0x7F) << shift;
            if (value > Integer.MAX_VALUE) {
                break;
            }
            if ((b & 0x80) == 0) {
                return (int) value;
            }
        }
        throw new IOException("integer too large");
    }

    /**
     * Reads a string: the Huffman flag 0x80 and a 7-bit prefix length, then the octets.
     */
    private String readString(ByteBuffer in) throws IOException {
        int first = readByte(in);
        int length = readInteger(in, first, 7);
        // Checked before anything is read or allocated, so a huge declared length fails at once.
        if (length > in.remaining()) {
            throw new IOException("truncated header block");
        }
        int start = in.position();
        // Moved past the string first, so the next read continues after it whatever the decoding
        // does.
        in.position(start + length);
        ByteBuffer octets = (first & 0x80) != 0
            ? ByteBuffer.wrap(HpackHuffman.decode(in.array(), start, length))
            : ByteBuffer.wrap(in.array(), start, length);
        try {
            // This decode call resets the shared decoder each time, so no state carries over
            // between strings.
            return utf8.decode(octets).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("header string is not valid UTF-8");
        }
    }

    private static int readByte(ByteBuffer in) throws IOException {
        if (!in.hasRemaining()) {
            throw new IOException("truncated header block");
        }
        return in.get() & 0xFF;
    }
}
