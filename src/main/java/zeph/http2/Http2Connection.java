package zeph.http2;

import static zeph.http2.Http2FrameType.CONTINUATION;
import static zeph.http2.Http2FrameType.DATA;
import static zeph.http2.Http2FrameType.GOAWAY;
import static zeph.http2.Http2FrameType.HEADERS;
import static zeph.http2.Http2FrameType.PING;
import static zeph.http2.Http2FrameType.PUSH_PROMISE;
import static zeph.http2.Http2FrameType.RST_STREAM;
import static zeph.http2.Http2FrameType.SETTINGS;
import static zeph.http2.Http2FrameType.WINDOW_UPDATE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zeph.http2.Http2FrameReader.Http2Exception;
import zeph.http2.hpack.HpackDecoder;
import zeph.http2.hpack.HpackEncoder;

/**
 * The server side of one HTTP/2 connection at the frame level (RFC 7540): preface, SETTINGS,
 * streams, header blocks and flow control.
 *
 * <p>processFrame turns each received frame into stream events for the StreamHandler and returns
 * the frames to send back; the write methods put response frames into a caller's buffer.
 * Connection errors are thrown as Http2Exception, stream errors become RST_STREAM frames.</p>
 *
 * <p>Everything runs on the connection's worker thread, except getRemoteSettings() and
 * getAvailableSendWindow, which other threads may call.</p>
 */
public class Http2Connection {

    /**
     * Connection states.
     */
    public enum State { AWAITING_PREFACE, AWAITING_SETTINGS, OPEN, GOAWAY_SENT, CLOSED }

    /**
     * Receives stream events; all calls come from the worker thread. Must be set before frames
     * are processed.
     */
    public interface StreamHandler {
        /** A request is ready to be handled (in buffered mode: its whole body has arrived). */
        void onRequest(Http2Stream stream);

        /**
         * A new stream's headers are decoded. Returning true means the handler took the stream
         * (normally in streaming mode) and onRequest is not called for it.
         */
        boolean onHeadersComplete(Http2Stream stream);

        /** The body of a streaming-mode request has ended. */
        void onBodyComplete(Http2Stream stream);

        /** The send window of the stream may have grown. */
        void onWindowAvailable(int streamId);
    }

    /**
     * Initial flow-control window for the connection and for streams until SETTINGS change it.
     */
    private static final int DEFAULT_WINDOW = 65535;
    // The peer's HPACK decoder starts with a 4096-byte table; the encoder never uses more.
    private static final int MAX_ENCODER_TABLE = 4096;

    private final Http2Settings localSettings;
    private final Http2Settings remoteSettings = new Http2Settings();
    private final Http2FrameReader frameReader;
    private final Http2FrameWriter frameWriter = new Http2FrameWriter();
    private final HpackDecoder hpackDecoder;
    private final Map<Integer, Http2Stream> streams = new ConcurrentHashMap<>();
    private volatile State state = State.AWAITING_PREFACE;
    private volatile int connectionSendWindow = DEFAULT_WINDOW;
    private StreamHandler streamHandler;
    private Http2Stream upgradeStream;
    // Highest stream id the client has opened.
    private int lastStreamId;

    // The header block being received: its stream (0 when none), END_STREAM of its HEADERS, and
    // the fragments so far.
    private int headerBlockStreamId;
    private boolean headerBlockEndStream;
    private final ByteArrayOutputStream headerBlock = new ByteArrayOutputStream();

    // HPACK table size of the response encoder; when changed, the next header block announces it.
    private int encoderTableSize = MAX_ENCODER_TABLE;
    private boolean tableSizeChanged;

    /**
     * Creates a connection that will announce the given local settings.
     */
    public Http2Connection(Http2Settings local) {
        this.localSettings = local;
        this.frameReader = new Http2FrameReader(local.getMaxFrameSize());
        this.hpackDecoder = new HpackDecoder(local.getHeaderTableSize());
    }

    /** Returns the connection state. */
    public State getState() { return state; }

    /** Returns true until GOAWAY has been sent. */
    public boolean isOpen() {
        return state != State.GOAWAY_SENT && state != State.CLOSED;
    }

    /** Sets the receiver of stream events. */
    public void setStreamHandler(StreamHandler handler) { this.streamHandler = handler; }

    /** Returns the reader for incoming frames, limited to the local max frame size. */
    public Http2FrameReader getFrameReader() { return frameReader; }

    /** Returns the connection's frame writer. */
    public Http2FrameWriter getFrameWriter() { return frameWriter; }

    /** Returns the client's settings as received so far. */
    public Http2Settings getRemoteSettings() { return remoteSettings; }

    /** Returns stream 1 made from an HTTP/1.1 upgrade, or null. */
    public Http2Stream getUpgradeStream() { return upgradeStream; }

    /**
     * Checks and consumes the client connection preface.
     *
     * @return false, consuming nothing, while fewer than 24 bytes are there; true once consumed
     * @throws Http2Exception PROTOCOL_ERROR when the bytes are not the preface
     */
    public boolean processPreface(ByteBuffer buf) throws Http2Exception {
        byte[] preface = Http2FrameType.CONNECTION_PREFACE;
        // The bytes present are checked before returning false, so a wrong prefix fails without
        // waiting for all 24 bytes. The position is moved only on success.
        int n = Math.min(buf.remaining(), preface.length);
        for (int i = 0; i < n; i++) {
            if (buf.get(buf.position() + i) != preface[i]) {
                throw new Http2Exception(Http2Exception.PROTOCOL_ERROR, "Bad connection preface");
            }
        }
        if (n < preface.length) {
            return false;
        }
        buf.position(buf.position() + n);
        state = State.AWAITING_SETTINGS;
        return true;
    }

    /**
     * Writes the server preface: a SETTINGS frame with the local settings, then a connection
     * WINDOW_UPDATE raising the receive window to the local initial window size if that is larger.
     */
    public void writeServerPreface(ByteBuffer buf) {
        frameWriter.writeSettings(buf, localSettings);
        // SETTINGS_INITIAL_WINDOW_SIZE covers only streams; the connection window can only grow
        // through WINDOW_UPDATE. For example, 1048576 gives an update of 983041.
        int extra = localSettings.getInitialWindowSize() - DEFAULT_WINDOW;
        if (extra > 0) {
            frameWriter.writeWindowUpdate(buf, 0, extra);
        }
    }

    /**
     * Creates stream 1 from an HTTP/1.1 Upgrade: h2c request. Without a body the request is
     * complete at once; with one, the stream waits for DATA.
     */
    public void createUpgradeStream(List<String[]> headers, boolean hasBody) {
        // Uses the client's initial window as known at this point.
        Http2Stream stream = new Http2Stream(1, headers, remoteSettings.getInitialWindowSize());
        if (!hasBody) {
            stream.receiveEnd();
        }
        streams.put(1, stream);
        // Stream 1 is taken, so the client's next stream must be 3 or higher.
        lastStreamId = 1;
        upgradeStream = stream;
    }

    /**
     * Processes one received frame.
     *
     * @return the frames to send back (possibly none)
     * @throws Http2Exception on a connection error
     */
    public List<Http2Frame> processFrame(Http2Frame frame) throws Http2Exception {
        int type = frame.getType();
        // After the preface, the first frame must be a SETTINGS frame that is not an ACK.
        if (state == State.AWAITING_SETTINGS && (type != SETTINGS || frame.isAck())) {
            throw protocolError("First frame must be SETTINGS, got " + frame);
        }
        // Nothing may come between the frames of one header block.
        if (headerBlockStreamId != 0 && (type != CONTINUATION || frame.getStreamId() != headerBlockStreamId)) {
            throw protocolError("Expected CONTINUATION on stream " + headerBlockStreamId + ", got " + frame);
        }
        List<Http2Frame> out = new ArrayList<>(2);
        switch (type) {
            case DATA -> onData(frame, out);
            case HEADERS -> onHeaders(frame, out);
            case CONTINUATION -> onContinuation(frame, out);
            case SETTINGS -> onSettings(frame, out);
            case PING -> onPing(frame, out);
            case WINDOW_UPDATE -> onWindowUpdate(frame, out);
            case RST_STREAM -> onRstStream(frame);
            // The client closes the socket itself once it has what it wants.
            case GOAWAY -> requireConnectionStream(frame);
            case PUSH_PROMISE -> throw protocolError("A client cannot push");
            default -> { } // PRIORITY and unknown types are ignored
        }
        return out;
    }

    private void onSettings(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        requireConnectionStream(frame);
        if (frame.isAck()) {
            if (frame.getLength() != 0) {
                throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "SETTINGS ACK with payload");
            }
            return;
        }
        int oldWindow = remoteSettings.getInitialWindowSize();
        remoteSettings.apply(frame.getPayload());
        // Outgoing frames must not exceed the largest frame size the client accepts.
        frameWriter.setMaxFrameSize(remoteSettings.getMaxFrameSize());
        // Capped at 4096, so a client announcing a larger table does not make the encoder use
        // more.
        int tableSize = Math.min(remoteSettings.getHeaderTableSize(), MAX_ENCODER_TABLE);
        if (tableSize != encoderTableSize) {
            encoderTableSize = tableSize;
            tableSizeChanged = true;
        }
        // A new initial window size shifts every stream's send window by the difference.
        long delta = (long) remoteSettings.getInitialWindowSize() - oldWindow;
        if (delta != 0) {
            for (Http2Stream s : streams.values()) {
                // Only streams that can still send have a window to shift.
                if (!s.isSending()) {
                    continue;
                }
                if (!s.addSendWindow(delta)) {
                    throw new Http2Exception(Http2Exception.FLOW_CONTROL_ERROR, "Stream window over 2^31-1");
                }
                // Only a growing window can unblock a waiting sender.
                if (delta > 0) {
                    streamHandler.onWindowAvailable(s.getStreamId());
                }
            }
        }
        // Acknowledged only after the settings have been applied.
        out.add(Http2Frame.settingsAck());
        if (state == State.AWAITING_SETTINGS) {
            state = State.OPEN;
        }
    }

    private void onPing(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        requireConnectionStream(frame);
        if (frame.getLength() != 8) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "PING payload must be 8 bytes");
        }
        if (!frame.isAck()) {
            out.add(Http2Frame.pingAck(frame.getPayload()));
        }
    }

    private void onHeaders(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        int id = frame.getStreamId();
        if (id == 0) {
            throw protocolError("HEADERS on stream 0");
        }
        // With the PRIORITY flag, 5 bytes (stream dependency and weight) come before the header
        // fragment.
        byte[] fragment = content(frame, frame.hasPriority() ? 5 : 0);
        Http2Stream stream = streams.get(id);
        // HEADERS on a stream still receiving are trailers; otherwise the id must open a new stream.
        if (stream == null || !stream.isReceiving()) {
            // Client stream ids are odd and must increase.
            if ((id & 1) == 0 || id <= lastStreamId) {
                throw protocolError("HEADERS on stream " + id + " does not open a new client stream");
            }
            // Recorded before decoding, so a stream refused below still uses up its id.
            lastStreamId = id;
        }
        // Only HEADERS carries END_STREAM, so it is remembered for the CONTINUATION frames that
        // follow.
        headerBlockEndStream = frame.isEndStream();
        if (frame.isEndHeaders()) {
            onHeaderBlock(id, fragment, out);
        } else {
            headerBlockStreamId = id;
            headerBlock.reset();
            headerBlock.writeBytes(fragment);
        }
    }

    private void onContinuation(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        if (headerBlockStreamId == 0) {
            throw protocolError("Unexpected CONTINUATION");
        }
        // CONTINUATION has no padding, so its whole payload is fragment.
        headerBlock.writeBytes(frame.getPayload());
        if (frame.isEndHeaders()) {
            int id = headerBlockStreamId;
            // Cleared before decoding, so later frames are no longer held to CONTINUATION.
            headerBlockStreamId = 0;
            onHeaderBlock(id, headerBlock.toByteArray(), out);
        }
    }

    private void onHeaderBlock(int id, byte[] block, List<Http2Frame> out) throws Http2Exception {
        // Decoded in every case, so the HPACK table stays in step with the client's encoder.
        List<String[]> headers;
        try {
            headers = hpackDecoder.decode(block);
        } catch (IOException e) {
            throw new Http2Exception(Http2Exception.COMPRESSION_ERROR, "Bad header block: " + e.getMessage());
        }
        Http2Stream stream = streams.get(id);
        if (stream != null) {
            // Trailers are ignored, except that they can end the request.
            if (headerBlockEndStream && stream.isReceiving()) {
                endRequest(stream);
            }
            return;
        }
        // The block was already decoded, so the HPACK table is in step even for a refused stream.
        // The stream is not stored, and REFUSED_STREAM tells the client it may retry.
        if (activeStreamCount() >= localSettings.getMaxConcurrentStreams()) {
            out.add(Http2Frame.rstStream(id, Http2Exception.REFUSED_STREAM));
            return;
        }
        stream = new Http2Stream(id, headers, remoteSettings.getInitialWindowSize());
        streams.put(id, stream);
        // The handler sees the stream before receiveEnd, so it can choose streaming mode.
        boolean taken = streamHandler.onHeadersComplete(stream);
        if (headerBlockEndStream) {
            stream.receiveEnd();
            if (!taken) {
                streamHandler.onRequest(stream);
            } else if (stream.isStreamingMode()) {
                streamHandler.onBodyComplete(stream);
            }
        }
    }

    private void onData(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        int id = frame.getStreamId();
        // An even id, or one above lastStreamId, was never opened by the client, and that is a
        // connection error.
        if (id == 0 || (id & 1) == 0 || id > lastStreamId) {
            throw protocolError("DATA on stream " + id + " that the client never opened");
        }
        byte[] data = content(frame, 0);
        // The whole payload, padding included, counts against the windows; it is given back at
        // once so the client never stalls. Frames on closed streams count for the connection too.
        int length = frame.getLength();
        if (length > 0) {
            out.add(Http2Frame.windowUpdate(0, length));
        }
        Http2Stream stream = streams.get(id);
        // The connection window has already been returned; only this stream is reset.
        if (stream == null || !stream.isReceiving()) {
            out.add(Http2Frame.rstStream(id, Http2Exception.STREAM_CLOSED));
            return;
        }
        stream.receiveData(data);
        if (frame.isEndStream()) {
            endRequest(stream);
        } else if (length > 0) {
            out.add(Http2Frame.windowUpdate(id, length));
        }
    }

    private void endRequest(Http2Stream stream) {
        stream.receiveEnd();
        if (stream.isStreamingMode()) {
            streamHandler.onBodyComplete(stream);
        } else {
            streamHandler.onRequest(stream);
        }
    }

    private void onWindowUpdate(Http2Frame frame, List<Http2Frame> out) throws Http2Exception {
        if (frame.getLength() != 4) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "WINDOW_UPDATE payload must be 4 bytes");
        }
        // Masks off the reserved high bit.
        int increment = ByteBuffer.wrap(frame.getPayload()).getInt() & 0x7FFFFFFF;
        int id = frame.getStreamId();
        if (id == 0) {
            if (increment == 0) {
                throw protocolError("WINDOW_UPDATE with increment 0");
            }
            // The sum is computed in a long, so going past 2^31-1 is detected instead of wrapping.
            long window = (long) connectionSendWindow + increment;
            if (window > Integer.MAX_VALUE) {
                throw new Http2Exception(Http2Exception.FLOW_CONTROL_ERROR, "Connection window over 2^31-1");
            }
            connectionSendWindow = (int) window;
            // The connection window limits every stream, so every sending stream may now proceed.
            for (Http2Stream s : streams.values()) {
                if (s.isSending()) {
                    streamHandler.onWindowAvailable(s.getStreamId());
                }
            }
            return;
        }
        Http2Stream stream = streams.get(id);
        // Updates for unknown streams, or streams no longer sending, are dropped.
        if (stream == null || !stream.isSending()) {
            return;
        }
        // Errors on one stream only reset that stream.
        if (increment == 0 || !stream.addSendWindow(increment)) {
            stream.close();
            out.add(Http2Frame.rstStream(id, increment == 0
                    ? Http2Exception.PROTOCOL_ERROR : Http2Exception.FLOW_CONTROL_ERROR));
            return;
        }
        streamHandler.onWindowAvailable(id);
    }

    private void onRstStream(Http2Frame frame) throws Http2Exception {
        if (frame.getLength() != 4) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "RST_STREAM payload must be 4 bytes");
        }
        int id = frame.getStreamId();
        // An id above lastStreamId names an idle stream.
        if (id == 0 || id > lastStreamId) {
            throw protocolError("RST_STREAM on idle stream " + id);
        }
        Http2Stream stream = streams.get(id);
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Writes response headers (HEADERS plus CONTINUATION frames when the block is larger than the
     * client's max frame size).
     *
     * @throws Http2Exception STREAM_CLOSED when the stream is unknown or can no longer send
     */
    public void writeResponseHeaders(ByteBuffer buf, int streamId, List<String[]> headers, boolean endStream)
            throws Http2Exception {
        Http2Stream stream = sendingStream(streamId);
        if (tableSizeChanged) {
            // A changed table size must be announced at the start of the next header block.
            tableSizeChanged = false;
            HpackEncoder encoder = frameWriter.getHpackEncoder();
            // The size update bytes must come first in the block, so they are joined in front of
            // the encoded headers.
            byte[] update = encoder.encodeTableSizeUpdate(encoderTableSize);
            byte[] block = encoder.encode(headers);
            byte[] joined = Arrays.copyOf(update, update.length + block.length);
            System.arraycopy(block, 0, joined, update.length, block.length);
            frameWriter.writeHeaderBlock(buf, streamId, joined, endStream);
        } else {
            frameWriter.writeHeaders(buf, streamId, headers, endStream);
        }
        if (endStream) {
            stream.sendEnd();
        }
    }

    /**
     * Writes the given bytes as DATA and takes their length from the connection and stream send
     * windows. It does not check the windows: callers ask getAvailableSendWindow first.
     *
     * @throws Http2Exception STREAM_CLOSED when the stream is unknown or can no longer send
     */
    public void writeResponseData(ByteBuffer buf, int streamId, byte[] data, boolean endStream)
            throws Http2Exception {
        Http2Stream stream = sendingStream(streamId);
        frameWriter.writeData(buf, streamId, data, endStream);
        connectionSendWindow -= data.length;
        stream.addSendWindow(-data.length);
        if (endStream) {
            stream.sendEnd();
        }
    }

    /**
     * Returns how many DATA bytes may be sent on the stream now: the smaller of the connection
     * and stream send windows (the connection window for an unknown stream).
     */
    public int getAvailableSendWindow(int streamId) {
        Http2Stream stream = streams.get(streamId);
        int window = connectionSendWindow;
        // This can be zero or negative after a SETTINGS frame has shrunk the initial window.
        return stream == null ? window : Math.min(window, stream.getSendWindow());
    }

    /**
     * Writes RST_STREAM and closes the stream. Nothing is written for a stream that is unknown or
     * already closed, since no frame may be sent on a closed stream.
     */
    public void writeRstStream(ByteBuffer buf, int streamId, int errorCode) {
        Http2Stream stream = streams.get(streamId);
        if (stream != null && stream.getState() != Http2Stream.State.CLOSED) {
            frameWriter.writeRstStream(buf, streamId, errorCode);
            stream.close();
        }
    }

    /**
     * Writes GOAWAY with the last stream id the client opened and the given error code, and moves
     * to GOAWAY_SENT.
     */
    public void writeGoaway(ByteBuffer buf, int errorCode, String debugData) {
        frameWriter.writeGoaway(buf, lastStreamId, errorCode, debugData);
        // isOpen turns false, but processFrame still handles frames that arrive.
        state = State.GOAWAY_SENT;
    }

    /**
     * Drops closed streams.
     */
    public void cleanup() {
        // Once removed, later DATA for the stream gets STREAM_CLOSED, and later HEADERS for it
        // fail the lastStreamId check.
        streams.values().removeIf(s -> s.getState() == Http2Stream.State.CLOSED);
    }

    private Http2Stream sendingStream(int streamId) throws Http2Exception {
        Http2Stream stream = streams.get(streamId);
        if (stream == null || !stream.isSending()) {
            throw new Http2Exception(Http2Exception.STREAM_CLOSED, "Stream " + streamId + " is closed");
        }
        return stream;
    }

    /**
     * Closed streams still in the map do not count toward the concurrent stream limit.
     */
    private int activeStreamCount() {
        int n = 0;
        for (Http2Stream s : streams.values()) {
            if (s.getState() != Http2Stream.State.CLOSED) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns a DATA or HEADERS payload without its padding and the first skip bytes after the pad
     * length (the priority fields of HEADERS).
     */
    private static byte[] content(Http2Frame frame, int skip) throws Http2Exception {
        byte[] payload = frame.getPayload();
        int start = 0;
        int end = payload.length;
        if (frame.isPadded()) {
            int pad = payload.length > 0 ? payload[0] & 0xFF : 0;
            // The pad length byte takes one byte too. For example, a 10-byte payload with pad 9
            // leaves empty content, and pad 10 is rejected.
            if (payload.length == 0 || pad >= payload.length) {
                throw protocolError("Padding longer than the payload of " + frame);
            }
            start = 1;
            end -= pad;
        }
        start += skip;
        // For example, an unpadded HEADERS frame with the priority flag and only 3 bytes of
        // payload.
        if (start > end) {
            throw new Http2Exception(Http2Exception.FRAME_SIZE_ERROR, "Payload too short in " + frame);
        }
        // Without padding or skipped bytes, the payload array itself is returned, not a copy.
        return start == 0 && end == payload.length ? payload : Arrays.copyOfRange(payload, start, end);
    }

    private static void requireConnectionStream(Http2Frame frame) throws Http2Exception {
        if (frame.getStreamId() != 0) {
            throw protocolError(Http2FrameType.name(frame.getType()) + " must be on stream 0");
        }
    }

    private static Http2Exception protocolError(String message) {
        return new Http2Exception(Http2Exception.PROTOCOL_ERROR, message);
    }
}
