package zeph.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;

import zeph.http2.Http2FrameReader;
import zeph.http2.Http2ServerHandler;
import zeph.logging.Logger;

/**
 * High-performance NIO HTTP server with single ServerSocket and worker thread pool.
 *
 * <p>Simple design:
 * <ul>
 *   <li>Single ServerSocketChannel accepts all connections</li>
 *   <li>New connections distributed round-robin to workers</li>
 *   <li>Workers use Selectors for non-blocking I/O</li>
 * </ul>
 *
 * <p>Streaming mode (enabled via streamingMode=true):
 * <ul>
 *   <li>Request bodies are streamed to handlers, not buffered in memory</li>
 *   <li>Response bodies use InputStream with chunked transfer encoding</li>
 *   <li>Blocking I/O is offloaded to a thread pool for file access</li>
 * </ul>
 */
public class HttpServerNio implements HttpServer {

    private static final int READ_BUFFER_SIZE = 256 * 1024;
    private static final int WRITE_BUFFER_SIZE = 256 * 1024;
    private static final int IDLE_CHECK_INTERVAL_MS = 1000;   // Check for timeouts every 1 second
    static final int DEFAULT_IDLE_TIMEOUT_MS = 30000; // 30 seconds default
    private static final long FAST_PATH_MAX_BODY_SIZE = 64 * 1024; // 64KB max for fast path
    private static final Logger log = new Logger(HttpServerNio.class);

    private final String host;
    private final int port;
    private final int numWorkers;
    private final Function<HttpRequest, HttpResponse> handler;
    private final boolean streamingMode;
    private final long maxBodySize;
    private final int idleTimeoutMs;
    private final int handlerThreads;
    private volatile boolean dispatchAll = false;  // When true, skip fast path and dispatch everything
    private volatile Predicate<HttpRequest> dispatchPredicate = null;  // Custom dispatch predicate

    // State
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean draining = new AtomicBoolean(false);
    private final AtomicInteger nextWorker = new AtomicInteger(0);
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);

    // Acceptor (single thread)
    private ServerSocketChannel serverChannel;
    private Selector acceptorSelector;
    private Thread acceptorThread;

    // Workers
    private NioWorker[] workers;

    // Handler executor
    private final ExecutorService handlerExecutor;

    /** Worker that handles a subset of connections */
    private class NioWorker implements Runnable {
        final int id;
        final Selector selector;
        final ConcurrentHashMap<SelectableChannel, NioConnection> connections = new ConcurrentHashMap<>();
        final Queue<NewConnection> pendingConnections = new ConcurrentLinkedQueue<>();
        final ByteBuffer readBuffer;
        final ByteBuffer writeBuffer;
        final Thread thread;
        final byte[] readArray;

        private long loopTimestamp;    // Timestamp captured once per event loop iteration
        private long lastIdleCheck;    // Last time we checked for idle timeouts

        record NewConnection(SocketChannel channel, long id) {}

        NioWorker(int id) throws IOException {
            this.id = id;
            this.selector = Selector.open();
            this.readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            this.writeBuffer = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
            this.readArray = new byte[READ_BUFFER_SIZE];
            this.thread = new Thread(this, "zeph-nio-worker-" + id);
        }

        void start() {
            thread.start();
        }

        void addConnection(SocketChannel channel, long connId) {
            pendingConnections.offer(new NewConnection(channel, connId));
            this.selector.wakeup();
        }

        private void processPendingConnections() {
            NewConnection nc;
            while ((nc = pendingConnections.poll()) != null) {
                try {
                    nc.channel.configureBlocking(false);
                    nc.channel.setOption(StandardSocketOptions.TCP_NODELAY, true);

                    SelectionKey key = nc.channel.register(selector, SelectionKey.OP_READ);
                    NioConnection conn = new NioConnection(nc.channel, nc.id, key);
                    key.attach(conn);

                    connections.put(nc.channel, conn);
                } catch (IOException e) {
                    try { nc.channel.close(); } catch (IOException e2) {}
                }
            }
        }

        @Override
        public void run() {
            while (running.get()) {
                try {
                    processPendingConnections();

                    // Completed handlers wake the selector; the timeout lets the idle check run
                    // on a quiet worker too
                    int ready = selector.select(IDLE_CHECK_INTERVAL_MS);
                    loopTimestamp = System.currentTimeMillis();  // once per loop!

                    if (ready > 0) {
                        Set<SelectionKey> selectedKeys = selector.selectedKeys();
                        Iterator<SelectionKey> iter = selectedKeys.iterator();

                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            iter.remove();

                            if (!key.isValid()) continue;

                            NioConnection conn = (NioConnection) key.attachment();
                            if (conn == null) continue;

                            try {
                                if (key.isReadable()) {
                                    handleRead(conn);
                                }
                                if (key.isValid() && key.isWritable()) {
                                    handleWrite(conn);
                                }
                            } catch (IOException e) {
                                closeConnection(conn);
                            }
                        }
                    }

                    // Check for completed streaming handler tasks, HTTP/2 handlers that
                    // dispatchAll runs on the HTTP/2 handler's pool, and streamed response bodies
                    // whose reader has queued data, which every mode may send
                    checkCompletedStreamingHandlers();

                    // Check for idle timeouts periodically (every IDLE_CHECK_INTERVAL_MS)
                    if (idleTimeoutMs > 0 && (loopTimestamp - lastIdleCheck) >= IDLE_CHECK_INTERVAL_MS) {
                        lastIdleCheck = loopTimestamp;
                        checkIdleTimeouts();
                    }

                } catch (java.nio.channels.ClosedSelectorException e) {
                    break;
                } catch (Exception e) {
                    if (running.get()) {
                        log.error("NIO Worker " + id + " error: " + e.getMessage(), e);
                    }
                }
            }
        }

        private void handleRead(NioConnection conn) throws IOException {
            readBuffer.clear();
            int bytesRead = conn.channel.read(readBuffer);

            if (bytesRead < 0) {
                closeConnection(conn);
                return;
            }

            if (bytesRead == 0) {
                return;
            }

            conn.lastActivity = loopTimestamp;

            readBuffer.flip();
            // Use readArray for HTTP/1.1 keepalive, create new array for HTTP/2 (async processing)
            byte[] data;
            // The worker's readArray is reused only on HTTP/1.1 keep-alive requests after the
            // first one. HTTP/2 data and the first request get a fresh copy, because those bytes
            // may be held past this call: by the HTTP/2 handler, a protocol upgrade or an async
            // dispatch. If readArray is reused for those cases, the next read will overwrite bytes
            // that are still in use.
            if (conn.isHttp2 || conn.http1Handler.getRequestCount() == 0) {
                // HTTP/2 or first request: must copy since we don't know if handler is sync/async
                data = new byte[bytesRead];
            } else {
                // HTTP/1.1 keepalive: reuse the worker's read array
                data = readArray;
            }
            // Only the first bytesRead bytes of data are valid. When readArray is reused,
            // everything past bytesRead is left over from earlier reads, so every consumer below
            // must respect the 0..bytesRead bound.
            readBuffer.get(data, 0, bytesRead);

            // Handle HTTP/2
            if (conn.isHttp2) {
                handleHttp2Read(conn, data);
                return;
            }

            // Check for HTTP/2 prior knowledge on first request
            if (conn.http1Handler.getRequestCount() == 0) {
                if (ProtocolDetector.isHttp2Preface(data)) {
                    handleHttp2PriorKnowledge(conn, data);
                    return;
                }
                if (ProtocolDetector.isTlsRecord(data)) {
                    sendTlsErrorResponse(conn);
                    return;
                }
            }

            parseRequests(conn, data, bytesRead);
        }

        /**
         * Parses HTTP/1.1 bytes and answers the requests in them one at a time: the next pipelined
         * request is parsed only once the response before it is out, so answers keep their order.
         * The parser keeps what is not parsed yet; resumeReading picks it up later.
         */
        private void parseRequests(NioConnection conn, byte[] data, int length) {
            Http1Handler.ParseResult result;
            do {
                result = conn.http1Handler.parse(data, 0, length);
                handleHttp1(conn, result);
                length = 0;
            } while (result != Http1Handler.ParseResult.NEED_MORE && result != Http1Handler.ParseResult.ERROR
                    && isIdle(conn));
            // A dispatched handler's request is answered before anything more is read
            if (conn.handlerFuture != null && !conn.streamingRequest && conn.key.isValid()) {
                conn.key.interestOps(conn.key.interestOps() & ~SelectionKey.OP_READ);
            }
        }

        /**
         * Whether an HTTP/1.1 connection is open with no request or response in progress.
         */
        private boolean isIdle(NioConnection conn) {
            return conn.key.isValid() && !conn.isHttp2 && !conn.streamingRequest && conn.handlerFuture == null
                    && conn.pendingWrite == null && conn.streamingBody == null;
        }

        /**
         * Once a response is out, reads again and answers the next pipelined request that the
         * parser already holds.
         */
        private void resumeReading(NioConnection conn) {
            if (isIdle(conn)) {
                conn.key.interestOps(SelectionKey.OP_READ);
                parseRequests(conn, new byte[0], 0);
            }
        }

        private void handleHttp1(NioConnection conn, Http1Handler.ParseResult result) {
            // REQUEST_COMPLETE has two meanings here. It is either a new complete request, or the
            // end of a body whose handler was already dispatched on the slow path. The
            // streamingRequest flag tells the two apart.
            if (result == Http1Handler.ParseResult.REQUEST_COMPLETE) {
                // Handle continuation of streaming request
                if (conn.streamingRequest) {
                    conn.requestBodyComplete = true;
                    conn.streamingRequest = false;
                    // Pending h2c upgrade (set in handleH2cUpgradeWithBody): switch to HTTP/2 now that the body is complete
                    if (conn.h2cUpgradePending) {
                        conn.isHttp2 = true;
                        conn.h2cUpgradePending = false;
                    }
                    // There are three cases. If the handler has finished, its result is sent now.
                    // If there is no handler future, the eager-write lambda already wrote the
                    // response and cleared it. If the handler is still running, OP_READ is dropped
                    // so the next pipelined request is not parsed into the live state.
                    if (conn.handlerFuture != null && conn.handlerFuture.isDone()) {
                        processHandlerResult(conn);
                    } else if (conn.handlerFuture == null) {
                        conn.http1Handler.reset();
                    } else {
                        // Handler still running, stop reading
                        try {
                            conn.key.interestOps(conn.key.interestOps() & ~SelectionKey.OP_READ);
                        } catch (java.nio.channels.CancelledKeyException e) {
                            // Ignore
                        }
                    }
                    return;
                }

                HttpRequest request = conn.http1Handler.getRequest();

                // Check for h2c upgrade
                if (conn.http1Handler.isH2cUpgradeRequest(request)) {
                    // An upgrade with no body can switch to HTTP/2 at once. With a complete body,
                    // the handler has to run first so its response goes out on stream 1 together
                    // with the 101.
                    if (request.getBody() == null && request.getContentLength() <= 0) {
                        handleH2cUpgrade(conn, request);
                    } else {
                        // Request has a complete body - handle it, then do upgrade
                        handleH2cUpgradeWithBodyComplete(conn, request);
                    }
                    return;
                }

                // Determine if we should dispatch to handler thread pool
                // Body is fully buffered at this point (regardless of streaming mode)
                boolean shouldDispatch = handlerExecutor != null && (
                    dispatchAll ||
                    (dispatchPredicate != null && dispatchPredicate.test(request))
                );

                // The body is fully buffered at this point. Dispatch only moves the handler call
                // off the selector thread, so requests the predicate rejects still run inline on
                // the worker.
                if (shouldDispatch) {
                    // Dispatch: use handleRequest() + submit response writing
                    conn.requestBodyComplete = true;
                    // This lambda runs on a handler thread and writes directly to the non-blocking
                    // channel. It never touches the selection key; submitHandler wakes the worker
                    // once it is done.
                    conn.handlerFuture = submitHandler(() -> {
                        try {
                            HttpResponse resp = conn.http1Handler.handleRequest(request);
                            boolean keepAlive = conn.isKeepAlive();
                            if (!keepAlive) {
                                conn.closeAfterWrite = true;
                            }

                            // Non-streaming: try to write in handler context to avoid NIO thread wake
                            if (!resp.isStreaming() && !resp.hasBodyWriter()) {
                                resp.setHeader("Connection", keepAlive ? "keep-alive" : "close");
                                java.nio.ByteBuffer bbuf = resp.encodeToByteBuffer();
                                try {
                                    conn.channel.write(bbuf);
                                    if (!bbuf.hasRemaining()) {
                                        // Fully written - no NIO wake needed
                                        conn.lastActivity = System.currentTimeMillis();
                                        // A null result tells processHandlerResult there is
                                        // nothing left to send.
                                        conn.http1Handler.reset();
                                        if (conn.closeAfterWrite) {
                                            try { conn.channel.close(); } catch (Exception e) {}
                                        }
                                        return null;
                                    }
                                } catch (IOException e) {
                                    try { conn.channel.close(); } catch (Exception ex) {}
                                    return null;
                                }
                                // Partial write - fall through to encode() which will use cache
                                resp.cache();
                            }

                            // Streaming or partial write response - the worker sends it
                            return resp;
                        } catch (Exception e) {
                            return HttpResponse.serverError();
                        }
                    });
                } else if (streamingMode && handlerExecutor != null) {
                    // Streaming mode but NO dispatch: use handleRequest() + eager write
                    HttpResponse response = conn.http1Handler.handleRequest(request);
                    if (!conn.http1Handler.isKeepAlive()) {
                        conn.closeAfterWrite = true;
                    }

                    // Try eager write for non-streaming responses
                    if (!response.isStreaming() && !response.hasBodyWriter()) {
                        // eagerWrite always returns true, so the prepareResponse call below is
                        // only reached for streaming or BodyWriter responses.
                        if (eagerWrite(conn, response)) {
                            conn.http1Handler.reset();
                            return; // keepLoopAlive - already wrote!
                        }
                    }

                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                } else {
                    // Classic mode: call the handler directly
                    HttpResponse response = conn.http1Handler.handleRequest(request);
                    if (!conn.http1Handler.isKeepAlive()) {
                        conn.closeAfterWrite = true;
                    }
                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                }
            } else if (result == Http1Handler.ParseResult.HEADERS_COMPLETE && streamingMode) {
                HttpRequest request = conn.http1Handler.getRequest();

                // Check for h2c upgrade (body follows)
                if (conn.http1Handler.isH2cUpgradeRequest(request)) {
                    handleH2cUpgradeWithBody(conn, request);
                }

                // FAST PATH: If we have ALL body data already (common case: GET, small POST)
                // we can process synchronously without queue/future overhead
                long contentLength = request.getContentLength();
                // Parsing an empty slice asks the parser whether the body bytes already buffered
                // with the headers complete the request. No new input is added.
                Http1Handler.ParseResult bodyResult = conn.http1Handler.parse(new byte[0], 0, 0);

                // The fast path requires a known Content-Length of at most FAST_PATH_MAX_BODY_SIZE
                // (64 KiB) with the whole body already received. A chunked request reports a
                // negative length, so it always takes the slow path.
                // An h2c upgrade takes the slow path, whose result processHandlerResult upgrades.
                if (!conn.h2cUpgradePending && contentLength >= 0 && contentLength <= FAST_PATH_MAX_BODY_SIZE &&
                        bodyResult == Http1Handler.ParseResult.REQUEST_COMPLETE) {
                    // Small body complete - handler decides sync vs async based on dispatch settings
                    boolean shouldDispatchBody = dispatchAll || (dispatchPredicate != null && dispatchPredicate.test(request));

                    if (shouldDispatchBody && handlerExecutor != null) {
                        // Dispatch mode: submit to handler thread pool
                        conn.requestBodyComplete = true;
                        // This repeats the dispatch lambda from the REQUEST_COMPLETE branch. The
                        // handler may write its buffered response itself; the worker sends the
                        // rest.
                        conn.handlerFuture = submitHandler(() -> {
                            try {
                                HttpResponse resp = conn.http1Handler.handleRequest(request);
                                boolean keepAlive = conn.isKeepAlive();
                                if (!keepAlive) {
                                    conn.closeAfterWrite = true;
                                }

                                // Non-streaming: try eager write in handler context
                                if (!resp.isStreaming() && !resp.hasBodyWriter()) {
                                    resp.setHeader("Connection", keepAlive ? "keep-alive" : "close");
                                    java.nio.ByteBuffer bbuf = resp.encodeToByteBuffer();
                                    try {
                                        conn.channel.write(bbuf);
                                        if (!bbuf.hasRemaining()) {
                                            conn.lastActivity = System.currentTimeMillis();
                                            conn.http1Handler.reset();
                                            if (conn.closeAfterWrite) {
                                                try { conn.channel.close(); } catch (Exception e) {}
                                            }
                                            return null;
                                        }
                                    } catch (IOException e) {
                                        try { conn.channel.close(); } catch (Exception ex) {}
                                        return null;
                                    }
                                    resp.cache();
                                }

                                // Streaming or partial write - the worker sends it
                                return resp;
                            } catch (Exception e) {
                                return HttpResponse.serverError();
                            }
                        });
                    } else {
                        // No dispatch: call handler directly, eager write if non-streaming
                        HttpResponse response = conn.http1Handler.handleRequest(request);
                        if (!conn.http1Handler.isKeepAlive()) {
                            conn.closeAfterWrite = true;
                        }

                        // Try eager write for non-streaming responses
                        if (!response.isStreaming() && !response.hasBodyWriter()) {
                            if (eagerWrite(conn, response)) {
                                conn.http1Handler.reset();
                                return; // keepLoopAlive - already wrote!
                            }
                        }

                        prepareResponse(conn, response);
                        conn.http1Handler.reset();
                    }
                } else {
                    // SLOW PATH: Large body or incomplete - use queue/future streaming. A large
                    // body that is already complete has nothing more to stream.
                    conn.requestBodyComplete = bodyResult == Http1Handler.ParseResult.REQUEST_COMPLETE;
                    conn.streamingRequest = !conn.requestBodyComplete;

                    // This path uses handlerExecutor without a null check. It is only reached in
                    // streamingMode, and the constructor always creates the executor in that mode.
                    conn.handlerFuture = submitHandler(() -> {
                        try {
                            // The raw handler is called here, not http1Handler.handleRequest. That
                            // means Connection headers and close-after-write are decided later, in
                            // processHandlerResult.
                            return handler.apply(request);
                        } catch (Exception e) {
                            return HttpResponse.serverError();
                        }
                    });
                }
            } else if (result == Http1Handler.ParseResult.ERROR) {
                // A parse error always ends the connection. closeAfterWrite is set before the 400
                // is queued so that handleWrite closes the socket once the bytes are flushed.
                log.error("Parse error: " + conn.http1Handler.getParser().getErrorMessage());
                HttpResponse response = HttpResponse.badRequest();
                response.setHeader("Connection", "close");
                conn.closeAfterWrite = true;
                prepareResponse(conn, response);
            }
        }

        /**
         * Runs a handler task on the pool and wakes this worker once the task's result can be
         * taken, so the worker never finds the future still running after the wakeup.
         */
        private Future<HttpResponse> submitHandler(java.util.concurrent.Callable<HttpResponse> task) {
            java.util.concurrent.FutureTask<HttpResponse> future = new java.util.concurrent.FutureTask<>(task) {
                @Override
                protected void done() {
                    selector.wakeup();
                }
            };
            handlerExecutor.execute(future);
            return future;
        }

        /**
         * Runs blocking body I/O on the handler pool, or on a daemon thread of its own when the
         * server has no pool.
         */
        private void runBlocking(Runnable task) {
            if (handlerExecutor != null) {
                handlerExecutor.execute(task);
            } else {
                Thread thread = new Thread(task, "zeph-nio-stream");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /**
         * Try to eagerly write a non-streaming response in the current loop iteration.
         * Always returns true: the response is either fully written, or the remainder is queued for OP_WRITE.
         */
        private boolean eagerWrite(NioConnection conn, HttpResponse response) {
            // encodeToByteBuffer is called on the worker thread. On a partial write, the leftover
            // is copied into a heap array so it survives independently of the encoded buffer.
            java.nio.ByteBuffer bbuf = response.encodeToByteBuffer();

            try {
                conn.channel.write(bbuf);
            } catch (IOException e) {
                closeConnection(conn);
                return true; // Error - treat as handled
            }

            if (!bbuf.hasRemaining()) {
                // Fully written - stay in read mode
                conn.lastActivity = loopTimestamp;
                // A response to a non-keep-alive request is closed right here after a full write,
                // because OP_WRITE will never fire for it.
                if (conn.closeAfterWrite) {
                    closeConnection(conn);
                }
                return true; // keepLoopAlive!
            }

            // Partial write - queue remainder for later
            byte[] remaining = new byte[bbuf.remaining()];
            bbuf.get(remaining);
            conn.pendingWrite = java.nio.ByteBuffer.wrap(remaining);
            try {
                // Interest becomes OP_WRITE only, which stops reading. The next pipelined request
                // is not parsed until handleWrite has drained pendingWrite and switched back to
                // OP_READ.
                conn.key.interestOps(SelectionKey.OP_WRITE);
            } catch (java.nio.channels.CancelledKeyException e) {}
            return true; // Handled - wrote what we could
        }

        private void prepareResponse(NioConnection conn, HttpResponse response) {
            // A BodyWriter is streamed too: getBodyStream runs it into a pipe
            if (response.isStreaming()) {
                conn.streamingBody = response.getBodyStream();
                // Chunked encoding is used only when the response length is unknown (negative).
                // With a known length the raw bytes are sent after the Content-Length header.
                conn.useChunkedEncoding = response.getContentLength() < 0;
                conn.streamingBuffer = new byte[READ_BUFFER_SIZE];
                conn.pendingWrite = java.nio.ByteBuffer.wrap(response.encodeStreamingHeaders());
            } else {
                conn.pendingWrite = java.nio.ByteBuffer.wrap(response.encode());
            }
            try {
                // Keep reading if streaming request body, plus write
                if (conn.streamingRequest) {
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    conn.key.interestOps(SelectionKey.OP_WRITE);
                }
            } catch (java.nio.channels.CancelledKeyException e) {
                // Key was cancelled (connection closed), ignore
            }
        }

        private void handleWrite(NioConnection conn) throws IOException {
            // If no pending write, check for streaming or HTTP/2 data
            if (conn.pendingWrite == null) {
                // The reader thread wakes the selector when it queues data.
                // checkCompletedStreamingHandlers then turns OP_WRITE back on, so a stray
                // write-ready event here is ignored.
                if (conn.waitingForStreamingData) {
                    // Worker already sent chunk and cleared pendingWrite.
                    // Ignore write readiness - wait for read signal (new data from reader)
                    // or next worker pass (poll check). Don't call continueStreamingResponse
                    // which would create garbage checking an empty queue.
                    return;
                }
                // HTTP/2: Check if more streaming data is available
                if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasAccumulatedData()) {
                    try {
                        // An empty input asks the HTTP/2 handler to flush frames it has already
                        // produced without feeding new bytes.
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            conn.pendingWrite = java.nio.ByteBuffer.wrap(response);
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                        return;
                    }
                }
                // Try to continue streaming body
                if (conn.streamingBody != null) {
                    if (continueStreamingResponse(conn)) {
                        return; // More data to send, keep OP_WRITE
                    }
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;
                    conn.streamingQueue = null;
                    // If still streaming request, keep reading
                    if (conn.streamingRequest) {
                        conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    } else {
                        conn.key.interestOps(SelectionKey.OP_READ);
                    }
                } else if (conn.streamingRequest) {
                    // Streaming request but no response yet - keep reading
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    conn.key.interestOps(SelectionKey.OP_READ);
                }
                // Only close if no streaming/reading in progress
                if (conn.streamingBody == null && conn.pendingWrite == null) {
                    if (conn.closeAfterWrite) {
                        closeConnection(conn);
                    } else if (!conn.isKeepAlive()) {
                        closeConnection(conn);
                    } else {
                        resumeReading(conn);
                    }
                }
                return;
            }

            // A non-blocking write may take only part of the buffer. The leftover stays in
            // pendingWrite, and OP_WRITE remains set to retry.
            int written = conn.channel.write(conn.pendingWrite);

            if (written > 0) {
                conn.lastActivity = loopTimestamp;
            }

            if (!conn.pendingWrite.hasRemaining()) {
                conn.pendingWrite = null;

                // HTTP/2: handle pending streaming
                if (conn.isHttp2) {
                    // Check for deferred streaming DATA (waiting for WINDOW_UPDATE)
                    if (conn.http2Handler != null && conn.http2Handler.hasPendingStreaming()) {
                        byte[] nextChunk = conn.http2Handler.continueStreaming();
                        if (nextChunk != null && nextChunk.length > 0) {
                            conn.pendingWrite = java.nio.ByteBuffer.wrap(nextChunk);
                            return; // Keep OP_WRITE to send next chunk
                        }
                        // Still waiting for window update, don't close
                        if (conn.http2Handler.isWaitingForWindow()) {
                            conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                            return;
                        }
                        // If closed, proceed to cleanup
                        if (conn.http2Handler.isClosed()) {
                            closeConnection(conn);
                            return;
                        }
                    }
                    // Check if there are more pending responses
                    if (conn.http2Handler != null
                            && (conn.http2Handler.hasPendingResponses() || conn.http2Handler.hasAccumulatedData())) {
                        try {
                            byte[] response = conn.http2Handler.processData(new byte[0]);
                            if (response != null && response.length > 0) {
                                conn.pendingWrite = java.nio.ByteBuffer.wrap(response);
                                return; // Keep OP_WRITE
                            }
                        } catch (Exception e) {
                            closeConnection(conn);
                            return;
                        }
                    }
                    // If closed, close connection
                    if (conn.http2Handler != null && conn.http2Handler.isClosed()) {
                        closeConnection(conn);
                        return;
                    }
                    // Connection still open but no streaming pending - switch back to read
                    // This ensures we receive subsequent requests
                    conn.key.interestOps(SelectionKey.OP_READ);
                    return;
                }

                // Check if there's more streaming data
                if (conn.streamingBody != null) {
                    if (continueStreamingResponse(conn)) {
                        return; // Keep OP_WRITE
                    }
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;
                }

                if (conn.closeAfterWrite) {
                    closeConnection(conn);
                } else if (conn.isKeepAlive()) {
                    conn.key.interestOps(SelectionKey.OP_READ);
                    resumeReading(conn);
                } else {
                    closeConnection(conn);
                }
            }
            // If not fully written, keep OP_WRITE to continue
        }

        /**
         * The streaming body is read on a handler thread and handed over through a queue of up to
         * 64 chunks, so the selector thread never blocks on the InputStream. Return value: true
         * means the response is still in progress (a chunk or the terminator is queued, or data is
         * awaited); false means the body is done.
         */
        private boolean continueStreamingResponse(NioConnection conn) {
            if (conn.streamingBody == null) return false;
            if (conn.streamingQueue == null) {
                conn.streamingQueue = new LinkedBlockingQueue<>(64);
                // Zeph: Read on the handler pool, buffer chunks in the queue
                final InputStream stream = conn.streamingBody;
                final BlockingQueue<byte[]> queue = conn.streamingQueue;
                final byte[] EMPTY = new byte[0]; // EOF marker
                runBlocking(() -> {
                    // The reader uses a buffer four times READ_BUFFER_SIZE, which is 4 × 256 KiB =
                    // 1 MiB. Each chunk is copied out at its exact length, so the buffer can be
                    // reused for the next read.
                    byte[] buffer = new byte[READ_BUFFER_SIZE * 4]; // 1MB buffer
                    try {
                        int n;
                        // The loop stops on a read of 0 as well as -1. A stream that returns 0
                        // without reaching its end therefore ends the body early.
                        while ((n = stream.read(buffer)) > 0) {
                            byte[] copy = Arrays.copyOf(buffer, n);
                            // Retry while the connection is open; on a closed connection the chunk is dropped
                            while (!queue.offer(copy, 100, TimeUnit.MILLISECONDS)
                                    && conn.key != null && conn.key.isValid()) {}
                            // Wake selector if worker is waiting for data
                            if (conn.waitingForStreamingData) {
                                selector.wakeup();
                            }
                        }
                        // Send EOF marker with same retry logic
                        while (!queue.offer(EMPTY, 100, TimeUnit.MILLISECONDS)
                                && conn.key != null && conn.key.isValid()) {}
                        // Wake worker to process EOF immediately
                        selector.wakeup();
                    } catch (Exception e) {
                        log.error("Zeph reader error: " + e.getMessage());
                        // On the error path, a plain non-blocking offer is used, so the EOF marker
                        // is lost if the queue is full at that moment.
                        queue.offer(EMPTY); // Signal EOF on error, blocking not needed for error case
                    } finally {
                        conn.streamingReaderDone = true;
                        try { stream.close(); } catch (Exception e) {}
                    }
                });
            }

            // Zeph: Non-blocking poll from queue (no busy-wait)
            byte[] data = conn.streamingQueue.poll();
            if (data == null) {
                // No data yet - remove OP_WRITE to avoid busy-loop
                // wakeup() from reader will re-enable when data arrives
                conn.lastActivity = loopTimestamp;
                // The flag is set before the second poll so that a chunk queued in between is not
                // missed. Either the second poll sees it, or the reader sees the flag and wakes
                // the selector.
                conn.waitingForStreamingData = true;
                // Double-check: reader might have added data between poll() and setting flag
                data = conn.streamingQueue.poll();
                if (data == null) {
                    // If new data arrives, the reader calls wakeup() which ends this select()
                    try {
                        if (conn.streamingRequest) {
                            // With interest set to 0, the selector never reports this key.
                            // Streaming resumes only when checkCompletedStreamingHandlers sees a
                            // non-empty queue and restores OP_WRITE.
                            conn.key.interestOps(SelectionKey.OP_READ); // Stop OP_WRITE (handled by worker)
                        } else {
                            conn.key.interestOps(0); // Sleep completely until reader wakeup()
                        }
                    } catch (java.nio.channels.CancelledKeyException e) {}
                    return true; // Keep streaming active
                }
                // Got data on second poll
                conn.waitingForStreamingData = false;
            } else {
                conn.waitingForStreamingData = false;
            }

            if (data.length == 0) {
                // EOF marker received
                if (conn.useChunkedEncoding) {
                    // The chunked terminator "0\r\n\r\n" is queued, and true is returned so it
                    // is flushed. The body is done, so the next write goes back to reading.
                    conn.pendingWrite = java.nio.ByteBuffer.wrap("0\r\n\r\n".getBytes());
                    conn.streamingBody = null;
                    conn.streamingQueue = null;
                    return true;
                }
                conn.streamingBody = null;
                conn.streamingQueue = null;
                return false;
            }

            // Have data - prepare for writing
            if (conn.useChunkedEncoding) {
                // Optimization: Pre-allocate full buffer (header + data + footer) to avoid garbage from concatenation
                String header = Integer.toHexString(data.length) + "\r\n";
                byte[] headerBytes = header.getBytes();
                byte[] footer = "\r\n".getBytes();

                java.nio.ByteBuffer chunk = java.nio.ByteBuffer.allocate(headerBytes.length + data.length + footer.length);
                chunk.put(headerBytes);
                chunk.put(data);
                chunk.put(footer);
                chunk.flip();

                conn.pendingWrite = chunk;
            } else {
                conn.pendingWrite = java.nio.ByteBuffer.wrap(data);
            }

            try {
                int ops = SelectionKey.OP_WRITE;
                if (conn.streamingRequest) ops |= SelectionKey.OP_READ; // Keep reading for streaming request
                conn.key.interestOps(ops);
            } catch (java.nio.channels.CancelledKeyException e) {}
            return true;
        }

        /**
         * This polls every connection's handler future once per loop, as the second pass of
         * checkCompletedStreamingHandlers, and answers the next pipelined request after each.
         */
        private void checkCompletedHandlers() {
            for (NioConnection conn : connections.values()) {
                if (conn.handlerFuture != null && conn.handlerFuture.isDone()) {
                    processHandlerResult(conn);
                    resumeReading(conn);
                }
            }
        }

        /**
         * The order of the three passes matters. HTTP/2 handler output first, then finished
         * HTTP/1.1 handlers (which may start a streaming body), then re-arming connections whose
         * reader has queued data.
         */
        private void checkCompletedStreamingHandlers() {
            // First, process HTTP/2 completed streaming handlers and send their responses
            for (NioConnection conn : connections.values()) {
                if (conn.isHttp2 && conn.http2Handler != null) {
                    conn.http2Handler.checkCompletedStreamingHandlers();
                    if (conn.http2Handler.hasPendingResponses()) {
                        // Generate and write the response
                        try {
                            byte[] response = conn.http2Handler.processData(new byte[0]);
                            if (response != null && response.length > 0) {
                                appendPendingWrite(conn, response);
                                try {
                                    conn.key.interestOps(SelectionKey.OP_WRITE);
                                } catch (java.nio.channels.CancelledKeyException e) {}
                            }
                        } catch (Exception e) {
                            closeConnection(conn);
                        }
                    }
                }
            }

            // Then check HTTP/1.1 handler completion (before waitingForStreamingData check)
            checkCompletedHandlers();

            // Finally, check connections waiting for streaming data (HTTP/1.1 path)
            for (NioConnection conn : connections.values()) {
                if (conn.waitingForStreamingData) {
                    if (conn.streamingQueue != null && !conn.streamingQueue.isEmpty()) {
                        conn.waitingForStreamingData = false;
                        try {
                            if (conn.streamingRequest) {
                                conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                            } else {
                                conn.key.interestOps(SelectionKey.OP_WRITE);
                            }
                        } catch (java.nio.channels.CancelledKeyException e) {}
                    }
                }
            }
        }

        /**
         * Takes a finished handler's response onto the worker thread. It either writes it, starts
         * streaming it, or completes a pending h2c upgrade. This must only be called once
         * handlerFuture.isDone(), because get() would block the selector otherwise.
         */
        private void processHandlerResult(NioConnection conn) {
            try {
                HttpResponse response = conn.handlerFuture.get();
                conn.handlerFuture = null;
                // A null result means the handler thread already wrote the whole response itself,
                // or failed to; if it closed the channel, the worker drops the connection too.
                if (response == null) {
                    if (!conn.channel.isOpen()) {
                        closeConnection(conn);
                    }
                    return;
                }

                // Streaming request complete when response doesn't depend on remaining body
                // - Either fully drained (requestBodyComplete)
                // - Or response is buffered (not streaming), so body not needed
                if (conn.requestBodyComplete || !response.isStreaming()) {
                    conn.streamingRequest = false;
                }

                // h2c upgrade - switch to HTTP/2 mode
                if (conn.http2Handler != null) {
                    conn.isHttp2 = true;
                    conn.h2cUpgradePending = false;

                    // Upgrade response on stream 1
                    conn.http2Handler.queueUpgradeResponse(response);
                    byte[] http2Response;
                    try {
                        http2Response = conn.http2Handler.processData(new byte[0]);
                        if (http2Response == null) {
                            http2Response = new byte[0];
                        }
                    } catch (Exception e) {
                        http2Response = new byte[0];
                    }
                    // Build complete upgrade response (101 + settings + HTTP/2 response)
                    byte[] combined = H2cUpgradeHelper.buildUpgradeResponseWithData(conn.http2Handler, http2Response);
                    conn.pendingWrite = java.nio.ByteBuffer.wrap(combined);
                    conn.http1Handler.reset();
                    try {
                        conn.key.interestOps(SelectionKey.OP_WRITE);
                    } catch (java.nio.channels.CancelledKeyException e) {}
                    return;
                }

                // A cached response already has its Connection header encoded, set on the handler
                // thread, so it is left as is.
                if (!response.isCached()) {
                    if (conn.isKeepAlive()) {
                        response.setHeader("Connection", "keep-alive");
                    } else {
                        response.setHeader("Connection", "close");
                    }
                }

                if (!conn.isKeepAlive()) {
                    conn.closeAfterWrite = true;
                }

                // Try eager write for non-streaming responses
                if (!response.isStreaming() && !response.hasBodyWriter()) {
                    if (eagerWrite(conn, response)) {
                        // http1Handler is only reset once the request body is fully consumed.
                        // Resetting earlier would drop parser state for body bytes still to come.
                        if (conn.requestBodyComplete) {
                            conn.http1Handler.reset();
                        }
                        return; // Fully written, stop here
                    }
                }

                // Streaming or partial write - use normal path
                prepareResponse(conn, response);
                if (conn.requestBodyComplete) {
                    conn.http1Handler.reset();
                }
            } catch (Exception e) {
                log.error("Error processing handler result: " + e.getMessage(), e);
                conn.handlerFuture = null;
                conn.streamingRequest = false;  // Clean up on error
                HttpResponse response = HttpResponse.serverError();
                response.setHeader("Connection", "close");
                conn.closeAfterWrite = true;
                prepareResponse(conn, response);
                conn.http1Handler.reset();
            }
        }

        private void closeConnection(NioConnection conn) {
            connections.remove(conn.channel);
            conn.close();
        }

        /**
         * Check all connections for idle timeout and close stale ones.
         */
        private void checkIdleTimeouts() {
            if (idleTimeoutMs <= 0) return;

            // The idle check uses a fresh clock, not loopTimestamp, although lastActivity is
            // usually stamped with loopTimestamp. Times can therefore differ by the length of one
            // loop iteration.
            long now = System.currentTimeMillis();
            for (NioConnection conn : connections.values()) {
                long idleTime = now - conn.lastActivity;
                if (idleTime > idleTimeoutMs) {
                    // Don't close connections with active handlers or streaming
                    if (conn.handlerFuture != null && !conn.handlerFuture.isDone()) continue;
                    if (conn.streamingBody != null) continue;
                    if (conn.waitingForStreamingData) continue;
                    if (conn.streamingRequest) continue;
                    // Don't close HTTP/2 connections with pending streaming or active handlers
                    if (conn.isHttp2 && conn.http2Handler != null) {
                        if (conn.http2Handler.hasPendingStreaming() || conn.http2Handler.hasPendingStreamingHandlers()) {
                            continue;
                        }
                    }

                    log.debug("Closing idle connection " + conn.id + " after timeout");
                    closeConnection(conn);
                }
            }
        }

        private void sendTlsErrorResponse(NioConnection conn) {
            String body = "This server does not support HTTPS on this port. Use HTTP instead.\n";
            // Content-Length uses the String length, which equals the byte count only because the
            // body is plain ASCII.
            String response = "HTTP/1.1 400 Bad Request\r\n" +
                             "Content-Type: text/plain\r\n" +
                             "Content-Length: " + body.length() + "\r\n" +
                             "Connection: close\r\n" +
                             "\r\n" + body;
            conn.pendingWrite = java.nio.ByteBuffer.wrap(response.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            conn.closeAfterWrite = true;
            try {
                conn.key.interestOps(SelectionKey.OP_WRITE);
            } catch (java.nio.channels.CancelledKeyException e) {
                // Key was cancelled (connection closed), ignore
            }
        }

        private void handleHttp2PriorKnowledge(NioConnection conn, byte[] data) {
            // The completion callback wakes this worker's selector, so a finished HTTP/2 handler
            // is picked up by checkCompletedStreamingHandlers instead of waiting for the next I/O
            // event.
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode, dispatchAll);
            conn.http2Handler.setHandlerCompletionCallback(selector::wakeup);  // Zeph: wake on handler completion
            conn.isHttp2 = true;
            // The preface bytes go to the HTTP/2 handler, and the HTTP/1.1 parser is reset so that
            // none of its state remains.
            conn.http1Handler.reset();

            try {
                byte[] response = conn.http2Handler.processData(data);
                if (response != null && response.length > 0) {
                    conn.pendingWrite = java.nio.ByteBuffer.wrap(response);
                    try {
                        conn.key.interestOps(SelectionKey.OP_WRITE);
                    } catch (java.nio.channels.CancelledKeyException e) {
                        // Key was cancelled (connection closed), ignore
                    }
                }
            } catch (Http2FrameReader.Http2Exception e) {
                closeConnection(conn);
            }
        }

        private void handleH2cUpgrade(NioConnection conn, HttpRequest request) {
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode, dispatchAll);
            conn.http2Handler.setHandlerCompletionCallback(selector::wakeup);  // Zeph: wake on handler completion
            conn.isHttp2 = true;
            conn.http2Handler.setupUpgradeStream(request);
            conn.http1Handler.reset();

            // Send 101 Switching Protocols
            conn.pendingWrite = java.nio.ByteBuffer.wrap(H2cUpgradeHelper.buildUpgradeResponse(conn.http2Handler));
            try {
                conn.key.interestOps(SelectionKey.OP_WRITE);
            } catch (java.nio.channels.CancelledKeyException e) {
                // Key was cancelled (connection closed), ignore
            }
        }

        private void handleH2cUpgradeWithBodyComplete(NioConnection conn, HttpRequest request) {
            // Upgrade request has body that's already complete
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode, dispatchAll);
            conn.http2Handler.setHandlerCompletionCallback(selector::wakeup);
            conn.http2Handler.setUpgradeBodyAlreadyHandled();
            conn.isHttp2 = true;
            conn.http2Handler.setupUpgradeStream(request);

            // Call handler now that body is complete
            HttpResponse response;
            try {
                // The handler runs synchronously on the worker thread here, because the body was
                // already fully received with the upgrade request.
                response = handler.apply(request);
            } catch (Exception e) {
                response = HttpResponse.serverError();
            }
            conn.http2Handler.queueUpgradeResponse(response);

            byte[] http2Response;
            try {
                http2Response = conn.http2Handler.processData(new byte[0]);
            } catch (Exception e) {
                closeConnection(conn);
                return;
            }
            conn.http1Handler.reset();

            // Send 101 + SETTINGS + HTTP/2 response
            conn.pendingWrite = java.nio.ByteBuffer.wrap(H2cUpgradeHelper.buildUpgradeResponseWithData(conn.http2Handler, http2Response != null ? http2Response : new byte[0]));
            try {
                conn.key.interestOps(SelectionKey.OP_WRITE);
            } catch (java.nio.channels.CancelledKeyException e) {
                // Key was cancelled (connection closed), ignore
            }
        }

        private void handleH2cUpgradeWithBody(NioConnection conn, HttpRequest request) {
            // For streaming mode - body will follow, set up upgrade and wait
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode, dispatchAll);
            conn.http2Handler.setHandlerCompletionCallback(selector::wakeup);  // Zeph: wake on handler completion

            // Tell upgrade handler to queue responses instead of calling handler
            // (the HTTP/1.1 handler will call it when body is complete)
            conn.http2Handler.setUpgradeBodyAlreadyHandled();

            // Set flag - don't mark as HTTP/2 until the body is complete
            conn.h2cUpgradePending = true;
            conn.http2Handler.setupUpgradeStream(request);
        }

        private void handleHttp2Read(NioConnection conn, byte[] data) {
            try {
                byte[] response = conn.http2Handler.processData(data);
                if (response != null && response.length > 0) {
                    appendPendingWrite(conn, response);
                    try {
                        conn.key.interestOps(SelectionKey.OP_WRITE);
                    } catch (java.nio.channels.CancelledKeyException e) {
                        // Key was cancelled (connection closed), ignore
                    }
                } else if (conn.http2Handler.isClosed()) {
                    // Handler closed with no pending responses - close immediately
                    closeConnection(conn);
                    return;
                }
                // Check for deferred streaming (DATA cycling) - generate chunk immediately
                if (conn.http2Handler.hasPendingStreaming()) {
                    byte[] streamingData = conn.http2Handler.continueStreaming();
                    if (streamingData != null && streamingData.length > 0) {
                        appendPendingWrite(conn, streamingData);
                        try {
                            conn.key.interestOps(SelectionKey.OP_WRITE);
                        } catch (java.nio.channels.CancelledKeyException e) {}
                    } else if (conn.http2Handler.isWaitingForWindow()) {
                        // Waiting for WINDOW_UPDATE, need to also read
                        try {
                            conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        } catch (java.nio.channels.CancelledKeyException e) {}
                    }
                }
            } catch (Http2FrameReader.Http2Exception e) {
                // Protocol error - send GOAWAY; handleWrite closes the connection once it is out
                appendPendingWrite(conn, conn.http2Handler.close(e.getErrorCode()));
                conn.key.interestOps(SelectionKey.OP_WRITE);
            }
        }

        /**
         * Queues bytes behind whatever an earlier partial write left unsent, so that frame order
         * on the wire is kept.
         */
        private void appendPendingWrite(NioConnection conn, byte[] bytes) {
            if (conn.pendingWrite != null && conn.pendingWrite.hasRemaining()) {
                conn.pendingWrite = java.nio.ByteBuffer.allocate(conn.pendingWrite.remaining() + bytes.length)
                        .put(conn.pendingWrite).put(bytes).flip();
            } else {
                conn.pendingWrite = java.nio.ByteBuffer.wrap(bytes);
            }
        }

        void stop() {
            // stop only wakes the selector. The loop exits because running is already false, and
            // the selector itself is closed later in close().
            selector.wakeup();
        }

        void close() {
            for (NioConnection conn : connections.values()) {
                conn.close();
            }
            connections.clear();

            try { selector.close(); } catch (IOException e) {}
        }
    }

    /** Connection state */
    private class NioConnection {
        final SocketChannel channel;
        final long id;
        final SelectionKey key;
        final Http1Handler http1Handler;
        java.nio.ByteBuffer pendingWrite;
        boolean closeAfterWrite = false;
        /**
         * lastActivity is volatile because handler threads update it after an eager write, while
         * the worker's idle check reads it.
         */
        volatile long lastActivity = System.currentTimeMillis();

        // Streaming state
        InputStream streamingBody;
        boolean useChunkedEncoding;
        byte[] streamingBuffer;
        Future<byte[]> streamingReadFuture;
        BlockingQueue<byte[]> streamingQueue;  // Zeph: buffered data from reader
        volatile boolean streamingReaderDone = false;  // Zeph: set when reader finished
        /**
         * This flag is written by the worker and read by the reader thread, which decides whether
         * to wake the selector. It must therefore stay volatile.
         */
        volatile boolean waitingForStreamingData = false;  // Zeph: throttle - skip polling when reader not notified

        // Streaming request
        Future<HttpResponse> handlerFuture;
        boolean streamingRequest = false;
        boolean requestBodyComplete = false;  // Track if body was fully drained (streaming requests)

        // HTTP/2 state
        boolean isHttp2 = false;
        boolean h2cUpgradePending = false;  // h2c upgrade in progress, waiting for body to complete
        Http2ServerHandler http2Handler;
        byte[] pendingHttp2Data;  // Incomplete frame data from previous read

        NioConnection(SocketChannel channel, long id, SelectionKey key) {
            this.channel = channel;
            this.id = id;
            this.key = key;
            this.http1Handler = new Http1Handler(handler, port, streamingMode, maxBodySize);
        }

        void updateActivity() {
            this.lastActivity = System.currentTimeMillis();
        }

        boolean isTimedOut() {
            if (idleTimeoutMs <= 0) return false;
            return (System.currentTimeMillis() - lastActivity) > idleTimeoutMs;
        }

        boolean isKeepAlive() {
            return http1Handler.isKeepAlive();
        }

        void close() {
            try {
                key.cancel();
                channel.close();
            } catch (IOException e) {}

            if (streamingBody != null) {
                try { streamingBody.close(); } catch (IOException e) {}
            }

            http1Handler.close();
            if (http2Handler != null) {
                // Its close() waits for the connection's running handlers, so it runs off the worker
                Thread closer = new Thread(http2Handler::close, "zeph-h2-close");
                closer.setDaemon(true);
                closer.start();
            }
        }
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler) throws IOException {
        this(host, port, numWorkers, handler, false, false, -1, DEFAULT_IDLE_TIMEOUT_MS, -1);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler,
                         boolean streamingMode) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, false, -1, DEFAULT_IDLE_TIMEOUT_MS, -1);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler,
                         boolean streamingMode,
                         boolean reusePort) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, reusePort, -1, DEFAULT_IDLE_TIMEOUT_MS, -1);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler,
                         boolean streamingMode,
                         boolean reusePort,
                         long maxBodySize) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, reusePort, maxBodySize, DEFAULT_IDLE_TIMEOUT_MS, -1);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler,
                         boolean streamingMode,
                         boolean reusePort,
                         long maxBodySize,
                         int idleTimeoutMs) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, reusePort, maxBodySize, idleTimeoutMs, -1);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                         Function<HttpRequest, HttpResponse> handler,
                         boolean streamingMode,
                         boolean reusePort,
                         long maxBodySize,
                         int idleTimeoutMs,
                         int handlerThreads) throws IOException {
        this.host = host;
        this.port = port;
        this.numWorkers = numWorkers;
        this.handler = handler;
        this.streamingMode = streamingMode;
        this.maxBodySize = maxBodySize;
        this.idleTimeoutMs = idleTimeoutMs;
        // If handlerThreads is not positive, the pool size defaults to twice the worker count. For
        // example, 4 workers give 8 handler threads.
        this.handlerThreads = handlerThreads > 0 ? handlerThreads : numWorkers * 2;

        // Create handler executor when:
        // - streamingMode (dispatching handles body reading)
        // - handlerThreads > 0 (explicitly requested async handling)
        if (streamingMode || handlerThreads > 0) {
            this.handlerExecutor = Executors.newFixedThreadPool(this.handlerThreads, r -> {
                Thread t = new Thread(r, "zeph-nio-handler");
                t.setDaemon(true);
                return t;
            });
        } else {
            this.handlerExecutor = null;
        }

        // Create workers
        this.workers = new NioWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            workers[i] = new NioWorker(i);
        }

        // Create single ServerSocketChannel
        InetAddress bindAddr = InetAddress.getByName(host);
        // The channel's protocol family must match the bind address, or binding an IPv6 host to an
        // IPv4 channel would fail.
        StandardProtocolFamily family = (bindAddr instanceof java.net.Inet6Address)
            ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET;
        this.serverChannel = ServerSocketChannel.open(family);
        serverChannel.configureBlocking(false);
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // SO_REUSEPORT is best effort. Platforms that reject it silently fall back to a normal
        // bind.
        if (reusePort) {
            try {
                serverChannel.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            } catch (UnsupportedOperationException e) {
                // Fallback on platforms that don't support it
            }
        }
        try {
            serverChannel.bind(new java.net.InetSocketAddress(host, port));
        } catch (IOException e) {
            // A failed bind, such as a port in use, closes what was opened above
            serverChannel.close();
            for (NioWorker worker : workers) {
                worker.close();
            }
            if (handlerExecutor != null) {
                handlerExecutor.shutdown();
            }
            throw e;
        }

        // Create acceptor selector
        this.acceptorSelector = Selector.open();
        serverChannel.register(acceptorSelector, SelectionKey.OP_ACCEPT);

        this.acceptorThread = new Thread(this::acceptLoop, "zeph-nio-acceptor");

        log.info("HTTP Server (NIO) listening on " + host + ":" + port +
                 " with " + numWorkers + " workers" +
                 (this.handlerExecutor != null ? ", " + this.handlerThreads + " handler threads" : "") +
                 (streamingMode ? " (streaming mode)" : ""));
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                int ready = acceptorSelector.select();

                if (ready > 0) {
                    Set<SelectionKey> selectedKeys = acceptorSelector.selectedKeys();
                    Iterator<SelectionKey> iter = selectedKeys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        iter.remove();

                        if (key.isAcceptable()) {
                            SocketChannel clientChannel = serverChannel.accept();
                            if (clientChannel != null) {
                                long connId = connectionIdGenerator.incrementAndGet();

                                // Distribute to worker round-robin
                                int workerIdx = Math.abs(nextWorker.getAndIncrement() % numWorkers);
                                workers[workerIdx].addConnection(clientChannel, connId);
                            }
                        }
                    }
                }
            } catch (java.nio.channels.ClosedSelectorException e) {
                break;
            } catch (Exception e) {
                if (running.get()) {
                    log.error("NIO Acceptor error: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void run() {
        // running must be true before the threads start, because both loops exit right away when
        // it is false.
        running.set(true);

        // Start workers
        for (NioWorker worker : workers) {
            worker.start();
        }

        // Start acceptor
        acceptorThread.start();

        log.info("HTTP Server (NIO) started with " + numWorkers + " workers");

        // Block until stopped
        try {
            // run blocks the caller until the acceptor thread ends, which happens after stop()
            // wakes it with running cleared.
            acceptorThread.join();
        } catch (InterruptedException e) {}
    }

    @Override
    public void stop() {
        running.set(false);
        acceptorSelector.wakeup();

        for (NioWorker worker : workers) {
            worker.stop();
        }

        try {
            serverChannel.close();
        } catch (IOException e) {}
    }

    @Override
    public boolean gracefulShutdown(long timeoutMs) {
        log.info("Initiating graceful shutdown (timeout: " + timeoutMs + "ms)");
        draining.set(true);

        // Stop accepting new connections
        try {
            // Closing the server channel stops new accepts while the workers keep serving existing
            // connections until their count reaches zero.
            serverChannel.close();
        } catch (IOException e) {}

        // Wait for active connections to drain
        long deadline = System.currentTimeMillis() + timeoutMs;
        int lastCount = -1;

        while (System.currentTimeMillis() < deadline) {
            int activeCount = getActiveConnectionCount();

            if (activeCount == 0) {
                log.info("Graceful shutdown complete - all connections drained");
                stop();
                return true;
            }

            if (activeCount != lastCount) {
                log.info("Graceful shutdown: " + activeCount + " connections remaining");
                lastCount = activeCount;
            }

            // Wake up workers to re-evaluate
            for (NioWorker worker : workers) {
                worker.selector.wakeup();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Timeout reached
        int remaining = getActiveConnectionCount();
        log.warn("Graceful shutdown timeout - " + remaining + " connections forcibly closed");
        stop();
        return false;
    }

    @Override
    public int getActiveConnectionCount() {
        int count = 0;
        for (NioWorker worker : workers) {
            count += worker.connections.size();
        }
        return count;
    }

    @Override
    public boolean isDraining() {
        return draining.get();
    }

    @Override
    public void close() {
        stop();

        try {
            acceptorThread.join(2000);
            for (NioWorker worker : workers) {
                // Workers get an interrupt as well as the wakeup from stop(), and up to one second
                // each to leave their loop before their selectors and connections are closed.
                worker.thread.interrupt();
                worker.thread.join(1000);
            }
        } catch (InterruptedException e) {}

        for (NioWorker worker : workers) {
            worker.close();
        }

        try {
            acceptorSelector.close();
        } catch (IOException e) {}

        if (handlerExecutor != null) {
            handlerExecutor.shutdown();
            try {
                if (!handlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    handlerExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                handlerExecutor.shutdownNow();
            }
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Set whether all requests (including small GET requests) should be dispatched to the handler
     * thread pool.
     * This is useful for handlers that do I/O (file serving, database queries, etc.).
     *
     * @param dispatchAll true to dispatch all requests to handler thread pool
     */
    public void setDispatchAll(boolean dispatchAll) {
        this.dispatchAll = dispatchAll;
    }

    public boolean isDispatchAll() {
        return dispatchAll;
    }

    /**
     * Set a custom predicate to determine which requests should be dispatched to the handler
     * thread pool. This is useful to dispatch only specific paths (e.g., only /file/ paths)
     * while handling other requests in the fast path.
     *
     * @param predicate returns true if the request should be dispatched to handler threads
     */
    public void setDispatchPredicate(Predicate<HttpRequest> predicate) {
        this.dispatchPredicate = predicate;
    }

    public static void main(String[] args) {
        int port = 8080;
        int workers = Runtime.getRuntime().availableProcessors();

        if (args.length > 0) port = Integer.parseInt(args[0]);
        if (args.length > 1) workers = Integer.parseInt(args[1]);

        log.info("Starting NIO HTTP Server");
        log.info("Port: " + port + ", Workers: " + workers);

        try {
            HttpServerNio server = new HttpServerNio(
                "0.0.0.0", port, workers,
                request -> {
                    String path = request.getPath();
                    HttpResponse response;

                    switch (path) {
                        case "/", "/hello" -> response = HttpResponse.ok("Hello from Zeph NIO!");
                        case "/json" -> response = HttpResponse.json("{\"message\": \"Hello!\"}");
                        default -> response = HttpResponse.notFound();
                    }

                    return response;
                }
            );

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Shutting down...");
                server.stop();
                server.close();
            }));

            server.run();
        } catch (Exception e) {
            log.error("Error: " + e.getMessage(), e);
        }
    }
}
