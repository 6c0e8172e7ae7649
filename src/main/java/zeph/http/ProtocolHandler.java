package zeph.http;

/**
 * A protocol spoken on one connection after the first bytes have chosen it.
 */
public interface ProtocolHandler {

    /**
     * Processes received bytes and returns the bytes to send, or null.
     */
    byte[] processData(byte[] data, int offset, int length);

    /**
     * True while the connection may carry more traffic.
     */
    boolean isOpen();

    /**
     * Closes the protocol and returns its farewell bytes.
     */
    byte[] close();

    /**
     * True when responses are waiting to be written.
     */
    boolean hasPendingWrite();

    /**
     * Returns bytes waiting to be written, or null.
     */
    byte[] getPendingWrite();

    /**
     * True when a streamed response still has body to send.
     */
    boolean hasPendingStreaming();

    /**
     * Returns the next bytes of streamed responses, or null.
     */
    byte[] continueStreaming();

    /**
     * True when the connection stays open after a response.
     */
    boolean isKeepAlive();

    /**
     * Returns the protocol name.
     */
    String getProtocol();

    /**
     * Sets the callback run when an asynchronous handler finishes.
     */
    void setCompletionCallback(Runnable callback);
}
