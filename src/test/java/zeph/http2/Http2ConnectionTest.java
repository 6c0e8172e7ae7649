/*
 * Drives Http2Connection frame by frame as a client would, with no sockets. Each test feeds frames
 * to processFrame and checks the frames it returns, the error codes it throws, or what the write
 * methods put into a ByteBuffer. Before each test the connection has read the client preface and
 * an empty SETTINGS frame. A stub handler records streams whose headers are complete, finished
 * requests and ids that get send window back. One HpackEncoder encodes every header block in a
 * test, so its dynamic table must stay in step with the connection's decoder.
 */
package zeph.http2;

import static org.junit.jupiter.api.Assertions.*;
import static zeph.http2.Http2FrameReader.Http2Exception.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeph.http2.Http2FrameReader.Http2Exception;
import zeph.http2.hpack.HpackDecoder;
import zeph.http2.hpack.HpackEncoder;

/**
 * Rules of Http2Connection, driven frame by frame as a client would.
 */
class Http2ConnectionTest {

    /**
     * Shared across blocks in a test, so entries added by earlier blocks can be sent as indexes in
     * later ones.
     */
    private final HpackEncoder client = new HpackEncoder();
    private final List<Http2Stream> headersSeen = new ArrayList<>();
    private final List<Http2Stream> requests = new ArrayList<>();
    private final List<Integer> windowEvents = new ArrayList<>();
    /**
     * Read by the handler when headers complete, so a test sets it before sending HEADERS.
     */
    private boolean streaming;
    private Http2Connection conn;

    @BeforeEach
    void open() throws Exception {
        // The empty SETTINGS frame stands in for the client's first SETTINGS.
        // headersBeforeSettings builds a connection without it.
        conn = connection(new Http2Settings());
        conn.processFrame(Http2Frame.settings(new Http2Settings()));
    }

    private Http2Connection connection(Http2Settings local) throws Http2Exception {
        Http2Connection c = new Http2Connection(local);
        c.setStreamHandler(new Http2Connection.StreamHandler() {
            public void onRequest(Http2Stream s) { requests.add(s); }
            // Switches the stream to streaming mode when the field is set and returns the same
            // flag to the connection.
            public boolean onHeadersComplete(Http2Stream s) {
                headersSeen.add(s);
                s.setStreamingMode(streaming);
                return streaming;
            }
            public void onBodyComplete(Http2Stream s) { }
            public void onWindowAvailable(int id) { windowEvents.add(id); }
        });
        // The full 24-byte preface must be accepted at once. Otherwise the helper fails the test.
        assertTrue(c.processPreface(ByteBuffer.wrap(Http2FrameType.CONNECTION_PREFACE)));
        return c;
    }

    /**
     * Turns alternating names and values into pairs. An odd count throws an index exception.
     */
    private static List<String[]> pairs(String... kv) {
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            list.add(new String[]{kv[i], kv[i + 1]});
        }
        return list;
    }

    private byte[] block(String... kv) {
        return client.encode(pairs(kv));
    }

    private Http2Frame request(int id, boolean endStream) {
        // A GET / whose block fits in one frame. endStream decides whether DATA may follow.
        return Http2Frame.headers(id, block(":method", "GET", ":path", "/"), endStream, true);
    }

    private void assertError(int code, Http2Connection c, Http2Frame f) {
        // Passes only if processFrame throws Http2Exception with exactly this code.
        assertEquals(code, assertThrows(Http2Exception.class, () -> c.processFrame(f)).getErrorCode());
    }

    private static byte[] setting(int id, int value) {
        // A SETTINGS entry is a 2-byte id followed by a 4-byte value, 6 bytes in all.
        return ByteBuffer.allocate(6).putShort((short) id).putInt(value).array();
    }

    private static Http2Frame settings(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(entries).forEach(out::writeBytes);
        // A raw SETTINGS frame (type 4, no flags, stream 0), so tests can send payloads the
        // factory methods would not build.
        return new Http2Frame(4, 0, 0, out.toByteArray());
    }

    private static List<Http2Frame> written(ByteBuffer buf) throws Http2Exception {
        // Switches the buffer from writing to reading. The 1 << 24 limit keeps the reader from
        // rejecting any frame size the connection writes.
        buf.flip();
        List<Http2Frame> frames = new ArrayList<>();
        for (Http2Frame f; (f = new Http2FrameReader(1 << 24).readFrame(buf)) != null; ) {
            frames.add(f);
        }
        return frames;
    }

    private static int code(Http2Frame f) {
        // Reads the first four payload bytes: the error code of a RST_STREAM or the increment of a
        // WINDOW_UPDATE.
        return ByteBuffer.wrap(f.getPayload()).getInt();
    }

    // === Header blocks ===

    @Test
    void continuationJoinsTheBlock() throws Exception {
        byte[] b = block(":method", "GET", ":path", "/x", "user-agent", "test");
        // Only the first 3 bytes go in HEADERS, without END_HEADERS, so no stream may be reported
        // until CONTINUATION ends the block.
        conn.processFrame(Http2Frame.headers(1, Arrays.copyOf(b, 3), true, false));
        assertTrue(headersSeen.isEmpty());
        conn.processFrame(Http2Frame.continuation(1, Arrays.copyOfRange(b, 3, b.length), true));
        List<String[]> h = headersSeen.get(0).getRequestHeaders();
        // Headers keep their order, so index 1 is :path and index 2 is user-agent.
        assertEquals("/x", h.get(1)[1]);
        assertEquals("test", h.get(2)[1]);
        assertEquals(1, requests.size());
    }

    @Test
    void otherFrameInsideTheBlockIsProtocolError() throws Exception {
        conn.processFrame(Http2Frame.headers(1, block(":path", "/"), false, false));
        // The open block is still waiting for CONTINUATION, so any other frame type, here a PING,
        // is a connection error.
        assertError(PROTOCOL_ERROR, conn, Http2Frame.ping(new byte[8]));
    }

    @Test
    void largeResponseHeadersAreSplit() throws Exception {
        conn.processFrame(request(1, true));
        ByteBuffer buf = ByteBuffer.allocate(1 << 16);
        String big = "a".repeat(40000);
        // The 40,000-byte value cannot fit in one frame under the default 16,384 maximum, so the
        // block has to be split.
        conn.writeResponseHeaders(buf, 1, pairs(":status", "200", "x-big", big), true);
        List<Http2Frame> frames = written(buf);
        Http2Frame first = frames.get(0), last = frames.get(frames.size() - 1);
        // END_STREAM goes on the first HEADERS frame, while END_HEADERS is only on the last frame,
        // a CONTINUATION (type 9).
        assertTrue(first.getType() == 1 && first.isEndStream() && !first.isEndHeaders());
        assertTrue(last.getType() == 9 && last.isEndHeaders());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Http2Frame f : frames) {
            assertTrue(f.getLength() <= 16384);
            joined.writeBytes(f.getPayload());
        }
        // Joining the payloads and decoding them with a 4096-entry table must give back the value.
        assertEquals(big, new HpackDecoder(4096).decode(joined.toByteArray()).get(1)[1]);
    }

    @Test
    void refusedStreamIsDecodedToKeepHpackInStep() throws Exception {
        Http2Settings local = new Http2Settings();
        // With a limit of one concurrent stream, stream 1 left open makes stream 3 one too many.
        local.setMaxConcurrentStreams(1);
        Http2Connection c = connection(local);
        c.processFrame(Http2Frame.settings(new Http2Settings()));
        c.processFrame(request(1, false));
        String[] kv = {":method", "GET", ":path", "/", "x-custom", "v1"};
        // Stream 3 is refused, but its block must still be decoded so that x-custom enters the
        // connection's dynamic table.
        Http2Frame rst = c.processFrame(Http2Frame.headers(3, block(kv), true, true)).get(0);
        assertTrue(rst.getType() == 3 && code(rst) == REFUSED_STREAM);
        // Resetting stream 1 frees the only slot for stream 5.
        c.writeRstStream(ByteBuffer.allocate(64), 1, 8);
        // Now sent as an index into the dynamic table.
        c.processFrame(Http2Frame.headers(5, block(kv), true, true));
        // Stream 5 is the second stream whose headers completed. Its value is only right if the
        // earlier refused block was decoded.
        assertEquals("v1", headersSeen.get(1).getRequestHeaders().get(2)[1]);
    }

    // === SETTINGS and PING ===

    @Test
    void badSettingsGiveTheirErrorCodes() {
        // A 5-byte payload is not a whole number of 6-byte entries.
        assertError(FRAME_SIZE_ERROR, conn, settings(new byte[5]));
        // An initial window of 0x80000000 is one above the largest allowed, 2^31 - 1.
        assertError(FLOW_CONTROL_ERROR, conn, settings(setting(4, 0x80000000)));
        // A max frame size below 16,384 or at 2^24 is outside the allowed range.
        assertError(PROTOCOL_ERROR, conn, settings(setting(5, 16383)));
        assertError(PROTOCOL_ERROR, conn, settings(setting(5, 1 << 24)));
        // A SETTINGS ack (flag 1) must have an empty payload.
        assertError(FRAME_SIZE_ERROR, conn, new Http2Frame(4, 1, 0, setting(5, 16384)));
        // SETTINGS on stream 1 is a protocol error, because SETTINGS belongs to stream 0.
        assertError(PROTOCOL_ERROR, conn, new Http2Frame(4, 0, 1, null));
    }

    @Test
    void settingsAreAppliedAndAcked() throws Exception {
        conn.processFrame(request(1, true));
        // Sets the header table size to 0, the initial window to 1000 and the max frame size to
        // 32,768. The only reply is an ack.
        List<Http2Frame> out = conn.processFrame(settings(setting(1, 0), setting(4, 1000), setting(5, 32768)));
        assertTrue(out.size() == 1 && out.get(0).getType() == Http2FrameType.SETTINGS && out.get(0).isAck());
        // Stream 1 was opened before this change, yet its window now reads 1000.
        assertEquals(1000, conn.getAvailableSendWindow(1));
        ByteBuffer buf = ByteBuffer.allocate(1 << 16);
        conn.writeResponseHeaders(buf, 1, pairs("x-big", "a".repeat(40000)), true);
        List<Http2Frame> frames = written(buf);
        // The encoded block fits under the raised 32,768 limit, so no CONTINUATION is needed.
        assertEquals(1, frames.size());
        // A client that shrank its table needs a size update (to 0) at the start of the next block.
        assertEquals(0x20, frames.get(0).getPayload()[0] & 0xFF);
        // After the size update, the block still decodes to its one header.
        assertEquals(1, new HpackDecoder(4096).decode(frames.get(0).getPayload()).size());
    }

    @Test
    void pingIsEchoedAsAck() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // The reply is a PING ack carrying the same 8 bytes.
        Http2Frame ack = conn.processFrame(Http2Frame.ping(data)).get(0);
        assertTrue(ack.getType() == Http2FrameType.PING && ack.isAck());
        assertArrayEquals(data, ack.getPayload());
        // A PING that is already an ack gets no reply.
        assertTrue(conn.processFrame(Http2Frame.pingAck(data)).isEmpty());
        // A 7-byte PING breaks the fixed 8-byte length.
        assertError(FRAME_SIZE_ERROR, conn, new Http2Frame(6, 0, 0, new byte[7]));
    }

    // === Flow control ===

    @Test
    void dataTakesFromBothWindowsAndWindowUpdateGivesBack() throws Exception {
        conn.processFrame(request(1, true));
        conn.processFrame(request(3, true));
        ByteBuffer buf = ByteBuffer.allocate(2048);
        conn.writeResponseHeaders(buf, 1, pairs(":status", "200"), false);
        conn.writeResponseData(buf, 1, new byte[1000], false);
        // Sending 1000 bytes takes them from stream 1's window and from the connection's window:
        // 65,535 - 1000 = 64,535.
        assertEquals(64535, conn.getAvailableSendWindow(1));
        // Stream 3 sent nothing, but it still reads 64,535, the connection's window, which is
        // smaller than its own.
        assertEquals(64535, conn.getAvailableSendWindow(3));
        // Giving 1000 back to the connection restores stream 3 to 65,535. Stream 1 stays at 64,535
        // because its own window is smaller, and both ids are reported.
        conn.processFrame(Http2Frame.windowUpdate(0, 1000));
        assertEquals(65535, conn.getAvailableSendWindow(3));
        assertEquals(64535, conn.getAvailableSendWindow(1));
        assertTrue(windowEvents.containsAll(List.of(1, 3)));
        windowEvents.clear();
        // A stream-level update reports only that stream.
        conn.processFrame(Http2Frame.windowUpdate(1, 1000));
        assertEquals(65535, conn.getAvailableSendWindow(1));
        assertEquals(List.of(1), windowEvents);
    }

    @Test
    void badWindowUpdatesAreConnectionErrors() {
        // A WINDOW_UPDATE with an increment of 0 is a protocol error.
        assertError(PROTOCOL_ERROR, conn, new Http2Frame(8, 0, 0, new byte[4]));
        // Adding Integer.MAX_VALUE to the 65,535 connection window would go past 2^31 - 1.
        assertError(FLOW_CONTROL_ERROR, conn, Http2Frame.windowUpdate(0, Integer.MAX_VALUE));
    }

    // === Connection errors ===

    @Test
    void headersBeforeSettings() throws Exception {
        // This connection never got the client's SETTINGS, so HEADERS is refused.
        assertError(PROTOCOL_ERROR, connection(new Http2Settings()), request(1, true));
    }

    @Test
    void badStreamIdsAndHeaderBlocks() throws Exception {
        // Stream ids from a client must be odd, so stream 2 is refused.
        assertError(PROTOCOL_ERROR, conn, request(2, true));
        conn.processFrame(request(5, true));
        // Once stream 5 is open, the lower id 3 can no longer be used.
        assertError(PROTOCOL_ERROR, conn, request(3, true));
        // A header block the decoder cannot resolve gives COMPRESSION_ERROR.
        assertError(COMPRESSION_ERROR, conn, Http2Frame.headers(7, new byte[]{(byte) 0xC6}, true, true));
    }

    @Test
    void badPrefaceAndOversizedFrame() throws Exception {
        Http2Connection c = new Http2Connection(new Http2Settings());
        ByteBuffer partial = ByteBuffer.wrap("PRI * HT".getBytes());
        // With only 8 bytes there, false is returned and the position is left at 0, so the check
        // can run again when more bytes arrive.
        assertFalse(c.processPreface(partial));
        assertEquals(0, partial.position());
        // Bytes that differ from the preface throw instead of waiting for more.
        assertThrows(Http2Exception.class, () -> c.processPreface(ByteBuffer.wrap("PRI * HTTP/1.1".getBytes())));
        // A 16385-byte frame is refused as soon as its 9-byte header is there.
        ByteBuffer big = ByteBuffer.wrap(new byte[]{0, 0x40, 1, 0, 0, 0, 0, 0, 1});
        Http2Exception e = assertThrows(Http2Exception.class, () -> c.getFrameReader().readFrame(big));
        assertEquals(FRAME_SIZE_ERROR, e.getErrorCode());
    }

    // === Request bodies ===

    @Test
    void dataIsAnsweredWithWindowUpdatesAndEndsTheRequest() throws Exception {
        conn.processFrame(request(1, false));
        // Five bytes of DATA are answered by two WINDOW_UPDATEs: one for the connection (stream
        // 0), then one for stream 1.
        List<Http2Frame> out = conn.processFrame(Http2Frame.data(1, "hello".getBytes(), false));
        assertEquals(List.of(0, 1), List.of(out.get(0).getStreamId(), out.get(1).getStreamId()));
        assertEquals(5, code(out.get(1)));
        // No request is reported yet, because END_STREAM has not been seen.
        assertTrue(requests.isEmpty());
        // Padded: pad length 2, "!!", two padding bytes; all 5 bytes are given back.
        out = conn.processFrame(new Http2Frame(0, 0x9, 1, new byte[]{2, '!', '!', 0, 0}));
        assertEquals(1, out.size());
        assertEquals(5, code(out.get(0)));
        // END_STREAM completes the request, and its body joins both DATA payloads without the
        // padding.
        assertEquals("hello!!", new String(requests.get(0).getRequestBody()));
        // Half-closed (remote) now: more DATA is a stream error.
        Http2Frame rst = conn.processFrame(Http2Frame.data(1, new byte[3], false)).get(1);
        assertTrue(rst.getType() == 3 && code(rst) == STREAM_CLOSED);
    }

    @Test
    void streamingBodyDeliversDataThenEnd() throws Exception {
        // Streaming mode is set before HEADERS, so the handler switches the stream.
        streaming = true;
        conn.processFrame(request(1, false));
        InputStream in = headersSeen.get(0).getStreamingBodyInputStream();
        // readAllBytes blocks until the body ends, so it runs on its own thread while the test
        // feeds DATA frames.
        FutureTask<byte[]> read = new FutureTask<>(in::readAllBytes);
        new Thread(read).start();
        conn.processFrame(Http2Frame.data(1, "abc".getBytes(), false));
        conn.processFrame(Http2Frame.data(1, "de".getBytes(), true));
        assertEquals("abcde", new String(read.get(5, TimeUnit.SECONDS)));
        // The test expects onRequest not to fire for a streamed body.
        assertTrue(requests.isEmpty());
    }
}
