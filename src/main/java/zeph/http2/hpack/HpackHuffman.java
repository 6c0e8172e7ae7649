package zeph.http2.hpack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The HPACK Huffman code (RFC 7541, Appendix B).
 *
 * The code is canonical: codes of one length run up in symbol order, and each length starts
 * where the previous one ended, shifted left by one. So the code lengths alone define it, and
 * the codes are built from them when the class loads.
 */
public final class HpackHuffman {

    /** End of string symbol, never valid inside encoded data. */
    private static final int EOS = 256;

    // Code length in bits of each symbol 0..256, from RFC 7541 Appendix B.
    private static final int[] LENGTHS = {
        13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28,  // 0-15
        28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,  // 16-31
        6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6,  // 32-47
        5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,  // 48-63
        13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,  // 64-79
        7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,  // 80-95
        15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5,  // 96-111
        6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,  // 112-127
        20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23,  // 128-143
        24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,  // 144-159
        22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23,  // 160-175
        21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,  // 176-191
        26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25,  // 192-207
        19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,  // 208-223
        20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23,  // 224-239
        26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26,  // 240-255
        30,  // 256 (EOS)
    };

    /**
     * Each symbol's code sits in the low LENGTHS[symbol] bits.
     */
    private static final int[] CODES = new int[LENGTHS.length];

    // Decoding tree: node n has children TREE[2n] (bit 0) and TREE[2n + 1] (bit 1). A positive
    // child is another node, a negative child c is the leaf for symbol ~c. Node 0 is the root.
    // The code is complete, so 257 leaves need exactly 256 nodes and no child is left empty.
    private static final int[] TREE = new int[2 * (LENGTHS.length - 1)];

    static {
        // Lengths 1 to 4 have no symbols, so code stays 0 through them. The ten 5-bit symbols take
        // 0..9, and the first 6-bit code is (9 + 1) << 1 = 20, binary 010100.
        int code = 0;
        // Stops at 30, the longest length in LENGTHS.
        for (int length = 1; length <= 30; length++) {
            for (int symbol = 0; symbol < LENGTHS.length; symbol++) {
                if (LENGTHS[symbol] == length) {
                    CODES[symbol] = code++;
                }
            }
            code <<= 1;
        }

        // Node 0 is the root, so new nodes are numbered from 1.
        int nodes = 1;
        for (int symbol = 0; symbol < LENGTHS.length; symbol++) {
            int node = 0;
            // Walks every bit but the last. The last bit picks the leaf slot below.
            for (int bit = LENGTHS[symbol] - 1; bit > 0; bit--) {
                int slot = 2 * node + ((CODES[symbol] >>> bit) & 1);
                // 0 can mean "empty" because the root is never anyone's child.
                if (TREE[slot] == 0) {
                    TREE[slot] = nodes++;
                }
                node = TREE[slot];
            }
            // ~symbol is negative for every symbol 0..256 (~0 is -1), so a leaf never collides
            // with a node number or an empty slot.
            TREE[2 * node + (CODES[symbol] & 1)] = ~symbol;
        }
    }

    private HpackHuffman() {
    }

    /**
     * Gets the Huffman encoded length of the data.
     *
     * @param data Bytes to encode
     * @return Encoded length in bytes, including padding
     */
    public static int encodedLength(byte[] data) {
        // Summed in a long so a very large input cannot overflow before rounding.
        long bits = 0;
        for (byte b : data) {
            bits += LENGTHS[b & 0xFF];
        }
        // Rounds up to whole bytes. 13 bits take 2 bytes.
        return (int) ((bits + 7) / 8);
    }

    /**
     * Huffman encodes the data.
     *
     * @param data Bytes to encode
     * @return Encoded bytes, the last one padded with 1-bits (the start of EOS)
     */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[encodedLength(data)];
        int pos = 0;
        long pending = 0;
        int pendingBits = 0;
        for (byte b : data) {
            int symbol = b & 0xFF;
            // At most 7 bits are left over between symbols, so 7 + 30 bits fit in the long.
            pending = (pending << LENGTHS[symbol]) | CODES[symbol];
            pendingBits += LENGTHS[symbol];
            while (pendingBits >= 8) {
                pendingBits -= 8;
                // Emits the top 8 of the pending bits and keeps the rest counted in pendingBits.
                out[pos++] = (byte) (pending >>> pendingBits);
            }
            // Drops the bits already written, so pending never holds more than 7 bits between
            // symbols.
            pending &= (1L << pendingBits) - 1;
        }
        if (pendingBits > 0) {
            // With 3 bits left, they move to the top of the byte and 0xFF >>> 3 sets the low 5
            // bits to 1.
            out[pos] = (byte) ((pending << (8 - pendingBits)) | (0xFF >>> pendingBits));
        }
        return out;
    }

    /**
     * Decodes Huffman encoded data.
     *
     * @param data Buffer holding the encoded bytes
     * @param offset Start of the encoded bytes
     * @param length Number of encoded bytes
     * @return Decoded bytes
     * @throws IOException If the data holds EOS or its padding is invalid
     */
    public static byte[] decode(byte[] data, int offset, int length) throws IOException {
        // The shortest code is 5 bits, so length bytes decode to at most length * 8 / 5 symbols.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 8 / 5);
        int node = 0;
        // Bits read since the last complete symbol, and whether they were all 1-bits.
        int partialBits = 0;
        boolean allOnes = true;
        for (int i = offset; i < offset + length; i++) {
            for (int shift = 7; shift >= 0; shift--) {
                // Bits are read most significant first. The & 1 keeps the sign extension of a
                // negative byte from mattering.
                int bit = (data[i] >>> shift) & 1;
                int child = TREE[2 * node + bit];
                if (child < 0) {
                    // EOS must never be decoded as data, even though the tree holds a leaf for it.
                    if (~child == EOS) {
                        throw new IOException("EOS in Huffman string");
                    }
                    out.write(~child);
                    node = 0;
                    // The padding check only looks at bits after the last complete symbol.
                    partialBits = 0;
                    allOnes = true;
                } else {
                    node = child;
                    partialBits++;
                    allOnes &= bit == 1;
                }
            }
        }
        // Padding must be a prefix of EOS: at most 7 bits, all ones (RFC 7541, 5.2).
        if (partialBits > 7) {
            throw new IOException("Huffman padding longer than 7 bits");
        }
        // A trailing 0-bit, as in a final byte ending in ...10, fails here.
        if (!allOnes) {
            throw new IOException("Huffman padding is not all ones");
        }
        return out.toByteArray();
    }
}
