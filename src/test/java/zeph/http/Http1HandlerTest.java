/*
 * Tests the HTTP/1.1 parser by feeding request text in pieces and checking the ParseResult of each
 * call, then reading the request the handler built. Bytes left after one request stay in the
 * parser and start the next one. Each test makes a new handler whose request handler always
 * throws, so handleRequest only ever takes its error path. The tests also cover body limits,
 * streaming mode, keep-alive and h2c upgrade detection.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import zeph.http.Http1Handler.ParseResult;

/**
 * Rules of the HTTP/1.1 request parser and the per-connection handler.
 */
class Http1HandlerTest {

    /**
     * The request handler always throws, which the last test relies on for its 500; tests that
     * don't check the body limit pass -1 as maxBody.
     */
    private static Http1Handler handler(boolean streaming, long maxBody) {
        return new Http1Handler(r -> {
            throw new IllegalStateException("boom");
        }, 8080, streaming, maxBody);
    }

    private static ParseResult feed(Http1Handler h, String s) {
        // ISO-8859-1 maps each char to exactly one byte, so the test strings reach the parser byte
        // for byte.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return h.parse(b, 0, b.length);
    }

    private static String body(HttpRequest r) throws Exception {
        return new String(r.getBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void requestLineHeadersAndLengthBodyAcrossReads() throws Exception {
        Http1Handler h = handler(false, -1);
        // The header name is mixed case here and looked up in upper case below, so header lookup
        // ignores case; the request stays NEED_MORE until the blank line and all 5 body bytes
        // ("hel" plus "lo") have arrived.
        assertEquals(ParseResult.NEED_MORE, feed(h, "POST /a/b?x=1&y=2 HTTP/1.1\r\nHost: h\r\nconTent-length: 5\r\n"));
        assertEquals(ParseResult.NEED_MORE, feed(h, "\r\nhel"));
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "lo"));
        HttpRequest r = h.getRequest();
        assertEquals(HttpRequest.Method.POST, r.getMethod());
        assertEquals("/a/b", r.getPath());
        assertEquals("x=1&y=2", r.getQueryString());
        assertEquals("5", r.getHeader("CONTENT-LENGTH"));
        assertEquals(5, r.getContentLength());
        assertEquals("hello", body(r));
        assertEquals(1, h.getRequestCount());
    }

    @Test
    void chunkedBodyWithExtensionsAndTrailers() throws Exception {
        Http1Handler h = handler(false, -1);
        // Chunk sizes are hex: 5 gives "hello" and A gives the 10 bytes ", chunked!"; the ";ext=1"
        // extension and the trailer after the 0 chunk are consumed without reaching the body.
        assertEquals(ParseResult.NEED_MORE, feed(h, "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5;ext=1\r\nhel"));
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "lo\r\nA\r\n, chunked!\r\n0\r\nX-Trailer: t\r\n\r\n"));
        assertTrue(h.getRequest().getContentLength() < 0);
        assertEquals("hello, chunked!", body(h.getRequest()));
    }

    @Test
    void nextRequestStartsAfterCompleteWithOrWithoutReset() throws Exception {
        Http1Handler h = handler(false, -1);
        // One read holds all of request 1 and the start of request 2; the parser reports the first
        // as complete and keeps the rest, so the lone "\r\n" below completes GET /2.
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "POST /1 HTTP/1.1\r\nContent-Length: 2\r\n\r\nokGET /2 HTTP/1.1\r\n"));
        assertEquals("ok", body(h.getRequest()));
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "\r\n"));
        assertEquals("/2", h.getRequest().getPath());
        assertNull(h.getRequest().getBody());
        h.reset();
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "GET /3 HTTP/1.1\r\n\r\n"));
        assertEquals("/3", h.getRequest().getPath());
    }

    @Test
    void malformedInputIsAnError() {
        // Cases in order: no request line, unknown version, unknown method, header without a
        // colon, negative length, non-hex chunk size, and chunk data "ab" followed by XY instead
        // of CRLF.
        for (String bad : new String[] {
                "garbage\r\n\r\n",
                "GET / HTTP/2.5\r\n\r\n",
                "BREW / HTTP/1.1\r\n\r\n",
                "GET / HTTP/1.1\r\nNo colon here\r\n\r\n",
                "POST / HTTP/1.1\r\nContent-Length: -3\r\n\r\n",
                "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n",
                "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nabXY"}) {
            Http1Handler h = handler(false, -1);
            assertEquals(ParseResult.ERROR, feed(h, bad), bad);
            assertTrue(h.getParser().getErrorMessage() != null, bad);
        }
    }

    @Test
    void bodyOverMaxBodySizeIsAnError() {
        // With a limit of 4, a declared length of 5 fails as soon as the headers end. A chunked
        // body fails once its total passes 4 (3 + 2 = 5), while exactly 4 bytes completes.
        assertEquals(ParseResult.ERROR, feed(handler(false, 4), "POST / HTTP/1.1\r\nContent-Length: 5\r\n\r\n"));
        Http1Handler chunked = handler(true, 4);
        assertEquals(ParseResult.HEADERS_COMPLETE, feed(chunked, "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"));
        assertEquals(ParseResult.NEED_MORE, feed(chunked, "3\r\nabc\r\n"));
        assertEquals(ParseResult.ERROR, feed(chunked, "2\r\nde\r\n"));
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(handler(false, 4), "POST / HTTP/1.1\r\nContent-Length: 4\r\n\r\nabcd"));
    }

    @Test
    void keepAliveRules() {
        // HTTP/1.1 keeps the connection open unless told to close, and HTTP/1.0 closes it unless
        // Keep-Alive is asked for.
        String[][] cases = {
                {"GET / HTTP/1.1\r\n\r\n", "true"},
                {"GET / HTTP/1.1\r\nConnection: close\r\n\r\n", "false"},
                {"GET / HTTP/1.0\r\n\r\n", "false"},
                {"GET / HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n", "true"}};
        for (String[] c : cases) {
            Http1Handler h = handler(false, -1);
            feed(h, c[0]);
            h.reset();
            // Still answers for the last request after reset
            assertEquals(Boolean.parseBoolean(c[1]), h.isKeepAlive(), c[0]);
        }
    }

    @Test
    void streamingModeDeliversBodyAsItArrives() throws Exception {
        Http1Handler h = handler(true, -1);
        // In streaming mode the parser returns once the headers are done, with 2 of the 6 body
        // bytes ("ab") already readable from the body stream; an empty read below changes nothing.
        assertEquals(ParseResult.HEADERS_COMPLETE, feed(h, "POST / HTTP/1.1\r\nContent-Length: 6\r\n\r\nab"));
        assertEquals(ParseResult.NEED_MORE, h.parse(new byte[0], 0, 0));
        byte[] first = new byte[2];
        assertEquals(2, h.getRequest().getBody().read(first));
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "cdef"));
        assertEquals("cdef", body(h.getRequest()));
        // A request without a body is complete at once
        assertEquals(ParseResult.REQUEST_COMPLETE, feed(h, "GET / HTTP/1.1\r\n\r\n"));
    }

    @Test
    void handlerErrorBecomes500AndUpgradeIsDetected() {
        Http1Handler h = handler(false, -1);
        // Detection needs Connection listing Upgrade and HTTP2-Settings, plus Upgrade: h2c and an
        // HTTP2-Settings header; the request at the end carries only Upgrade: h2c and is rejected.
        feed(h, "GET / HTTP/1.1\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\nHTTP2-Settings: AAMAAABkAAQCAAAAAAIAAAAA\r\n\r\n");
        assertTrue(h.isH2cUpgradeRequest(h.getRequest()));
        // The throwing handler becomes a 500, and the connection is still kept alive.
        HttpResponse response = h.handleRequest(h.getRequest());
        assertEquals(500, response.getStatus());
        assertEquals("keep-alive", response.getHeader("Connection"));
        feed(h, "GET / HTTP/1.1\r\nUpgrade: h2c\r\n\r\n");
        assertFalse(h.isH2cUpgradeRequest(h.getRequest()));
    }
}
