package zeph.http2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import zeph.http.HttpRequest;
import zeph.http.HttpResponse;
import zeph.http.ProtocolHandler;
import zeph.logging.Logger;

/**
 * Handles HTTP/2 server-side connection using Http2Connection for frame-level protocol handling.
 *
 * <p>Supports both buffered and streaming modes, and uses the connection's send window
 * for flow control of streaming responses.</p>
 */
public class Http2ServerHandler implements Http2Connection.StreamHandler, zeph.http.ProtocolHandler {

    private static final Logger log = new Logger(Http2ServerHandler.class);

    private final Http2Connection connection;
    private final Function<HttpRequest, HttpResponse> handler;
    private final int serverPort;
    private final boolean secure;
    private final boolean streamingMode;
    private final boolean dispatchAll;

    // Handler executor for streaming mode and dispatchAll
    private final ExecutorService handlerExecutor;

    // Accumulation buffer for incomplete frames
    private ByteBuffer accumulationBuffer;

    // Reusable combine buffer for merging accumulation + new data
    private ByteBuffer combineBuffer;

    // Streaming mode: futures for handlers still processing
    private final Map<Integer, Future<HttpResponse>> streamingHandlers = new ConcurrentHashMap<>();

    // Pending responses to write (completed responses)
    private record PendingResponse(int streamId, List<String[]> headers, byte[] body) {}
    private final ConcurrentLinkedQueue<PendingResponse> pendingResponses = new ConcurrentLinkedQueue<>();

    // Callback to wake selector when handler completes
    private Runnable handlerCompletionCallback;

    // Reusable output stream to avoid allocation churn
    private final ByteArrayOutputStream reusableOutput = new ByteArrayOutputStream(65536);

    // Reusable header buffer for writeResponseHeaders
    private ByteBuffer reusableHeaderBuf = ByteBuffer.allocate(16384);

    /**
     * State of a response whose body is sent chunk by chunk from an InputStream.
     * Uses two buffers so the next chunk is read ahead to know whether the current one is the last.
     */
    private static class StreamingResponse {
        final int streamId;
        final InputStream stream;
        byte[] buffer;
        byte[] nextBuffer;
        int currentRead = 0;
        boolean headersSent = false;
        List<String[]> headers;
        byte[] pendingData = null;
        boolean isLast = false;
        boolean waitingForWindow = false;
        boolean closed = false;

        StreamingResponse(int streamId, List<String[]> headers, InputStream stream, int bufferSize) {
            this.streamId = streamId;
            this.headers = headers;
            this.stream = stream;
            this.buffer = new byte[bufferSize];
            this.nextBuffer = new byte[bufferSize];
        }

        void close() {
            if (!closed) {
                closed = true;
                try {
                    stream.close();
                } catch (Exception e) {
                    // Ignore close failures
                }
            }
        }
    }

    /**
     * Creates a handler with streaming mode enabled.
     */
    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int serverPort, boolean secure) {
        this(handler, serverPort, secure, true, false);
    }

    /**
     * Constructor with streaming mode option.
     *
     * @param handler the HTTP request handler
     * @param serverPort the server port
     * @param secure whether TLS is used
     * @param streamingMode whether to run handlers asynchronously
     */
    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int serverPort,
                               boolean secure, boolean streamingMode) {
        this(handler, serverPort, secure, streamingMode, false);
    }

    /**
     * Constructor with streaming mode and dispatchAll options.
     *
     * @param handler the HTTP request handler
     * @param serverPort the server port
     * @param secure whether TLS is used
     * @param streamingMode whether to run handlers asynchronously
     * @param dispatchAll whether to dispatch all handlers to thread pool
     */
    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int serverPort,
                               boolean secure, boolean streamingMode, boolean dispatchAll) {
        Http2Settings settings = new Http2Settings();
        settings.setInitialWindowSize(16 * 1024 * 1024); // 16MB window
        settings.setMaxConcurrentStreams(128); // Allow up to 128 concurrent streams

        this.connection = new Http2Connection(settings);
        this.connection.setStreamHandler(this);
        this.handler = handler;
        this.serverPort = serverPort;
        this.secure = secure;
        this.streamingMode = streamingMode;
        this.dispatchAll = dispatchAll;

        // Create handler executor for streaming mode and dispatchAll
        if (streamingMode || dispatchAll) {
            this.handlerExecutor = Executors.newFixedThreadPool(
                Math.max(4, Runtime.getRuntime().availableProcessors()),
                r -> {
                    Thread t = new Thread(r, "zeph-h2-handler");
                    t.setDaemon(true);
                    return t;
                }
            );
        } else {
            this.handlerExecutor = null;
        }
    }

    /**
     * Gets the underlying connection.
     */
    public Http2Connection getConnection() {
        return connection;
    }

    /**
     * Sets a callback to invoke when async handler processing completes.
     * This allows the event loop to wake up and write the response.
     */
    public void setHandlerCompletionCallback(Runnable callback) {
        this.handlerCompletionCallback = callback;
    }

    // Upgrade request handling
    private boolean upgradeRequestHasBody = false;
    private boolean upgradeBodyAlreadyHandled = false;

    /**
     * Marks that the upgrade request body has already been handled.
     * This prevents processing the upgrade stream a second time.
     */
    public void setUpgradeBodyAlreadyHandled() {
        this.upgradeBodyAlreadyHandled = true;
    }

    /**
     * Creates stream 1 from an HTTP/1.1 Upgrade request.
     *
     * @param http1Request the HTTP/1.1 request to convert
     */
    public void setupUpgradeStream(HttpRequest http1Request) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[]{":method", http1Request.getMethod().name()});
        headers.add(new String[]{":path", http1Request.getPath() +
            (http1Request.getQueryString() != null ? "?" + http1Request.getQueryString() : "")});
        headers.add(new String[]{":scheme", secure ? "https" : "http"});

        String host = http1Request.getHeader("host");
        if (host != null) {
            headers.add(new String[]{":authority", host});
        }

        // Track if Upgrade request has a body
        String contentLength = http1Request.getHeader("content-length");
        // Any Content-Length other than the literal "0" counts as a body, including values such as
        // "00".
        upgradeRequestHasBody = (contentLength != null && !contentLength.equals("0"));

        // Copy other headers (except connection/upgrade-specific)
        for (Map.Entry<String, String> entry : http1Request.getHeaders().entrySet()) {
            String name = entry.getKey().toLowerCase();
            if (name.equals("connection") || name.equals("upgrade") ||
                name.equals("http2-settings") || name.equals("host") ||
                name.equals("keep-alive") || name.equals("transfer-encoding")) {
                continue;
            }
            headers.add(new String[]{name, entry.getValue()});
        }

        // Hop-by-hop headers were dropped above because HTTP/2 does not allow connection-specific
        // header fields.
        connection.createUpgradeStream(headers, upgradeRequestHasBody);
    }

    /**
     * Called after server preface exchange completes (after client ACKs our SETTINGS).
     * Processes the upgrade stream if present.
     */
    private void processUpgradeStream() {
        Http2Stream upgradeStream = connection.getUpgradeStream();
        if (upgradeStream == null) return;

        // Skip if body was already handled elsewhere
        if (upgradeBodyAlreadyHandled) return;

        // A body still on its way can only be served when the handler runs on the executor and
        // reads it as a stream; in buffered mode the connection calls onRequest itself once the
        // body ends.
        if (upgradeRequestHasBody) {
            if (streamingMode && handlerExecutor != null) {
                // Streaming mode - call onHeadersComplete for async handling
                onHeadersComplete(upgradeStream);
            }
        } else if (upgradeStream.isRequestComplete()) {
            // No body - can process immediately
            onRequest(upgradeStream);
        }
    }

    /**
     * Processes incoming h2 frame data.
     */
    public byte[] processData(byte[] data) throws Http2FrameReader.Http2Exception {
        // When bytes are left over from the previous call, they are copied ahead of the new data
        // into one buffer so a frame split across reads parses as a whole. Example: 5 saved bytes
        // plus 100 new gives a 105-byte view; the combine buffer only grows, never shrinks.
        ByteBuffer input;
        if (accumulationBuffer != null && accumulationBuffer.hasRemaining()) {
            int remaining = accumulationBuffer.remaining();
            int needed = remaining + data.length;
            // Use reusable combine buffer to avoid allocation
            if (combineBuffer == null || combineBuffer.capacity() < needed) {
                combineBuffer = ByteBuffer.allocate(needed);
            }
            combineBuffer.clear();
            combineBuffer.put(accumulationBuffer);
            combineBuffer.put(data);
            combineBuffer.flip();
            input = combineBuffer;
            // Mark accumulation buffer as consumed - will be reset if incomplete data remains
            accumulationBuffer = null;
        } else {
            // Zero-copy: wrap incoming array directly
            input = ByteBuffer.wrap(data);
        }

        reusableOutput.reset();

        boolean wasAwaitingPreface = connection.getState() == Http2Connection.State.AWAITING_PREFACE;

        if (wasAwaitingPreface) {
            // A partial preface leaves processPreface false; the leftover bytes are kept so the
            // next call can finish it.
            if (!connection.processPreface(input)) {
                if (input.hasRemaining()) {
                    saveAccumulationBuffer(input);
                }
                return null;
            }
            // Without an upgrade stream this is prior-knowledge:
            // return the server preface SETTINGS immediately
            if (connection.getUpgradeStream() == null) {
                // This path returns before the frame loop, so frames sent right after the preface
                // in the same read wait in the accumulation buffer until the next processData
                // call.
                reusableHeaderBuf.clear();
                connection.writeServerPreface(reusableHeaderBuf);
                reusableHeaderBuf.flip();
                // The preface is copied out because reusableHeaderBuf is overwritten by the next
                // frame write.
                byte[] preface = new byte[reusableHeaderBuf.remaining()];
                reusableHeaderBuf.get(preface);
                reusableOutput.write(preface, 0, preface.length);
                if (input.hasRemaining()) {
                    saveAccumulationBuffer(input);
                }
                return preface;
            }
        }

        Http2FrameReader frameReader = connection.getFrameReader();

        while (input.hasRemaining()) {
            Http2Frame frame = frameReader.readFrame(input);

            if (frame == null) {
                // Incomplete frame - saved below
                break;
            }

            // The state is taken before processFrame so the step from AWAITING_SETTINGS to OPEN is
            // seen exactly once, which is what starts the upgrade stream.
            Http2Connection.State prevState = connection.getState();
            List<Http2Frame> responses = connection.processFrame(frame);

            for (Http2Frame resp : responses) {
                // Each frame has a 9-byte header ahead of its payload, so a 100-byte payload needs
                // 109 bytes of buffer.
                int frameSize = 9 + resp.getLength();
                if (reusableHeaderBuf.capacity() < frameSize) {
                    reusableHeaderBuf = ByteBuffer.allocate(frameSize);
                }
                reusableHeaderBuf.clear();
                resp.encodeTo(reusableHeaderBuf);
                reusableHeaderBuf.flip();
                reusableOutput.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
            }

            if ((connection.getState() == Http2Connection.State.OPEN) &&
                (prevState == Http2Connection.State.AWAITING_SETTINGS)) {
                // Server preface exchange completed - process upgrade stream if present
                processUpgradeStream();
            }
        }

        // Save any incomplete frame data to accumulation buffer
        if (input.hasRemaining()) {
            saveAccumulationBuffer(input);
        }

        // Write any pending responses
        writePendingResponses(reusableOutput);

        // A copy is returned because reusableOutput is reset on the next call; null means nothing
        // to send.
        byte[] result = reusableOutput.toByteArray();
        return result.length > 0 ? result : null;
    }

    @Override
    public void onRequest(Http2Stream stream) {
        HttpRequest request = streamToRequest(stream);
        int streamId = stream.getStreamId();

        // Both branches end in queueResponse; in async mode the response is picked up on a later
        // write pass, after the completion callback wakes the event loop.
        if (dispatchAll && handlerExecutor != null) {
            // Async mode: dispatch to thread pool; the response is queued when the handler finishes
            handlerExecutor.execute(() -> {
                HttpResponse response;
                try {
                    // Any exception from the handler turns into a 500 so the stream always gets a
                    // response.
                    response = handler.apply(request);
                } catch (Exception e) {
                    response = HttpResponse.serverError();
                }
                queueResponse(streamId, response);
                // Signal event loop to process pending responses
                if (handlerCompletionCallback != null) {
                    handlerCompletionCallback.run();
                }
            });
        } else {
            // Sync mode: run the handler on the calling thread
            HttpResponse response;
            try {
                response = handler.apply(request);
            } catch (Exception e) {
                response = HttpResponse.serverError();
            }
            queueResponse(streamId, response);
        }
    }

    @Override
    public boolean onHeadersComplete(Http2Stream stream) {
        // Returning false tells the connection to buffer the whole body and call onRequest later.
        if (!streamingMode || handlerExecutor == null) {
            return false; // Use buffered mode
        }

        // Mark as streaming so the request body is exposed as a stream
        stream.setStreamingMode(true);

        // Streaming mode - dispatch handler immediately with streaming body
        int streamId = stream.getStreamId();

        // Submit handler task
        CompletableFuture<HttpResponse> future = CompletableFuture.supplyAsync(() -> {
            // The request is built on the handler thread so the handler can block reading the body
            // while the event loop keeps feeding DATA frames into the stream.
            HttpRequest request = streamToRequest(stream);
            try {
                return handler.apply(request);
            } catch (Exception e) {
                return HttpResponse.serverError();
            }
        }, handlerExecutor);
        // The callback hangs off the stored future itself: a future returned by whenComplete is
        // done only after the callback, too late for the woken loop's isDone check.
        future.whenComplete((response, error) -> {
            // Wake the event loop when handler completes
            if (handlerCompletionCallback != null) {
                handlerCompletionCallback.run();
            }
        });

        // The future is stored after it has been submitted, so a fast handler may signal
        // completion before the entry exists; checkCompletedStreamingHandlers still finds it done
        // on a later pass.
        streamingHandlers.put(streamId, future);
        return true; // Handler dispatched
    }

    @Override
    public void onBodyComplete(Http2Stream stream) {
    }

    /**
     * Checks for completed streaming handlers and queues their responses.
     */
    public void checkCompletedStreamingHandlers() {
        Iterator<Map.Entry<Integer, Future<HttpResponse>>> iter = streamingHandlers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Future<HttpResponse>> entry = iter.next();
            int streamId = entry.getKey();
            Future<HttpResponse> future = entry.getValue();

            // Only finished futures are removed, so unfinished handlers keep hasPendingWrite true.
            if (future.isDone()) {
                iter.remove();
                try {
                    HttpResponse response = future.get();
                    queueResponse(streamId, response);
                } catch (Exception e) {
                    queueResponse(streamId, HttpResponse.serverError());
                }
            }
        }
    }

    /**
     * Queues a response for the upgrade stream (stream 1).
     */
    public void queueUpgradeResponse(HttpResponse response) {
        // Upgrade response is always on stream 1
        queueResponse(1, response);
    }

    /**
     * Queues a response for writing.
     * For streaming responses, stores the stream for chunk-by-chunk sending.
     */
    private void queueResponse(int streamId, HttpResponse response) {
        Map<String, String> headers = response.getHeaders();
        List<String[]> responseHeaders = new ArrayList<>(headers.size() + 2);
        responseHeaders.add(new String[]{":status", String.valueOf(response.getStatus())});
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey().toLowerCase();
            if (name.equals("connection") || name.equals("transfer-encoding") ||
                name.equals("keep-alive")) {
                continue;
            }
            responseHeaders.add(new String[]{name, entry.getValue()});
        }

        // A streaming response with a null body stream falls through and is sent as a buffered
        // response.
        if (response.isStreaming()) {
            InputStream bodyStream = response.getBodyStream();
            if (bodyStream != null) {
                long contentLength = response.getContentLength();
                // A negative length means unknown, so no content-length is sent and the end of the
                // body is marked only by END_STREAM.
                if (contentLength >= 0) {
                    responseHeaders.add(new String[]{"content-length", String.valueOf(contentLength)});
                }
                // Each read fills at most one frame, so each chunk fits a single DATA frame under
                // the peer's maximum frame size.
                int bufferSize = connection.getRemoteSettings().getMaxFrameSize();
                pendingStreamingResponses.add(new StreamingResponse(streamId, responseHeaders, bodyStream, bufferSize));
                return;
            }
        }

        // Buffered response
        byte[] body = response.getBodyBytes();
        if (body != null && body.length > 0) {
            // An existing content-length from the handler is kept as is, whatever its letter case.
            boolean hasContentLength = hasHeaderIgnoreCase(headers, "content-length");
            if (!hasContentLength) {
                responseHeaders.add(new String[]{"content-length", String.valueOf(body.length)});
            }
        }

        pendingResponses.add(new PendingResponse(streamId, responseHeaders, body));
    }

    /**
     * Checks if there are pending async handlers.
     */
    public boolean hasPendingStreamingHandlers() {
        return !streamingHandlers.isEmpty();
    }

    /**
     * Checks if there are pending responses to write.
     */
    public boolean hasPendingResponses() {
        return !pendingResponses.isEmpty() || !pendingStreamingResponses.isEmpty() ||
               !activeStreamingResponses.isEmpty();
    }

    /**
     * Checks if there is accumulated data waiting to be processed.
     */
    public boolean hasAccumulatedData() {
        return accumulationBuffer != null && accumulationBuffer.hasRemaining();
    }

    /**
     * Writes pending responses (completed).
     */
    private void writePendingResponses(ByteArrayOutputStream outputStream) {
        // Write buffered responses
        PendingResponse resp;
        while ((resp = pendingResponses.poll()) != null) {
            try {
                boolean hasBody = resp.body != null && resp.body.length > 0;
                // A body larger than the peer's window is sent as a stream, as the window opens
                if (hasBody && resp.body.length > connection.getAvailableSendWindow(resp.streamId)) {
                    pendingStreamingResponses.add(new StreamingResponse(resp.streamId, resp.headers,
                            new ByteArrayInputStream(resp.body), connection.getRemoteSettings().getMaxFrameSize()));
                    continue;
                }

                // Write headers
                reusableHeaderBuf.clear();
                // This check follows clear(); a buffer that has grown for a large DATA frame is
                // kept, so this only guards the minimum size for headers.
                if (reusableHeaderBuf.capacity() < 16384) {
                    reusableHeaderBuf = ByteBuffer.allocate(16384);
                }
                // With no body, END_STREAM is set on the HEADERS frame itself.
                connection.writeResponseHeaders(reusableHeaderBuf, resp.streamId, resp.headers, !hasBody);
                reusableHeaderBuf.flip();
                outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());

                // Write body if present
                if (hasBody) {
                    writeDataFrames(outputStream, resp.streamId, resp.body, true);
                }
            } catch (Http2FrameReader.Http2Exception e) {
                writeRstStreamToOutput(outputStream, resp.streamId, e.getErrorCode());
            }
        }

        // Start new streaming responses
        StreamingResponse sr;
        // Streaming headers are always sent without END_STREAM, even when the body turns out
        // empty, so an empty DATA frame with END_STREAM closes the stream.
        while ((sr = pendingStreamingResponses.poll()) != null) {
            log.trace("H2 streaming: starting stream " + sr.streamId + ", buffer size=" + sr.buffer.length);
            try {
                // Write headers
                reusableHeaderBuf.clear();
                connection.writeResponseHeaders(reusableHeaderBuf, sr.streamId, sr.headers, false);
                reusableHeaderBuf.flip();
                outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                sr.headersSent = true;
                log.trace("H2 streaming: headers sent for stream " + sr.streamId);

                // Read first chunk
                sr.currentRead = sr.stream.read(sr.buffer);
                log.trace("H2 streaming: first read=" + sr.currentRead);
                if (sr.currentRead <= 0) {
                    // Empty stream
                    reusableHeaderBuf.clear();
                    connection.writeResponseData(reusableHeaderBuf, sr.streamId, new byte[0], true);
                    reusableHeaderBuf.flip();
                    outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                    sr.close();
                } else {
                    // Read second chunk to peek ahead
                    int nextRead = sr.stream.read(sr.nextBuffer);
                    sr.isLast = nextRead <= 0;

                    // Write first DATA frame
                    byte[] chunk = sr.currentRead == sr.buffer.length ? sr.buffer : Arrays.copyOf(sr.buffer, sr.currentRead);

                    // Check if we have enough send window
                    int available = connection.getAvailableSendWindow(sr.streamId);
                    log.trace("H2 streaming: chunk.length=" + chunk.length + ", available window=" + available);
                    // A chunk is only sent whole; if the window is smaller it is held back in full
                    // rather than split.
                    if (available >= chunk.length) {
                        ensureHeaderBufCapacity(chunk.length + 9);
                        reusableHeaderBuf.clear();
                        connection.writeResponseData(reusableHeaderBuf, sr.streamId, chunk, sr.isLast);
                        reusableHeaderBuf.flip();
                        outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                        log.trace("H2 streaming: DATA frame written, " + reusableHeaderBuf.limit() + " bytes, isLast=" + sr.isLast);

                        if (sr.isLast) {
                            sr.close();
                            log.trace("H2 streaming: stream " + sr.streamId + " complete");
                        } else {
                            // Swap buffers for next read
                            byte[] temp = sr.buffer;
                            sr.buffer = sr.nextBuffer;
                            sr.nextBuffer = temp;
                            sr.currentRead = nextRead;
                            // Add to active streaming responses to continue sending later
                            activeStreamingResponses.put(sr.streamId, sr);
                            log.trace("H2 streaming: stream " + sr.streamId + " added to active, currentRead=" + sr.currentRead);
                        }
                    } else {
                        // Window exhausted - store pending data
                        sr.pendingData = chunk;
                        sr.waitingForWindow = true;
                        // Swap buffers for next read
                        byte[] temp = sr.buffer;
                        sr.buffer = sr.nextBuffer;
                        sr.nextBuffer = temp;
                        sr.currentRead = nextRead;
                        activeStreamingResponses.put(sr.streamId, sr);
                    }
                }
            } catch (Exception e) {
                log.error("HTTP/2 streaming error: " + e.getMessage(), e);
                // INTERNAL_ERROR is sent on the failed stream only, leaving the connection open.
                writeRstStreamToOutput(outputStream, sr.streamId, Http2FrameReader.Http2Exception.INTERNAL_ERROR);
                sr.close();
            }
        }

        // Cleanup closed streams
        connection.cleanup();
    }

    // Streaming responses in progress
    private final ConcurrentLinkedQueue<StreamingResponse> pendingStreamingResponses = new ConcurrentLinkedQueue<>();
    private final Map<Integer, StreamingResponse> activeStreamingResponses = new ConcurrentHashMap<>();

    @Override
    public boolean hasPendingStreaming() {
        return !activeStreamingResponses.isEmpty();
    }

    /**
     * Checks if any active streaming response is waiting for flow control window.
     */
    public boolean isWaitingForWindow() {
        for (StreamingResponse sr : activeStreamingResponses.values()) {
            if (sr.waitingForWindow) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] continueStreaming() {
        if (activeStreamingResponses.isEmpty()) {
            return null;
        }

        reusableOutput.reset();
        List<Integer> completedStreams = new ArrayList<>();

        for (StreamingResponse sr : activeStreamingResponses.values()) {
            try {
                int available = connection.getAvailableSendWindow(sr.streamId);

                // Held-back data goes first so chunks stay in order; while it does not fit,
                // nothing new is read for this stream.
                if (sr.pendingData != null) {
                    if (available >= sr.pendingData.length) {
                        ensureHeaderBufCapacity(sr.pendingData.length + 9);
                        reusableHeaderBuf.clear();
                        connection.writeResponseData(reusableHeaderBuf, sr.streamId, sr.pendingData, sr.isLast);
                        reusableHeaderBuf.flip();
                        reusableOutput.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                        sr.pendingData = null;
                        sr.waitingForWindow = false;
                        if (sr.isLast) {
                            sr.close();
                            completedStreams.add(sr.streamId);
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                // A stream still marked as waiting is skipped until onWindowAvailable clears the
                // flag, even if the window has since grown.
                if (sr.waitingForWindow) {
                    continue;
                }

                int nextRead = sr.stream.read(sr.nextBuffer);
                sr.isLast = nextRead <= 0;
                byte[] chunk = sr.currentRead == sr.buffer.length ? sr.buffer : Arrays.copyOf(sr.buffer, sr.currentRead);

                available = connection.getAvailableSendWindow(sr.streamId);
                if (available >= chunk.length) {
                    ensureHeaderBufCapacity(chunk.length + 9);
                    reusableHeaderBuf.clear();
                    connection.writeResponseData(reusableHeaderBuf, sr.streamId, chunk, sr.isLast);
                    reusableHeaderBuf.flip();
                    reusableOutput.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                    if (sr.isLast) {
                        sr.close();
                        completedStreams.add(sr.streamId);
                    } else {
                        byte[] temp = sr.buffer;
                        sr.buffer = sr.nextBuffer;
                        sr.nextBuffer = temp;
                        sr.currentRead = nextRead;
                    }
                } else {
                    sr.pendingData = chunk;
                    sr.waitingForWindow = true;
                    byte[] temp = sr.buffer;
                    sr.buffer = sr.nextBuffer;
                    sr.nextBuffer = temp;
                    sr.currentRead = nextRead;
                }
            } catch (Exception e) {
                log.error("HTTP/2 streaming error on stream " + sr.streamId + ": " + e.getMessage(), e);
                sr.close();
                completedStreams.add(sr.streamId);
                writeRstStreamToOutput(reusableOutput, sr.streamId, Http2FrameReader.Http2Exception.INTERNAL_ERROR);
            }
        }

        // Removal is deferred to after the loop so the map is not changed while it is being
        // iterated.
        for (Integer streamId : completedStreams) {
            activeStreamingResponses.remove(streamId);
        }

        byte[] result = reusableOutput.toByteArray();
        return result.length > 0 ? result : null;
    }

    private void startStreamingResponse(ByteArrayOutputStream outputStream, StreamingResponse sr) {
        try {
            reusableHeaderBuf.clear();
            connection.writeResponseHeaders(reusableHeaderBuf, sr.streamId, sr.headers, false);
            reusableHeaderBuf.flip();
            outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
            sr.headersSent = true;

            sr.currentRead = sr.stream.read(sr.buffer);
            if (sr.currentRead <= 0) {
                reusableHeaderBuf.clear();
                connection.writeResponseData(reusableHeaderBuf, sr.streamId, new byte[0], true);
                reusableHeaderBuf.flip();
                outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
                sr.close();
            } else {
                int nextRead = sr.stream.read(sr.nextBuffer);
                sr.isLast = nextRead <= 0;
                byte[] temp = sr.buffer;
                sr.buffer = sr.nextBuffer;
                sr.nextBuffer = temp;
                sr.currentRead = nextRead;
                activeStreamingResponses.put(sr.streamId, sr);
            }
        } catch (Exception e) {
            log.error("HTTP/2 streaming error: " + e.getMessage(), e);
            writeRstStreamToOutput(outputStream, sr.streamId, Http2FrameReader.Http2Exception.INTERNAL_ERROR);
            sr.close();
        }
    }

    @Override
    public void onWindowAvailable(int streamId) {
        StreamingResponse sr = activeStreamingResponses.get(streamId);
        if (sr != null && sr.waitingForWindow) {
            // This only clears the flag; the data itself is sent on the next continueStreaming
            // pass.
            sr.waitingForWindow = false;
            log.trace("Window available for stream " + streamId + ", cleared waitingForWindow flag");
        }
    }

    /**
     * Saves remaining data from input buffer to accumulation buffer.
     * Reuses existing buffer if large enough.
     */
    private void saveAccumulationBuffer(ByteBuffer input) {
        int remaining = input.remaining();
        // A smaller existing buffer is replaced, not grown, since only the current leftover is
        // kept.
        if (accumulationBuffer != null && accumulationBuffer.capacity() >= remaining) {
            accumulationBuffer.clear();
        } else {
            accumulationBuffer = ByteBuffer.allocate(remaining);
        }
        accumulationBuffer.put(input);
        accumulationBuffer.flip();
    }

    /**
     * Checks if there are any streaming responses waiting for window updates.
     */
    public boolean hasStreamingWaitingForWindow() {
        for (StreamingResponse sr : activeStreamingResponses.values()) {
            if (sr.waitingForWindow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any key matches the target ignoring case, without allocating a new HashMap.
     */
    private static boolean hasHeaderIgnoreCase(Map<String, String> headers, String target) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures reusableHeaderBuf has at least the given capacity, expanding if needed.
     */
    private void ensureHeaderBufCapacity(int needed) {
        if (reusableHeaderBuf.capacity() < needed) {
            reusableHeaderBuf = ByteBuffer.allocate(needed);
        }
    }

    /**
     * Writes an RST_STREAM frame to the output stream using the reusable header buffer.
     */
    private void writeRstStreamToOutput(ByteArrayOutputStream outputStream, int streamId, int errorCode) {
        reusableHeaderBuf.clear();
        connection.writeRstStream(reusableHeaderBuf, streamId, errorCode);
        reusableHeaderBuf.flip();
        outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());
    }

    /**
     * Writes DATA frames, splitting by max frame size.
     */
    private void writeDataFrames(ByteArrayOutputStream outputStream, int streamId, byte[] body,
                                  boolean endStream) throws Http2FrameReader.Http2Exception {
        int maxFrameSize = connection.getRemoteSettings().getMaxFrameSize();
        int offset = 0;

        while (offset < body.length) {
            int chunkSize = Math.min(maxFrameSize, body.length - offset);
            // END_STREAM goes only on the final frame, and only when endStream is requested.
            boolean isLast = (offset + chunkSize >= body.length);

            // Zero-copy: use full array when chunk covers entire body
            byte[] chunk;
            // When the body fits one frame, the array is passed as is without a copy.
            if (offset == 0 && chunkSize == body.length) {
                chunk = body;
            } else {
                chunk = new byte[chunkSize];
                System.arraycopy(body, offset, chunk, 0, chunkSize);
            }

            ensureHeaderBufCapacity(chunkSize + 9);
            reusableHeaderBuf.clear();
            connection.writeResponseData(reusableHeaderBuf, streamId, chunk, isLast && endStream);
            reusableHeaderBuf.flip();
            outputStream.write(reusableHeaderBuf.array(), 0, reusableHeaderBuf.limit());

            offset += chunkSize;
        }
    }

    /**
     * Converts HTTP/2 stream to HttpRequest.
     */
    private HttpRequest streamToRequest(Http2Stream stream) {
        HttpRequest request = new HttpRequest();

        String method = null;
        String path = null;
        String scheme = null;
        String authority = null;
        Map<String, String> headers = new HashMap<>();

        for (String[] header : stream.getRequestHeaders()) {
            String name = header[0];
            String value = header[1];
            if (name.startsWith(":")) {
                switch (name) {
                    case ":method" -> method = value;
                    case ":path" -> path = value;
                    case ":scheme" -> scheme = value;
                    case ":authority" -> authority = value;
                }
            } else {
                // Repeated fields are joined into one value; cookie crumbs with "; ", others with ", "
                headers.merge(name, value, (a, b) -> a + ("cookie".equals(name) ? "; " : ", ") + b);
            }
        }

        if (method != null) request.setMethod(method);
        if (path != null) {
            // The query string is split off at the first '?'; the part after it may be empty.
            int queryIdx = path.indexOf('?');
            if (queryIdx >= 0) {
                request.setPath(path.substring(0, queryIdx));
                request.setQueryString(path.substring(queryIdx + 1));
            } else {
                request.setPath(path);
            }
        }
        headers.forEach(request::addHeader);
        if (authority != null) {
            request.setServerName(authority);
            // The authority stands in for the Host header, as in HTTP/1.1
            request.getHeaders().put("host", authority);
        } else if (headers.containsKey("host")) {
            request.setServerName(headers.get("host"));
        }
        // The connection's TLS flag wins; a client-sent :scheme of https can also mark the request
        // as secure.
        request.setSecure(secure || "https".equals(scheme));
        request.setServerPort(serverPort);

        if (stream.isStreamingMode()) {
            InputStream bodyStream = stream.getStreamingBodyInputStream();
            if (bodyStream != null) {
                request.setBodyStream(bodyStream);
            }
        } else {
            byte[] body = stream.getRequestBody();
            if (body != null && body.length > 0) {
                request.setBody(new ByteArrayInputStream(body));
            }
        }
        request.setProtocol("HTTP/2.0");

        return request;
    }

    // ─── ProtocolHandler interface ───────────────────────────────────────────

    @Override
    public boolean isOpen() {
        return connection.isOpen();
    }

    public boolean isClosed() {
        Http2Connection.State state = connection.getState();
        return state == Http2Connection.State.GOAWAY_SENT || state == Http2Connection.State.CLOSED;
    }

    @Override
    public byte[] close() {
        return close(Http2FrameReader.Http2Exception.NO_ERROR);
    }

    /**
     * Ends the connection after a connection error: the GOAWAY carries the error's code.
     */
    public byte[] close(int errorCode) {
        // Shut down handler executor
        if (handlerExecutor != null) {
            handlerExecutor.shutdown();
            try {
                // Handlers get up to 5 seconds to finish before they are interrupted.
                if (!handlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    handlerExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                handlerExecutor.shutdownNow();
            }
        }
        // Response bodies not yet sent in full are closed and dropped with the connection
        pendingStreamingResponses.forEach(StreamingResponse::close);
        activeStreamingResponses.values().forEach(StreamingResponse::close);
        pendingStreamingResponses.clear();
        activeStreamingResponses.clear();
        ByteBuffer output = ByteBuffer.allocate(128);
        // GOAWAY names the last stream the client opened, and the given error code.
        connection.writeGoaway(output, errorCode, null);
        output.flip();
        byte[] result = new byte[output.remaining()];
        output.get(result);
        return result;
    }

    @Override
    public byte[] processData(byte[] data, int offset, int length) {
        try {
            // Avoid copying when the whole array is used
            byte[] actualData;
            if (offset == 0 && length == data.length) {
                actualData = data;
            } else {
                actualData = new byte[length];
                System.arraycopy(data, offset, actualData, 0, length);
            }
            return processData(actualData);
        } catch (Http2FrameReader.Http2Exception e) {
            // A protocol error ends the connection: the GOAWAY bytes are returned to be sent.
            return close(e.getErrorCode());
        }
    }

    @Override
    public boolean hasPendingWrite() {
        return hasPendingResponses() || hasPendingStreamingHandlers();
    }

    @Override
    public byte[] getPendingWrite() {
        // Finished handlers are only moved into the pending queue here; the frames are written on
        // the next processData call.
        checkCompletedStreamingHandlers();
        return null;
    }

    @Override
    public boolean isKeepAlive() {
        return true;
    }

    @Override
    public String getProtocol() {
        return "HTTP/2";
    }

    @Override
    public void setCompletionCallback(Runnable callback) {
        setHandlerCompletionCallback(callback);
    }

    public byte[] ping() {
        ByteBuffer output = ByteBuffer.allocate(32);
        byte[] opaqueData = new byte[8];
        // The 8 bytes of nanoTime are stored low byte first as the PING payload.
        long time = System.nanoTime();
        for (int i = 0; i < 8; i++) {
            opaqueData[i] = (byte) (time >> (i * 8));
        }
        connection.getFrameWriter().writePing(output, opaqueData);
        output.flip();
        byte[] result = new byte[output.remaining()];
        output.get(result);
        return result;
    }
}
