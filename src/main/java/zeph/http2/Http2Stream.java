package zeph.http2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import zeph.http.HttpRequest;

/**
 * One HTTP/2 stream opened by the client: its state, request headers and body, and its send
 * window.
 *
 * <p>The worker thread changes the stream; a handler thread may read the headers, the streaming
 * body and the flags.</p>
 */
public class Http2Stream {

    /**
     * Stream states of RFC 7540 section 5.1 that a client-opened stream can be in (it is created
     * when its HEADERS arrive, so it is never idle).
     */
    enum State { OPEN, HALF_CLOSED_REMOTE, HALF_CLOSED_LOCAL, CLOSED }

    private final int streamId;
    private final List<String[]> requestHeaders;
    // Created eagerly so a handler thread can take it at any time.
    private final HttpRequest.BodyStream streamingBody = new HttpRequest.BodyStream();
    /**
     * Starts with no capacity, so a stream with no buffered body allocates nothing for it.
     */
    private final ByteArrayOutputStream bufferedBody = new ByteArrayOutputStream(0);
    private volatile State state = State.OPEN;
    private volatile boolean requestComplete;
    private volatile boolean streamingMode;
    // May go negative when the peer lowers SETTINGS_INITIAL_WINDOW_SIZE.
    private volatile int sendWindow;

    Http2Stream(int streamId, List<String[]> requestHeaders, int initialSendWindow) {
        this.streamId = streamId;
        this.requestHeaders = requestHeaders;
        this.sendWindow = initialSendWindow;
    }

    /** Returns the stream id. */
    public int getStreamId() { return streamId; }

    /** Returns the decoded request headers as {name, value} pairs, pseudo-headers included. */
    public List<String[]> getRequestHeaders() { return requestHeaders; }

    /** Returns the request body received so far in buffered mode (empty when none). */
    public byte[] getRequestBody() { return bufferedBody.toByteArray(); }

    /** Returns true once END_STREAM has been received. */
    public boolean isRequestComplete() { return requestComplete; }

    /** Returns the stream's send window. */
    public int getSendWindow() { return sendWindow; }

    /** Returns true when DATA goes to the streaming body instead of the buffered one. */
    public boolean isStreamingMode() { return streamingMode; }

    /**
     * Chooses where later DATA goes: the streaming body (true) or the buffered body (false).
     */
    public void setStreamingMode(boolean streamingMode) {
        this.streamingMode = streamingMode;
    }

    /**
     * Returns the streaming request body. Reads block until DATA arrives and give -1 after
     * END_STREAM (or after the stream was reset).
     */
    public InputStream getStreamingBodyInputStream() {
        return streamingBody;
    }

    State getState() { return state; }

    /** True while the client may still send DATA. */
    boolean isReceiving() {
        // HALF_CLOSED_LOCAL means only the server has ended its side.
        return state == State.OPEN || state == State.HALF_CLOSED_LOCAL;
    }

    /** True while the server may still send HEADERS and DATA. */
    boolean isSending() {
        return state == State.OPEN || state == State.HALF_CLOSED_REMOTE;
    }

    void receiveData(byte[] data) {
        // The mode is read per DATA frame; switching it mid-request splits the body, and bytes
        // already buffered are not moved.
        if (streamingMode) {
            streamingBody.append(data, 0, data.length);
        } else {
            bufferedBody.write(data, 0, data.length);
        }
    }

    /** END_STREAM received: the request is complete and the remote side closed. */
    void receiveEnd() {
        requestComplete = true;
        streamingBody.finish();
        // Only OPEN becomes half-closed; any other state, including a repeated END_STREAM, ends in
        // CLOSED.
        state = state == State.OPEN ? State.HALF_CLOSED_REMOTE : State.CLOSED;
    }

    /** END_STREAM sent: the local side closed. */
    void sendEnd() {
        // Same rule as receiveEnd: only OPEN becomes half-closed, anything else becomes CLOSED.
        state = state == State.OPEN ? State.HALF_CLOSED_LOCAL : State.CLOSED;
    }

    /** RST_STREAM sent or received; a reader of the streaming body then sees its end. */
    void close() {
        state = State.CLOSED;
        streamingBody.finish();
    }

    /**
     * Adds delta (negative to consume) to the send window.
     *
     * @return false, leaving the window unchanged, when it would pass 2^31-1
     */
    boolean addSendWindow(long delta) {
        // The sum is a long, so it cannot wrap; e.g. a window of 2^31-1 plus 1 returns false.
        // There is no lower bound, so consuming may go negative.
        long window = sendWindow + delta;
        if (window > Integer.MAX_VALUE) {
            return false;
        }
        // The read and the write are separate steps, so this relies on only the worker thread
        // changing the window.
        sendWindow = (int) window;
        return true;
    }
}
