/*
 * Starts a real server through HttpServerNioTest.start and talks HTTP/2 to it with H2Client. The
 * client queues frames in an outbound buffer and sends them on flush. It reads frames back through
 * one HPACK decoder, recording each stream's last header block and all of its DATA bytes. The
 * tests cover prior-knowledge and h2c upgrade startup, PING and GOAWAY, cookie joining,
 * flow-control windows, per-connection handler pools, large partial writes and request bodies
 * streamed to the handler.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import zeph.http2.Http2Frame;
import zeph.http2.Http2FrameReader;
import zeph.http2.Http2FrameType;
import zeph.http2.Http2FrameWriter;
import zeph.http2.Http2Settings;
import zeph.http2.hpack.HpackDecoder;

/**
 * The HTTP/2 jobs, run against a real server with a raw client made of the project's own frame
 * writer, frame reader and HPACK.
 */
class Http2ServerTest {

    /** A minimal HTTP/2 client over one socket. */
    static class H2Client implements AutoCloseable {
        final Socket socket;
        final Http2FrameWriter writer = new Http2FrameWriter();
        final Http2FrameReader reader = new Http2FrameReader(16384);
        /**
         * One decoder serves the whole connection, because HPACK dynamic table state carries from
         * one header block to the next.
         */
        final HpackDecoder decoder = new HpackDecoder(4096);
        /**
         * Frames pile up here until flush writes them as one socket write.
         */
        final ByteBuffer out = ByteBuffer.allocate(1 << 20);
        /**
         * Flipped at once so the buffer starts in read mode with nothing to read.
         */
        final ByteBuffer in = ByteBuffer.allocate(1 << 17).flip();
        /**
         * Keyed by stream id; a later HEADERS frame on the same stream replaces the earlier map.
         */
        final Map<Integer, Map<String, String>> headers = new HashMap<>();
        final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();

        H2Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A read that waits 5 s throws, so a frame that never comes fails the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
        }

        /** Sends the preface and an empty SETTINGS: prior knowledge. */
        H2Client start() throws IOException {
            out.put(Http2FrameType.CONNECTION_PREFACE);
            // The preface must come first, followed by a SETTINGS frame; default settings are sent
            // here.
            writer.writeSettings(out, new Http2Settings());
            return flush();
        }

        H2Client flush() throws IOException {
            // Sends bytes 0 to position of the backing array, then clears it for the next batch.
            socket.getOutputStream().write(out.array(), 0, out.position());
            out.clear();
            return this;
        }

        static List<String[]> headers(String method, String path) {
            return List.of(new String[] {":method", method}, new String[] {":scheme", "http"},
                    new String[] {":path", path}, new String[] {":authority", "localhost"});
        }

        H2Client request(int streamId, String method, String path, byte[] body) throws IOException {
            // END_STREAM goes on HEADERS when there is no body, otherwise on the single DATA frame
            // after it.
            writer.writeHeaders(out, streamId, headers(method, path), body == null);
            if (body != null) {
                writer.writeData(out, streamId, body, true);
            }
            return flush();
        }

        /** Reads the next frame, keeping what it carries for responses; null at end of stream. */
        Http2Frame next() throws Exception {
            Http2Frame frame;
            // readFrame gives null until a whole frame is buffered. compact moves the unread bytes
            // to the front, the socket read appends after them, and the position moves on by the
            // count (0 on end of stream) before flipping back to read mode.
            while ((frame = reader.readFrame(in)) == null) {
                in.compact();
                int n = socket.getInputStream().read(in.array(), in.position(), in.remaining());
                in.position(in.position() + Math.max(n, 0)).flip();
                if (n < 0) {
                    return null;
                }
            }
            if (frame.getType() == Http2FrameType.HEADERS) {
                Map<String, String> map = new HashMap<>();
                // Every HEADERS block is decoded even when no test looks at it, so the decoder's
                // dynamic table stays in step with the server's encoder.
                decoder.decode(frame.getPayload()).forEach(h -> map.put(h[0], h[1]));
                headers.put(frame.getStreamId(), map);
            } else if (frame.getType() == Http2FrameType.DATA) {
                bodies.computeIfAbsent(frame.getStreamId(), k -> new ByteArrayOutputStream()).writeBytes(frame.getPayload());
            }
            return frame;
        }

        /** Reads until the stream ends, giving back every DATA byte at once. */
        String await(int streamId) throws Exception {
            // Each DATA byte is given back on both the connection (stream 0) and the stream, so
            // the server can send well past the 65535 default window. The loop ends at the given
            // stream's END_STREAM and returns its status and body, as in "202 payload".
            for (Http2Frame f = next(); ; f = next()) {
                if (f.getType() == Http2FrameType.DATA && f.getLength() > 0) {
                    writer.writeWindowUpdate(out, 0, f.getLength());
                    writer.writeWindowUpdate(out, f.getStreamId(), f.getLength());
                    flush();
                }
                if (f.getStreamId() == streamId && f.isEndStream()
                        && (f.getType() == Http2FrameType.DATA || f.getType() == Http2FrameType.HEADERS)) {
                    return headers.get(streamId).get(":status") + " " + body(streamId);
                }
            }
        }

        String body(int streamId) {
            ByteArrayOutputStream b = bodies.get(streamId);
            return b == null ? "" : b.toString(StandardCharsets.UTF_8);
        }

        /**
         * Frames of other types are still recorded by next(), but no window is given back here, so
         * a large body stalls once the window is used up.
         */
        Http2Frame awaitType(int type) throws Exception {
            for (Http2Frame f = next(); f != null; f = next()) {
                if (f.getType() == type) {
                    return f;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static String read(InputStream in) {
        // A null body, as for a GET, reads as the empty string.
        try {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void priorKnowledgeServesRequestsPingsAndEndsWithGoaway() throws Exception {
        // Builder defaults: dispatchAll runs HTTP/2 handlers on a pool; the slow one finishes
        // after the worker has gone back to waiting.
        try (HttpServer server = HttpServerNioTest.start(HttpServer.builder(), r -> {
            // Sleeps 200 ms before answering, so the response arrives after the worker that read
            // the request has already gone back to waiting.
            if (r.getPath().equals("/slow")) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return new HttpResponse().setStatus(202).setHeader("X-Got", r.getMethod() + " " + r.getPath())
                    .setHeader("X-Cookie", String.valueOf(r.getHeader("cookie"))).setBody(read(r.getBody()));
        }); H2Client c = new H2Client(server.getPort()).start()) {
            c.request(1, "GET", "/slow", null);
            // The GET has no body, so the echoed body is empty and only the status appears.
            assertEquals("202 ", c.await(1));
            assertEquals("GET /slow", c.headers.get(1).get("x-got"));
            c.request(3, "POST", "/post", "payload".getBytes());
            assertEquals("202 payload", c.await(3));
            // PING carries exactly 8 bytes; the server must return them unchanged with the ACK
            // flag.
            c.writer.writePing(c.out, "8 bytes!".getBytes());
            Http2Frame pong = c.flush().awaitType(Http2FrameType.PING);
            assertTrue(pong.isAck());
            assertArrayEquals("8 bytes!".getBytes(), pong.getPayload());
            // Cookie crumbs sent as separate fields reach the handler as one header
            List<String[]> withCookies = new ArrayList<>(H2Client.headers("GET", "/cookies"));
            withCookies.add(new String[] {"cookie", "a=1"});
            withCookies.add(new String[] {"cookie", "b=2"});
            c.writer.writeHeaders(c.out, 5, withCookies, true);
            // The handler sees the two cookie fields joined with "; ".
            assertEquals("202 ", c.flush().await(5));
            assertEquals("a=1; b=2", c.headers.get(5).get("x-cookie"));
            // HEADERS on an even stream id is a connection error
            c.request(4, "GET", "/", null);
            assertTrue(c.awaitType(Http2FrameType.GOAWAY) != null);
            assertNull(c.next());
        }
    }

    @Test
    void handlerPoolsEndWithTheirConnections() throws Exception {
        // Counted down when the server closes the response body stream.
        CountDownLatch bodyClosed = new CountDownLatch(1);
        try (HttpServer server = HttpServerNioTest.start(HttpServer.builder(), r -> r.getPath().equals("/stream")
                ? new HttpResponse().setBody(new FilterInputStream(new ByteArrayInputStream(new byte[1_000_000])) {
                    @Override
                    public void close() {
                        bodyClosed.countDown();
                    }
                })
                : HttpResponse.ok("ok"))) {
            // Three short-lived connections, each serving one request.
            for (int i = 0; i < 3; i++) {
                try (H2Client c = new H2Client(server.getPort()).start()) {
                    assertEquals("200 ok", c.request(1, "GET", "/", null).await(1));
                }
            }
            // A body still waiting for the client's window is closed with its connection
            try (H2Client c = new H2Client(server.getPort()).start()) {
                // The 1,000,000-byte body can't fit the default 65535 window, and awaitType gives
                // nothing back, so the server is still holding the body when the client closes.
                c.request(1, "GET", "/stream", null).awaitType(Http2FrameType.DATA);
            }
            assertTrue(bodyClosed.await(2, TimeUnit.SECONDS));
            // Each connection had its own pool; once the connections are gone the pools end
            BooleanSupplier poolAlive = () -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("zeph-h2-handler"));
            for (int waited = 0; poolAlive.getAsBoolean() && waited < 2000; waited += 20) {
                Thread.sleep(20);
            }
            assertFalse(poolAlive.getAsBoolean());
        }
    }

    @Test
    void upgradeSwitchesToHttp2OnStreamOne() throws Exception {
        // Both parse modes, each with a GET and with a POST whose body is sent with the upgrade
        // request.
        for (boolean streaming : new boolean[] {false, true}) {
            try (HttpServer server = HttpServerNioTest.start(HttpServer.builder().streamingMode(streaming),
                    r -> HttpResponse.ok(r.getMethod() + " " + read(r.getBody())))) {
                for (String body : new String[] {null, "upgraded body"}) {
                    try (H2Client c = new H2Client(server.getPort())) {
                        String request = (body == null ? "GET" : "POST") + " /up HTTP/1.1\r\nHost: localhost\r\n"
                                + "Connection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\nHTTP2-Settings: AAMAAABkAARAAAAAAAIAAAAA\r\n"
                                + (body == null ? "\r\n" : "Content-Length: " + body.length() + "\r\n\r\n" + body);
                        c.socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                        // The 101 head is read byte by byte, so the HTTP/2 frames after it stay unread
                        StringBuilder head = new StringBuilder();
                        // Stops at end of stream or once the head ends with a blank line, so the
                        // socket buffer still holds the frames that follow.
                        for (int b = 0; b >= 0 && !head.toString().endsWith("\r\n\r\n"); head.append((char) b)) {
                            b = c.socket.getInputStream().read();
                        }
                        assertTrue(head.toString().startsWith("HTTP/1.1 101 Switching Protocols"), head.toString());
                        // After the 101 the client still has to send the preface and SETTINGS; the
                        // upgraded request's response then comes on stream 1.
                        c.start();
                        assertEquals("200 " + (body == null ? "GET " : "POST " + body), c.await(1), "streaming " + streaming);
                    }
                }
            }
        }
    }

    @Test
    void streamedResponseWaitsForWindowUpdatesAndArrivesWhole() throws Exception {
        // Repeats a to z, so the body can be compared as ASCII text.
        byte[] big = new byte[300_000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) ('a' + i % 26);
        }
        // /bytes returns a byte array, /writer a body writer, and any other path (here /big) an
        // InputStream.
        try (HttpServer server = HttpServerNioTest.start(HttpServer.builder(), r -> r.getPath().equals("/bytes")
                ? new HttpResponse().setBody(big)
                : r.getPath().equals("/writer")
                ? new HttpResponse().setBodyWriter(out -> {
                    try {
                        out.write(big);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                })
                : new HttpResponse().setBody(new ByteArrayInputStream(big)));
             H2Client c = new H2Client(server.getPort()).start()) {
            // A stream, then a byte body larger than the window
            for (int id : new int[] {1, 3}) {
                c.request(id, "GET", id == 1 ? "/big" : "/bytes", null);
                // The client's windows are the default 65535 bytes and nothing is given back yet
                int received = 0;
                // 3 * 16384 = 49152 bytes; after that the test waits 300 ms and drains whatever
                // has already been sent, which must stay within the 65535 window since nothing was
                // given back.
                while (received < 3 * 16384) {
                    Http2Frame f = c.next();
                    received += f.getType() == Http2FrameType.DATA ? f.getLength() : 0;
                }
                Thread.sleep(300);
                while (c.in.hasRemaining() || c.socket.getInputStream().available() > 0) {
                    Http2Frame f = c.next();
                    received += f.getType() == Http2FrameType.DATA ? f.getLength() : 0;
                }
                assertTrue(received <= 65535, "sent past the window: " + received);
                // Giving back exactly what arrived reopens both windows; await then gives back the
                // rest as it reads.
                c.writer.writeWindowUpdate(c.out, 0, received);
                c.writer.writeWindowUpdate(c.out, id, received);
                assertEquals("200 " + new String(big, StandardCharsets.US_ASCII), c.flush().await(id));
            }
            // A body writer's output is streamed the same way
            c.request(5, "GET", "/writer", null);
            assertEquals("200 " + new String(big, StandardCharsets.US_ASCII), c.await(5));
        }
    }

    @Test
    void framesAfterAPartialWriteFollowIt() throws Exception {
        // 8,000,000 bytes, far more than the socket buffers hold while the client reads nothing.
        byte[] eight = new byte[8_000_000];
        try (HttpServer server = HttpServerNioTest.start(HttpServer.builder().dispatchAll(false), r -> switch (r.getPath()) {
            case "/stream" -> new HttpResponse().setBody(new ByteArrayInputStream(eight));
            case "/eight" -> new HttpResponse().setBody(eight);
            default -> HttpResponse.ok("ok");
        }); H2Client c = new H2Client(server.getPort()).start()) {
            // Stream 1 waits for its window, so the server keeps reading while it writes
            c.writer.writeWindowUpdate(c.out, 0, 1 << 26);
            c.request(1, "GET", "/stream", null);
            Thread.sleep(200);
            // Stream 3 may take 8 MB, more than the sockets hold while the client reads nothing
            c.writer.writeHeaders(c.out, 3, H2Client.headers("GET", "/eight"), true);
            // Stream 3 also gets 1 << 26 bytes of window, so only the unread socket stops its 8
            // MB.
            c.writer.writeWindowUpdate(c.out, 3, 1 << 26);
            c.flush();
            Thread.sleep(300);
            // Sent while stream 3 is still only partly written; its response must follow the
            // queued stream-3 frames.
            c.request(5, "GET", "/ok", null);
            Thread.sleep(300);
            c.await(3);
            // Every one of the 8,000,000 bytes arrived on stream 3.
            assertEquals(eight.length, c.bodies.get(3).size());
            assertEquals("200 ok", c.await(5));
        }
    }

    @Test
    void streamedRequestBodyIsReadWhileDataArrives() throws Exception {
        CountDownLatch firstByteRead = new CountDownLatch(1);
        try (HttpServer server = HttpServerNioTest.start(HttpServer.builder().streamingMode(true), r -> {
            try {
                InputStream in = r.getBody();
                // The handler reports the first byte (0) and the total read: 1 plus the 599,999
                // bytes after it gives 600000.
                int first = in.read();
                firstByteRead.countDown();
                return HttpResponse.ok(first + " " + (1 + in.readAllBytes().length));
            } catch (IOException e) {
                return HttpResponse.serverError();
            }
        }); H2Client c = new H2Client(server.getPort()).start()) {
            c.writer.writeHeaders(c.out, 1, H2Client.headers("POST", "/up"), false);
            c.writer.writeData(c.out, 1, new byte[100_000], false);
            c.flush();
            // The handler reads its first byte before END_STREAM has been sent, so the body
            // reaches it while DATA is still arriving.
            assertTrue(firstByteRead.await(5, TimeUnit.SECONDS));
            // 100,000 + 500,000 = 600,000 bytes in all, with END_STREAM on this last DATA.
            c.writer.writeData(c.out, 1, new byte[500_000], true);
            assertEquals("200 0 600000", c.flush().await(1));
        }
    }
}
