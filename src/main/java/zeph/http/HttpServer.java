package zeph.http;

/**
 * HTTP server.
 */
public interface HttpServer extends AutoCloseable {

    void run();

    void stop();

    // ========== AutoCloseable ==========

    /**
     * Stop the server (supports try-with-resources).
     */
    @Override
    void close();

    /**
     * Get the port the server is listening on.
     */
    int getPort();

    /**
     * Get the host the server is bound to.
     */
    String getHost();

    /**
     * Check if the server is currently running.
     */
    boolean isRunning();

    // ========== Graceful Shutdown ==========

    /**
     * Initiate graceful shutdown.
     * <p>
     * The default implementation just stops the server and returns true.
     *
     * @param timeoutMs maximum time to wait for connections to drain (milliseconds)
     * @return true if all connections drained gracefully, false if timeout was reached
     */
    default boolean gracefulShutdown(long timeoutMs) {
        // The default does not wait for connections to drain, so it always reports success and
        // ignores timeoutMs.
        stop();
        return true;
    }

    /**
     * Get the number of active connections.
     * Useful for monitoring during graceful shutdown.
     *
     * @return the number of connections currently being handled
     */
    default int getActiveConnectionCount() {
        // Implementations without tracking report zero.
        return 0; // Default: not tracked
    }

    /**
     * Check if the server is in drain mode (shutdown initiated but connections not
     * yet closed).
     *
     * @return true if draining existing connections
     */
    default boolean isDraining() {
        return false; // Default: not supported
    }

    // ========== Fluent Builder ==========

    /**
     * Builder for HTTP server configuration.
     */
    class Builder {
        /**
         * The default host binds all IPv4 interfaces.
         */
        private String host = "0.0.0.0";
        private int port = 8080;
        /**
         * There is one worker per available processor by default.
         */
        private int workers = Runtime.getRuntime().availableProcessors();
        private java.util.function.Function<zeph.http.HttpRequest, zeph.http.HttpResponse> handler;
        private boolean streamingMode = false;
        /**
         * -1 is the default for an unset body-size limit, passed on unchanged to HttpServerNio.
         */
        private long maxBodySize = -1;
        private int idleTimeoutMs = HttpServerNio.DEFAULT_IDLE_TIMEOUT_MS;
        /**
         * This defaults to true, so every request is dispatched unless dispatchAll(false) is
         * called.
         */
        private boolean dispatchAll = true;
        /**
         * -1 is passed through unchanged when no handler-thread count is set.
         */
        private int handlerThreads = -1;
        private java.util.function.Predicate<zeph.http.HttpRequest> dispatchPredicate = null;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder workers(int workers) {
            this.workers = workers;
            return this;
        }

        public Builder handler(java.util.function.Function<zeph.http.HttpRequest, zeph.http.HttpResponse> handler) {
            this.handler = handler;
            return this;
        }

        public Builder streamingMode(boolean streamingMode) {
            this.streamingMode = streamingMode;
            return this;
        }

        public Builder maxBodySize(long maxBodySize) {
            this.maxBodySize = maxBodySize;
            return this;
        }

        public Builder idleTimeout(int idleTimeoutMs) {
            this.idleTimeoutMs = idleTimeoutMs;
            return this;
        }

        public Builder dispatchAll(boolean dispatchAll) {
            this.dispatchAll = dispatchAll;
            return this;
        }

        public Builder handlerThreads(int handlerThreads) {
            this.handlerThreads = handlerThreads;
            return this;
        }

        public Builder dispatchPredicate(java.util.function.Predicate<zeph.http.HttpRequest> predicate) {
            this.dispatchPredicate = predicate;
            return this;
        }

        public HttpServer build() throws Exception {
            // This fails fast before any socket work is done in the server constructor.
            if (handler == null) {
                throw new IllegalStateException("Handler must be set");
            }
            // The positional false argument is fixed here and cannot be set from this builder.
            HttpServerNio server = new HttpServerNio(host, port, workers, handler, streamingMode,
                    false, maxBodySize, idleTimeoutMs, handlerThreads);
            // The setter is called only when the flag is true, so false leaves the server at its
            // own default.
            if (dispatchAll) {
                server.setDispatchAll(true);
            }
            if (dispatchPredicate != null) {
                server.setDispatchPredicate(dispatchPredicate);
            }
            return server;
        }
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Create a server with default configuration.
     */
    static HttpServer create(int port, java.util.function.Function<zeph.http.HttpRequest, zeph.http.HttpResponse> handler) throws Exception {
        return builder().port(port).handler(handler).build();
    }
}
