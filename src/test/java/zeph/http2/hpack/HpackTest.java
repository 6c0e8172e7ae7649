package zeph.http2.hpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class HpackTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static List<String> flat(List<String[]> headers) {
        List<String> out = new ArrayList<>();
        for (String[] h : headers) {
            // String[] compares by identity, so headers are joined into strings to let
            // assertEquals compare by content.
            out.add(h[0] + "=" + h[1]);
        }
        return out;
    }

    @Test
    void decodesRfcRequestBlocksWithHuffman() throws IOException {
        // RFC 7541 C.4.1 to C.4.3, decoded in order by one decoder.
        HpackDecoder d = new HpackDecoder(4096);
        assertEquals(List.of(":method=GET", ":scheme=http", ":path=/", ":authority=www.example.com"),
            flat(d.decode(hex("828684418cf1e3c2e5f23a6ba0ab90f4ff"))));
        assertEquals(List.of(":method=GET", ":scheme=http", ":path=/", ":authority=www.example.com",
            "cache-control=no-cache"), flat(d.decode(hex("828684be5886a8eb10649cbf"))));
        assertEquals(List.of(":method=GET", ":scheme=https", ":path=/index.html",
            ":authority=www.example.com", "custom-key=custom-value"),
            flat(d.decode(hex("828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf"))));
        // The dynamic table now holds these three entries, newest first, and nothing else.
        assertEquals(List.of("custom-key=custom-value", "cache-control=no-cache",
            ":authority=www.example.com"), flat(d.decode(hex("bebfc0"))));
        // 0xc1 is index 65. With 61 static entries, that would be a fourth dynamic entry, which
        // does not exist.
        assertThrows(IOException.class, () -> d.decode(hex("c1")));
    }

    @Test
    void literalsWithoutIndexingLeaveTableAlone() throws IOException {
        // RFC 7541 C.2.2 (without indexing) and C.2.3 (never indexed).
        HpackDecoder d = new HpackDecoder(4096);
        assertEquals(List.of(":path=/sample/path", "password=secret"),
            flat(d.decode(hex("040c2f73616d706c652f70617468" + "100870617373776f726406736563726574"))));
        assertThrows(IOException.class, () -> d.decode(hex("be")));
    }

    @Test
    void readsBackEncoderOutputOverSeveralBlocks() throws IOException {
        String longValue = "v".repeat(300);
        List<List<String[]>> blocks = List.of(
            List.of(new String[] {":method", "GET"}, new String[] {":path", "/a"},
                new String[] {"user-agent", "test/1.0"}, new String[] {"x-id", "café"},
                new String[] {"cookie", "k=v"}, new String[] {"x-long", longValue}),
            List.of(new String[] {":method", "POST"}, new String[] {"user-agent", "test/1.0"},
                new String[] {"x-id", "café"}, new String[] {"x-empty", ""}),
            List.of(new String[] {"x-long", longValue}, new String[] {"user-agent", "test/1.0"},
                new String[] {"x-id", "other"}, new String[] {"x-empty", ""}));
        // At 256, the 300-octet x-long entry is 338 octets, more than the whole table, so it is
        // never stored and the oversize path is exercised.
        for (int tableSize : new int[] {4096, 256}) {
            for (boolean huffman : new boolean[] {true, false}) {
                HpackEncoder encoder = new HpackEncoder(tableSize, huffman, true);
                HpackDecoder decoder = new HpackDecoder(tableSize);
                for (List<String[]> block : blocks) {
                    // The same encoder and decoder pair handles the blocks in order, since each
                    // block relies on the table state left by the previous one.
                    assertEquals(flat(block), flat(decoder.decode(encoder.encode(block))));
                }
            }
        }
        // Repeating a block uses dynamic table indices, one byte per indexed header.
        HpackEncoder encoder = new HpackEncoder(4096, true, true);
        HpackDecoder decoder = new HpackDecoder(4096);
        decoder.decode(encoder.encode(blocks.get(1)));
        byte[] again = encoder.encode(blocks.get(1));
        assertEquals(4, again.length);
        assertEquals(flat(blocks.get(1)), flat(decoder.decode(again)));
    }

    @Test
    void dynamicTableEvictsOldestBySize() {
        // A limit of 100 holds two 34-octet entries but not three.
        HpackDynamicTable t = new HpackDynamicTable(100);
        t.add("a", "1");
        t.add("b", "2");
        t.add("c", "3"); // 3 x 34 = 102 > 100, so "a" goes
        assertArrayEquals(new String[] {"c", "3"}, t.get(1));
        assertArrayEquals(new String[] {"b", "2"}, t.get(2));
        // An index past the last entry yields null rather than throwing.
        assertNull(t.get(3));
        assertEquals(-1, t.findIndex("a", "1"));
        // Indices are 1-based, newest first.
        assertEquals(2, t.findNameIndex("b"));
        // Entry size is name octets + value octets + 32, so each one-letter entry is 34 and only
        // "c" fits.
        t.setMaxSize(34);
        assertArrayEquals(new String[] {"c", "3"}, t.get(1));
        assertNull(t.get(2));
        // Sizes count UTF-8 octets: "é" is 2 octets, so 34 + 34 > 67.
        t.setMaxSize(67);
        // "é" plus empty value is 2 + 0 + 32 = 34. Together with "c" that is 68 > 67, so "c" is
        // evicted.
        t.add("é", "");
        assertEquals(1, t.findIndex("é", ""));
        assertNull(t.get(2));
        // An entry larger than the maximum empties the table and is not added.
        t.add("n".repeat(40), "");
        assertNull(t.get(1));
    }

    @Test
    void tableSizeUpdates() throws IOException {
        HpackEncoder encoder = new HpackEncoder(4096, false, true);
        HpackDecoder decoder = new HpackDecoder(4096);
        decoder.decode(encoder.encode(List.<String[]>of(new String[] {"x-a", "1"})));
        assertEquals(List.of("x-a=1"), flat(decoder.decode(hex("be"))));
        // An update to 0 empties the table.
        assertEquals(List.of(), decoder.decode(encoder.encodeTableSizeUpdate(0)));
        assertThrows(IOException.class, () -> decoder.decode(hex("be")));
        // Above the allowed maximum is an error; up to it is fine.
        byte[] big = encoder.encodeTableSizeUpdate(8192);
        // 8192 exceeds the 4096 this decoder was built with.
        assertThrows(IOException.class, () -> decoder.decode(big));
        // A fresh decoder allowing 8192 accepts the same bytes.
        assertEquals(List.of(), new HpackDecoder(8192).decode(big));
        // Only at the start of a block.
        assertThrows(IOException.class, () -> decoder.decode(hex("8220")));
    }

    @Test
    void huffmanRoundTripsAllBytes() throws IOException {
        // Multiplying by 7, which is odd, visits every byte value once per 256 steps, so 768 bytes
        // cover each value three times.
        byte[] all = new byte[256 * 3];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) (i * 7);
        }
        byte[] encoded = HpackHuffman.encode(all);
        // The precomputed length must agree with the actual output.
        assertEquals(encoded.length, HpackHuffman.encodedLength(all));
        assertArrayEquals(all, HpackHuffman.decode(encoded, 0, encoded.length));
        // RFC 7541 C.4.1 and C.4.2 strings, the last byte padded with ones.
        assertArrayEquals(hex("f1e3c2e5f23a6ba0ab90f4ff"),
            HpackHuffman.encode("www.example.com".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(hex("a8eb10649cbf"),
            HpackHuffman.encode("no-cache".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void huffmanRejectsBadPaddingAndEos() throws IOException {
        // 'a' is 00011, so 0x1f is "a" plus three 1-bits of padding.
        assertArrayEquals(new byte[] {'a'}, HpackHuffman.decode(hex("001f00"), 1, 1));
        assertThrows(IOException.class, () -> HpackHuffman.decode(hex("18"), 0, 1)); // 000 pad
        assertThrows(IOException.class, () -> HpackHuffman.decode(hex("1fff"), 0, 2)); // 11 bits
        assertThrows(IOException.class, () -> HpackHuffman.decode(hex("ff"), 0, 1)); // 8 bits
        assertThrows(IOException.class, () -> HpackHuffman.decode(hex("ffffffff"), 0, 4)); // EOS
        // A string with the Huffman flag is decoded the same way.
        assertThrows(IOException.class, () -> new HpackDecoder(4096).decode(hex("0001618118")));
    }

    @Test
    void rejectsBadIndexTruncationAndBadStrings() {
        HpackDecoder d = new HpackDecoder(4096);
        for (String block : new String[] {
            "80",           // index 0
            "be",           // index 62, table empty
            "7e0161",       // name index 62, table empty
            "ff83ffffff0f", // index 2^32 + 2: overflows to 2 if unchecked
            "ff",           // integer cut short
            "4003616263",   // name, then no value
            "0005616263",   // name length 5, 3 octets left
            "000161" + "01ff", // value is not UTF-8
        }) {
            // The block is passed as the message so a failure shows which case it was.
            assertThrows(IOException.class, () -> d.decode(hex(block)), block);
        }
    }
}
