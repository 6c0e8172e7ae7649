/*
 * Tests an HTTP/1.1 server end to end by running it on a loopback port and talking to it over raw
 * sockets. Each test builds a server through the builder, starts it on a daemon thread, and closes
 * it with try-with-resources. A small keep-alive client writes raw request bytes and parses one
 * response at a time, using either Content-Length or chunked framing, so many requests can share
 * one connection. The tests cover the demo program, byte counting, request parsing, bad input,
 * streamed bodies, pipelining, dispatch to a handler pool, the idle timeout and graceful shutdown.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The HTTP/1.1 jobs, run against a real server on a loopback port.
 */
class HttpServerNioTest {

    /**
     * One parsed response. Its headers map is built by read with case-insensitive ordering, so a
     * lookup such as Content-Type matches whatever casing the server sends.
     */
    record Response(int status, Map<String, String> headers, byte[] body) {
        /**
         * Decodes the whole body as UTF-8, matching the charset the handlers use for text.
         */
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A raw keep-alive client: writes request bytes, reads one response at a time. */
    static class Client implements AutoCloseable {
        final Socket socket;
        final InputStream in;

        Client(int port) throws IOException {
            socket = new Socket("localhost", port);
            // A 5 second read timeout makes a silent server fail the test with an exception
            // instead of hanging it.
            socket.setSoTimeout(5000);
            in = new BufferedInputStream(socket.getInputStream());
        }

        Client send(String raw) throws IOException {
            return send(raw.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns this so a send can be chained straight into read.
         */
        Client send(byte[] raw) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(raw);
            out.flush();
            return this;
        }

        Response get(String path) throws IOException {
            // Sends a minimal GET and waits for its single response; the request has no body, so
            // nothing is left unread on the connection.
            return send("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").read();
        }

        Response read() throws IOException {
            // The status is the second space-separated token, so "HTTP/1.1 404 Not Found" gives
            // 404.
            int status = Integer.parseInt(line().split(" ")[1]);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Reads header lines up to the blank line that ends the head. Each line is split at
            // its first colon and the value is trimmed, so "Content-Length: 13" stores "13". A
            // repeated name overwrites the earlier value.
            for (String l = line(); !l.isEmpty(); l = line()) {
                headers.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equals(headers.get("Transfer-Encoding"))) {
                // Each chunk starts with a hex size line, so "7" means 7 bytes and "1a" means 26.
                // The line() call after the data consumes the CRLF that ends the chunk, and a size
                // of 0 ends the loop.
                for (int n = Integer.parseInt(line(), 16); n > 0; n = Integer.parseInt(line(), 16)) {
                    body.write(in.readNBytes(n));
                    line();
                }
                // Consumes the empty line after the zero-size chunk, so the next read starts at a
                // status line. This assumes the response has no trailers.
                line();
            } else {
                // A response with neither chunked encoding nor Content-Length is read as an empty
                // body.
                body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))));
            }
            return new Response(status, headers, body.toByteArray());
        }

        /**
         * Returns one line without its CR and LF. End of stream before the LF throws, so a server
         * that closes mid-response fails the test.
         */
        String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("closed");
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }

        /**
         * Reports a close as end of stream or as a reset. If a byte arrives instead, it is
         * consumed and false is returned. A read timeout is not a SocketException, so it
         * propagates and fails the caller.
         */
        boolean closedByServer() throws IOException {
            try {
                return in.read() < 0;
            } catch (java.net.SocketException e) {
                return true;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Binds port 0 so the OS picks a free port, then releases it. The server binds that port
     * later.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Builds and runs a server on a free port; the caller closes it. */
    static HttpServer start(HttpServer.Builder builder, Function<HttpRequest, HttpResponse> handler) throws Exception {
        HttpServer server = builder.host("127.0.0.1").port(freePort()).workers(2).handler(handler).build();
        // run blocks, so it gets its own daemon thread, which does not keep the JVM alive after
        // the tests.
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
        // Polls every 5 ms with no upper bound, so requests are only sent once the server reports
        // that it is running.
        while (!server.isRunning()) {
            Thread.sleep(5);
        }
        return server;
    }

    /**
     * Joins the method, path, query, x-test header and body with single spaces. A missing query or
     * header prints as "null", and an empty body leaves a trailing space, e.g. "GET /q a=1&b=2 on
     * ".
     */
    static String echo(HttpRequest r) {
        try {
            String body = r.getBody() == null ? "" : new String(r.getBody().readAllBytes(), StandardCharsets.UTF_8);
            return r.getMethod() + " " + r.getPath() + " " + r.getQueryString() + " " + r.getHeader("x-test") + " " + body;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void demoProgramServesItsPathsOnOneConnection() throws Exception {
        int port = freePort();
        // Runs the demo program with the port and "2" as its arguments. It has no running flag, so
        // the loop below connects by retrying.
        Thread t = new Thread(() -> HttpServerNio.main(new String[] {String.valueOf(port), "2"}));
        t.setDaemon(true);
        t.start();
        Client c = null;
        // Retries the connection every 10 ms. Once more than 200 attempts have failed, the last
        // error is rethrown.
        for (int i = 0; c == null; i++) {
            try {
                c = new Client(port);
            } catch (IOException e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
        try (Client client = c) {
            // All four requests share one connection, so each response must be framed exactly for
            // the next read to start at a status line.
            assertEquals("Hello from Zeph NIO!", client.get("/hello").text());
            assertEquals(200, client.get("/").status());
            Response json = client.get("/json");
            assertEquals("{\"message\": \"Hello!\"}", json.text());
            assertTrue(json.headers().get("Content-Type").startsWith("application/json"));
            Response missing = client.get("/nope");
            assertEquals(404, missing.status());
            assertEquals("Not Found", missing.text());
        }
    }

    @Test
    void libraryResponsesCountUtf8Bytes() throws Exception {
        // Each path exercises one response factory. Any other path throws, which checks that a
        // handler exception becomes a 500.
        try (HttpServer server = start(HttpServer.builder(), r -> switch (r.getPath()) {
            case "/utf8" -> HttpResponse.ok("héllo wörld");
            case "/bytes" -> new HttpResponse().setStatus(201).setHeader("X-Custom", "yes").setBody(new byte[] {1, 2, 3});
            case "/html" -> HttpResponse.html("<p>hi</p>");
            case "/bad" -> HttpResponse.badRequest();
            default -> throw new IllegalStateException("boom");
        }); Client c = new Client(server.getPort())) {
            Response utf8 = c.get("/utf8");
            assertEquals("héllo wörld", utf8.text());
            // The text has 11 characters, but é and ö take two bytes each in UTF-8, so the length
            // is 13.
            assertEquals("13", utf8.headers().get("Content-Length"));
            // The head alone counts the body that is sent after it
            assertEquals("HTTP/1.1 200 OK\r\nServer: Zeph/0.1\r\nContent-Length: 13\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n",
                    new String(HttpResponse.ok("héllo wörld").encodeHeaders(), StandardCharsets.US_ASCII));
            Response bytes = c.get("/bytes");
            assertEquals(201, bytes.status());
            assertEquals("yes", bytes.headers().get("X-Custom"));
            assertEquals(3, bytes.body().length);
            assertEquals("text/html; charset=utf-8", c.get("/html").headers().get("Content-Type"));
            assertEquals(400, c.get("/bad").status());
            // "/throws" falls through to the default branch, whose IllegalStateException must come
            // back as status 500.
            assertEquals(500, c.get("/throws").status());
        }
    }

    @Test
    void requestsCarryQueryHeadersAndBodiesAndCloseWhenAsked() throws Exception {
        try (HttpServer server = start(HttpServer.builder(), r -> HttpResponse.ok(echo(r)))) {
            try (Client c = new Client(server.getPort())) {
                // The part after ? arrives as the query string, and the path keeps only "/q".
                assertEquals("GET /q a=1&b=2 on ", c.send("GET /q?a=1&b=2 HTTP/1.1\r\nX-Test: on\r\n\r\n").read().text());
                // A repeated header keeps all its values
                assertEquals("GET /r null on, off ", c.send("GET /r HTTP/1.1\r\nX-Test: on\r\nX-Test: off\r\n\r\n").read().text());
                // The body is framed by Content-Length 5. No query and no x-test header both print
                // as "null".
                assertEquals("POST /p null null hello", c.send("POST /p HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello").read().text());
                // The chunks of 7 and 5 bytes join into "chunked body", and the zero-size chunk
                // ends the request.
                assertEquals("PUT /c null null chunked body",
                        c.send("PUT /c HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nchunked\r\n5\r\n body\r\n0\r\n\r\n").read().text());
                // The Connection: close request is echoed in the response, and the server then
                // closes the socket.
                Response last = c.send("GET /bye HTTP/1.1\r\nConnection: close\r\n\r\n").read();
                assertEquals("close", last.headers().get("Connection"));
                assertTrue(c.closedByServer());
            }
            try (Client c = new Client(server.getPort())) {
                // An HTTP/1.0 request without keep-alive is answered, and then the connection is
                // closed.
                assertEquals(200, c.send("GET /old HTTP/1.0\r\n\r\n").read().status());
                assertTrue(c.closedByServer());
            }
        }
    }

    @Test
    void badInputGets400() throws Exception {
        // maxBodySize(10) lets the last case below go one byte over the limit.
        try (HttpServer server = start(HttpServer.builder().maxBodySize(10), r -> HttpResponse.ok(echo(r)))) {
            try (Client c = new Client(server.getPort())) {
                // A request line with no method, path or version gets 400, and the connection is
                // dropped.
                assertEquals(400, c.send("garbage\r\n\r\n").read().status());
                assertTrue(c.closedByServer());
            }
            try (Client c = new Client(server.getPort())) {
                // These bytes are shaped like the start of a TLS handshake record, as a client
                // speaking HTTPS to a plain port would send.
                Response tls = c.send(new byte[] {0x16, 0x03, 0x01, 0x00, 0x05, 1, 0, 0, 1, 0}).read();
                assertEquals(400, tls.status());
                assertTrue(tls.text().contains("does not support HTTPS"));
            }
            try (Client c = new Client(server.getPort())) {
                // The 11-byte body is one byte over the limit of 10, so it is refused with 400.
                assertEquals(400, c.send("POST / HTTP/1.1\r\nContent-Length: 11\r\n\r\nhello world").read().status());
            }
        }
    }

    @Test
    void streamedResponsesKeepTheConnection() throws Exception {
        // Fills 600,000 bytes with i * 31 truncated to a byte, so a dropped or shifted byte fails
        // the array compare.
        byte[] big = new byte[600_000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31);
        }
        // The temp file backs the "/file" case and is deleted when the JVM exits.
        File file = File.createTempFile("zeph", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), big);
        // With and without streaming mode, and with a handler pool that dispatches nothing
        for (HttpServer.Builder builder : new HttpServer.Builder[] {HttpServer.builder().streamingMode(true),
                HttpServer.builder(), HttpServer.builder().handlerThreads(2).dispatchAll(false)}) {
            // Four ways to supply the same body: a stream of unknown length, a stream with a
            // length, a file, and a writer callback.
            try (HttpServer server = start(builder, r -> switch (r.getPath()) {
                case "/stream" -> new HttpResponse().setBody(new ByteArrayInputStream(big));
                case "/sized" -> new HttpResponse().setBody(new ByteArrayInputStream(big), big.length);
                case "/file" -> new HttpResponse().setBody(file);
                case "/writer" -> new HttpResponse().setBodyWriter(out -> {
                    try {
                        out.write(big);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                default -> HttpResponse.ok("after");
            }); Client c = new Client(server.getPort())) {
                for (String path : new String[] {"/stream", "/sized", "/file", "/writer"}) {
                    Response r = c.get(path);
                    // Bodies whose length is not given up front, the bare stream and the writer,
                    // are expected to be chunked. The sized stream and the file are not.
                    boolean chunked = path.equals("/stream") || path.equals("/writer");
                    assertEquals(chunked, r.headers().containsKey("Transfer-Encoding"), path);
                    assertTrue(java.util.Arrays.equals(big, r.body()), path);
                    // A follow-up request on the same connection proves that the whole body was
                    // sent and the connection stayed usable.
                    assertEquals("after", c.get("/next").text(), path);
                }
            }
        }
    }

    @Test
    void streamedRequestBodyIsReadWhileItArrives() throws Exception {
        // Released by the handler, so the test knows the handler is running before the rest of the
        // body is sent.
        CountDownLatch handlerStarted = new CountDownLatch(1);
        try (HttpServer server = start(HttpServer.builder().streamingMode(true), r -> {
            handlerStarted.countDown();
            try {
                long n = 0;
                long sum = 0;
                InputStream in = r.getBody();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    n++;
                    sum += b;
                }
                return HttpResponse.ok(n + " " + sum);
            } catch (IOException e) {
                return HttpResponse.serverError();
            }
        }); Client c = new Client(server.getPort())) {
            // 3,000,000 bytes of value 7 are sent as two halves of 1,500,000 each.
            int size = 3_000_000;
            byte[] chunk = new byte[size / 2];
            java.util.Arrays.fill(chunk, (byte) 7);
            // Sends the head and the first half only. The second half is held back until the
            // handler has started, so the handler must read while the body is still arriving.
            c.send("POST /up HTTP/1.1\r\nContent-Length: " + size + "\r\n\r\n").send(chunk);
            assertTrue(handlerStarted.await(5, TimeUnit.SECONDS));
            // Expects "3000000 21000000", since 7 × 3,000,000 = 21,000,000.
            assertEquals(size + " " + 7L * size, c.send(chunk).read().text());
            // The handler was still reading when the body ended; the connection reads on after it
            assertEquals("1 120", c.send("POST /next HTTP/1.1\r\nContent-Length: 1\r\n\r\nx").read().text());
        }
    }

    @Test
    void pipelinedRequestsAreAnsweredInOrder() throws Exception {
        // Inline, dispatched to the pool, and in streaming mode, where a body over the 64 KiB
        // fast path that is already complete is not waited for
        String body = "x".repeat(70_000);
        for (HttpServer.Builder builder : new HttpServer.Builder[] {HttpServer.builder(),
                HttpServer.builder().handlerThreads(2), HttpServer.builder().streamingMode(true).dispatchAll(false)}) {
            try (HttpServer server = start(builder, r -> {
                if (r.getPath().equals("/a")) {
                    // Keeps "/a" in its handler for 200 ms, so the later requests are already
                    // buffered when it returns.
                    java.util.concurrent.locks.LockSupport.parkNanos(200_000_000);
                }
                // Answering with a stream body also checks ordering for chunked responses.
                return new HttpResponse().setBody(new ByteArrayInputStream(echo(r).getBytes()));
            }); Client c = new Client(server.getPort())) {
                // The rest arrives while the slow first handler runs, and in one write
                c.send("GET /a HTTP/1.1\r\n\r\n");
                // The 50 ms pause lets "/a" reach its handler before the other bytes arrive.
                Thread.sleep(50);
                // The 70,000-byte POST and the closing GET arrive in one write, so the server has
                // to split them itself.
                c.send("POST /b HTTP/1.1\r\nContent-Length: 70000\r\n\r\n" + body + "GET /c HTTP/1.1\r\nConnection: close\r\n\r\n");
                // Responses must come back in request order even though "/a" finished last.
                assertEquals("GET /a null null ", c.read().text());
                assertEquals("POST /b null null " + body, c.read().text());
                assertEquals("GET /c null null ", c.read().text());
                assertTrue(c.closedByServer());
            }
        }
    }

    @Test
    void dispatchRunsHandlersOnThePool() throws Exception {
        // The same split by path is checked with streaming off and on.
        for (boolean streaming : new boolean[] {false, true}) {
            try (HttpServer server = start(HttpServer.builder().streamingMode(streaming).handlerThreads(2).dispatchAll(false)
                    .dispatchPredicate(r -> r.getPath().startsWith("/pool")),
                    r -> HttpResponse.ok(Thread.currentThread().getName())); Client c = new Client(server.getPort())) {
                // The test expects pool threads to be named exactly "zeph-nio-handler" and inline
                // work to run on a thread whose name starts with "zeph-nio-worker".
                assertEquals("zeph-nio-handler", c.get("/pool/a").text());
                assertTrue(c.get("/inline").text().startsWith("zeph-nio-worker"));
                assertEquals("zeph-nio-handler", c.get("/pool/b").text());
            }
        }
    }

    @Test
    void idleConnectionIsClosed() throws Exception {
        // The client sends nothing, so only the 300 idle timeout can close the connection.
        try (HttpServer server = start(HttpServer.builder().idleTimeout(300), r -> HttpResponse.ok());
             Client c = new Client(server.getPort())) {
            long begin = System.nanoTime();
            // Blocks until the server closes the socket, bounded by the client's 5 second read
            // timeout.
            assertTrue(c.closedByServer());
            long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
            // The 250 to 3000 ms window allows for timer slack around the 300 setting.
            assertTrue(ms >= 250 && ms < 3000, "closed after " + ms + " ms");
        }
    }

    @Test
    void connectionsClosedByDispatchedHandlersAreNotCounted() throws Exception {
        // idleTimeout(0) is set and handlerThreads(2) sends handlers to the pool, so each close
        // below comes after a response from a pool thread, not from an idle timeout.
        try (HttpServer server = start(HttpServer.builder().handlerThreads(2).idleTimeout(0), r -> HttpResponse.ok())) {
            try (Client c = new Client(server.getPort())) {
                assertEquals(200, c.send("GET / HTTP/1.1\r\nConnection: close\r\n\r\n").read().status());
                assertTrue(c.closedByServer());
            }
            try (Client c = new Client(server.getPort())) {
                assertEquals(200, c.send("GET / HTTP/1.0\r\n\r\n").read().status());
                assertTrue(c.closedByServer());
            }
            // Shutdown only succeeds if both closed connections were taken off the count.
            assertTrue(server.gracefulShutdown(1000));
            assertEquals(0, server.getActiveConnectionCount());
        }
    }

    @Test
    void gracefulShutdownWaitsForConnections() throws Exception {
        // This server is not in try-with-resources because it is closed explicitly after the
        // check.
        HttpServer busy = start(HttpServer.builder(), r -> HttpResponse.ok());
        try (Client c = new Client(busy.getPort())) {
            assertEquals(200, c.get("/").status());
            assertEquals(1, busy.getActiveConnectionCount());
            // The open keep-alive connection stops shutdown from finishing within 300, so it
            // returns false and leaves the server draining.
            assertFalse(busy.gracefulShutdown(300));
            assertTrue(busy.isDraining());
        }
        busy.close();
        HttpServer idle;
        try (HttpServer server = start(HttpServer.builder(), r -> HttpResponse.ok())) {
            idle = server;
            // With no connections open, shutdown finishes within the limit and returns true.
            assertTrue(server.gracefulShutdown(1000));
        }
        assertFalse(idle.isRunning());
        // A successful connect means the listener is still open, which fails the test. A refusal
        // lands in the catch.
        try (Socket s = new Socket("127.0.0.1", idle.getPort())) {
            throw new AssertionError("still accepting");
        } catch (IOException expected) {
            // refused
        }
    }
}
