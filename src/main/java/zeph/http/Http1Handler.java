package zeph.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import zeph.logging.Logger;

/**
 * HTTP/1.1 side of one connection: parses requests incrementally and runs the handler.
 */
public class Http1Handler {

    private static final Logger log = new Logger(Http1Handler.class);

    /**
     * What a call to parse found.
     */
    public enum ParseResult {
        /** More bytes are needed. */
        NEED_MORE,
        /** Streaming mode: the headers are in and a body follows. */
        HEADERS_COMPLETE,
        /** A whole request is in (or, in streaming mode, the body being streamed has ended). */
        REQUEST_COMPLETE,
        /** The input is malformed or over the body-size limit. */
        ERROR
    }

    private final Function<HttpRequest, HttpResponse> handler;
    private final Parser parser;
    // Kept across reset, since the worker asks for the last request after it has reset
    private boolean keepAlive = true;
    private int requestCount;

    /**
     * Creates the handler for one connection.
     *
     * @param handler the application handler
     * @param port the server port, set on each request
     * @param streamingMode whether request bodies are streamed to the handler as they arrive
     * @param maxBodySize the largest body accepted, or 0 or less for no limit
     */
    public Http1Handler(Function<HttpRequest, HttpResponse> handler, int port, boolean streamingMode, long maxBodySize) {
        this.handler = handler;
        this.parser = new Parser(port, streamingMode, maxBodySize);
    }

    /**
     * Feeds received bytes to the parser. The bytes are copied, so the caller may reuse its array.
     */
    public ParseResult parse(byte[] data, int offset, int length) {
        return parser.parse(data, offset, length);
    }

    /**
     * Returns the request of the last HEADERS_COMPLETE or REQUEST_COMPLETE.
     */
    public HttpRequest getRequest() {
        return parser.request;
    }

    /**
     * Runs the handler; an exception becomes a 500. Sets the Connection header.
     */
    public HttpResponse handleRequest(HttpRequest request) {
        HttpResponse response;
        try {
            response = handler.apply(request);
        } catch (Exception e) {
            log.error("Handler error: " + e.getMessage(), e);
            response = HttpResponse.serverError();
        }
        response.setHeader("Connection", keepAlive ? "keep-alive" : "close");
        return response;
    }

    /**
     * Whether the connection stays open after the last request: HTTP/1.1 unless
     * "Connection: close", HTTP/1.0 only with "Connection: keep-alive".
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Whether the request asks to switch to HTTP/2 over cleartext.
     */
    public boolean isH2cUpgradeRequest(HttpRequest request) {
        return hasToken(request.getHeader("Upgrade"), "h2c") && request.getHeader("HTTP2-Settings") != null;
    }

    /**
     * Forgets the finished request. Bytes already buffered for the next request are kept.
     */
    public void reset() {
        parser.request = null;
    }

    /**
     * Returns how many request heads have been parsed on this connection.
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * Returns the parser, e.g. for its error message after ERROR.
     */
    public Parser getParser() {
        return parser;
    }

    /**
     * Ends a request body still being streamed, so a handler reading it is not left waiting.
     */
    public void close() {
        if (parser.bodyStream != null) {
            parser.bodyStream.finish();
        }
    }

    private static boolean hasToken(String headerValue, String token) {
        if (headerValue == null) {
            return false;
        }
        for (String part : headerValue.split(",")) {
            if (part.trim().equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Incremental request parser: request line, headers, and Content-Length or chunked bodies.
     */
    public class Parser {
        /**
         * HEAD waits for a complete head ending in CRLF CRLF. The other states walk a fixed-length
         * body, or a chunked body made of size lines, data, CRLFs and trailers.
         */
        private static final int HEAD = 0;
        private static final int FIXED_BODY = 1;
        private static final int CHUNK_SIZE = 2;
        private static final int CHUNK_DATA = 3;
        private static final int CHUNK_END = 4;
        private static final int TRAILERS = 5;

        private final int port;
        private final boolean streamingMode;
        private final long maxBodySize;

        // Received bytes not yet consumed lie in buffer[start..end)
        private byte[] buffer = new byte[8192];
        private int start;
        private int end;

        private int state = HEAD;
        /**
         * Bytes still expected in the current fixed-length body or chunk.
         */
        private long remaining;
        /**
         * Running total of chunk sizes, checked against maxBodySize.
         */
        private long bodySize;
        private HttpRequest request;
        private ByteArrayOutputStream bufferedBody;
        private HttpRequest.BodyStream bodyStream;
        private String errorMessage;

        Parser(int port, boolean streamingMode, long maxBodySize) {
            this.port = port;
            this.streamingMode = streamingMode;
            this.maxBodySize = maxBodySize;
        }

        /**
         * Returns what was wrong with the input after an ERROR.
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        ParseResult parse(byte[] data, int offset, int length) {
            // After an error the parser stays failed, and later input is ignored.
            if (errorMessage != null) {
                return ParseResult.ERROR;
            }
            append(data, offset, length);
            while (true) {
                // Each case either returns or sets state, and the loop dispatches again. One call
                // can therefore run from the head through a whole body.
                switch (state) {
                    case HEAD -> {
                        int headEnd = indexOf(CRLF_CRLF);
                        if (headEnd < 0) {
                            return ParseResult.NEED_MORE;
                        }
                        String head = new String(buffer, start, headEnd - start, StandardCharsets.ISO_8859_1);
                        // Skips the head and its blank line. Any bytes after them stay buffered
                        // for the body or the next request.
                        start = headEnd + 4;
                        if (!parseHead(head)) {
                            return ParseResult.ERROR;
                        }
                        // parseHead leaves the state at HEAD when there is no body, so the request
                        // is complete at once.
                        if (state == HEAD) {
                            return ParseResult.REQUEST_COMPLETE;
                        }
                        // Body bytes already buffered are not delivered here. The next parse call
                        // hands them to bodyStream, even when that call brings no new bytes.
                        if (streamingMode) {
                            bodyStream = new HttpRequest.BodyStream();
                            request.setBodyStream(bodyStream);
                            return ParseResult.HEADERS_COMPLETE;
                        }
                        bufferedBody = new ByteArrayOutputStream();
                    }
                    case FIXED_BODY, CHUNK_DATA -> {
                        // The cast is exact because the result is at most the int count of
                        // buffered bytes.
                        int n = (int) Math.min(remaining, end - start);
                        if (n > 0) {
                            if (bodyStream != null) {
                                bodyStream.append(buffer, start, n);
                            } else {
                                bufferedBody.write(buffer, start, n);
                            }
                            start += n;
                            remaining -= n;
                        }
                        if (remaining > 0) {
                            return ParseResult.NEED_MORE;
                        }
                        if (state == FIXED_BODY) {
                            return finishBody();
                        }
                        // A chunk's data must be followed by CRLF before the next size line.
                        state = CHUNK_END;
                    }
                    case CHUNK_END -> {
                        if (end - start < 2) {
                            return ParseResult.NEED_MORE;
                        }
                        if (buffer[start] != '\r' || buffer[start + 1] != '\n') {
                            return error("Missing CRLF after chunk");
                        }
                        start += 2;
                        state = CHUNK_SIZE;
                    }
                    case CHUNK_SIZE -> {
                        String line = readLine();
                        if (line == null) {
                            return ParseResult.NEED_MORE;
                        }
                        int semicolon = line.indexOf(';');
                        // Chunk extensions after ';' are dropped; for example, "1a;x=y" gives 26.
                        String hex = (semicolon >= 0 ? line.substring(0, semicolon) : line).trim();
                        try {
                            remaining = Long.parseLong(hex, 16);
                        } catch (NumberFormatException e) {
                            return error("Bad chunk size: " + line);
                        }
                        // parseLong accepts a leading '-', so "-5" parses and must be rejected
                        // here.
                        if (remaining < 0) {
                            return error("Bad chunk size: " + line);
                        }
                        // The limit applies to the total. With a limit of 100, chunks of 60 and
                        // then 50 fail on the second.
                        bodySize += remaining;
                        if (maxBodySize > 0 && bodySize > maxBodySize) {
                            return error("Request body too large");
                        }
                        // A chunk of size 0 is the last one, and trailer lines follow it.
                        state = remaining == 0 ? TRAILERS : CHUNK_DATA;
                    }
                    case TRAILERS -> {
                        // Trailer fields are read and dropped; an empty line ends the body
                        String line = readLine();
                        if (line == null) {
                            return ParseResult.NEED_MORE;
                        }
                        // Any non-empty line is a trailer field; the loop then reads the next
                        // line.
                        if (line.isEmpty()) {
                            return finishBody();
                        }
                    }
                    default -> throw new IllegalStateException("state " + state);
                }
            }
        }

        private boolean parseHead(String head) {
            // Each line of the head is split at CRLF; the head never contains its final CRLF CRLF.
            String[] lines = head.split("\r\n");
            // There must be exactly one space between each part, so a double space makes the
            // request line malformed.
            String[] parts = lines[0].split(" ");
            if (parts.length != 3 || parts[1].isEmpty()) {
                error("Malformed request line: " + lines[0]);
                return false;
            }
            String version = parts[2];
            if (!version.equals("HTTP/1.1") && !version.equals("HTTP/1.0")) {
                error("Unsupported version: " + version);
                return false;
            }
            request = new HttpRequest();
            try {
                request.setMethod(parts[0]);
            } catch (IllegalArgumentException e) {
                error("Unknown method: " + parts[0]);
                return false;
            }
            String target = parts[1];
            int query = target.indexOf('?');
            request.setPath(query >= 0 ? target.substring(0, query) : target);
            if (query >= 0) {
                request.setQueryString(target.substring(query + 1));
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Rejects a line with no colon, an empty name, or a space in the name.
                if (colon <= 0 || lines[i].substring(0, colon).contains(" ")) {
                    error("Malformed header: " + lines[i]);
                    return false;
                }
                request.addHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
            request.setProtocol(version);
            request.setServerPort(port);
            request.setServerName(request.getHeader("Host"));
            // Counts a request only once its request line and headers have passed.
            requestCount++;

            String connection = request.getHeader("Connection");
            // Recomputed for every request, so each request on a connection decides keep-alive for
            // itself.
            keepAlive = version.equals("HTTP/1.1") ? !hasToken(connection, "close") : hasToken(connection, "keep-alive");

            // Chunked is checked before Content-Length, so when both are sent the chunked encoding
            // wins.
            bodySize = 0;
            if (hasToken(request.getHeader("Transfer-Encoding"), "chunked")) {
                // A chunked body has no length up front
                request.setContentLength(-1);
                state = CHUNK_SIZE;
                return true;
            }
            String contentLength = request.getHeader("Content-Length");
            if (contentLength != null) {
                try {
                    remaining = Long.parseLong(contentLength);
                } catch (NumberFormatException e) {
                    // Unparsable values share the negative-value error below.
                    remaining = -1;
                }
                if (remaining < 0) {
                    error("Bad Content-Length: " + contentLength);
                    return false;
                }
                if (maxBodySize > 0 && remaining > maxBodySize) {
                    error("Request body too large");
                    return false;
                }
                request.setContentLength(remaining);
                // Content-Length 0, like a missing header, leaves the state at HEAD: there is no
                // body.
                state = remaining > 0 ? FIXED_BODY : HEAD;
            }
            return true;
        }

        private ParseResult finishBody() {
            // Back to HEAD, so bytes left over after this body start the next request on a later
            // parse call.
            state = HEAD;
            if (bodyStream != null) {
                bodyStream.finish();
                bodyStream = null;
            } else {
                request.setBody(new ByteArrayInputStream(bufferedBody.toByteArray()));
                bufferedBody = null;
            }
            return ParseResult.REQUEST_COMPLETE;
        }

        private ParseResult error(String message) {
            errorMessage = message;
            // Ends the stream so that a handler blocked in read sees end of input.
            if (bodyStream != null) {
                bodyStream.finish();
            }
            return ParseResult.ERROR;
        }

        /**
         * Returns the next CRLF-terminated line without its CRLF, or null when it is not all in.
         */
        private String readLine() {
            int lineEnd = indexOf(CRLF);
            if (lineEnd < 0) {
                return null;
            }
            String line = new String(buffer, start, lineEnd - start, StandardCharsets.ISO_8859_1);
            start = lineEnd + 2;
            return line;
        }

        private int indexOf(byte[] pattern) {
            outer:
            for (int i = start; i <= end - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (buffer[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private void append(byte[] data, int offset, int length) {
            if (end + length > buffer.length) {
                // Drop consumed bytes first, then grow if that is not enough
                int unread = end - start;
                // Unread bytes move to the front of the array. A new array is used only when
                // unread plus incoming bytes still do not fit. For example, an 8192-byte buffer
                // with 100 unread bytes and 9000 incoming grows to 16384.
                byte[] target = unread + length > buffer.length ? new byte[Math.max(buffer.length * 2, unread + length)] : buffer;
                System.arraycopy(buffer, start, target, 0, unread);
                buffer = target;
                start = 0;
                end = unread;
            }
            System.arraycopy(data, offset, buffer, end, length);
            end += length;
        }
    }

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CRLF_CRLF = {'\r', '\n', '\r', '\n'};
}
