/*
 * Builds ASCII status lines of the form "HTTP/1.1 code reason\r\n" from a fixed table of reason
 * phrases. For codes 100 to 599 it keeps each built line in a 600-slot array and returns that
 * shared array on later calls. Codes outside that range get a new line on every call.
 */
package zeph.http;

import java.nio.charset.StandardCharsets;

/**
 * HTTP status codes and their pre-encoded status lines.
 */
public final class HttpStatus {

    // Status lines for 100..599, built on first use and then shared
    private static final byte[][] STATUS_LINES = new byte[600][];

    private HttpStatus() {
    }

    /**
     * Returns "HTTP/1.1 code reason\r\n" as bytes, built once per code.
     */
    public static byte[] getStatusLineBytes(int status) {
        // Below 100 or at 600 and above, the code has no cache slot, so 99 or 600 builds a fresh
        // array each time and never stores it.
        if (status < 100 || status >= STATUS_LINES.length) {
            return statusLine(status);
        }
        byte[] line = STATUS_LINES[status];
        if (line == null) {
            // A race only builds the same line twice.
            line = statusLine(status);
            // Callers get this shared array itself, so they must not write into it.
            STATUS_LINES[status] = line;
        }
        return line;
    }

    private static byte[] statusLine(int status) {
        // For example, 404 gives "HTTP/1.1 404 Not Found\r\n".
        return ("HTTP/1.1 " + status + " " + reasonPhrase(status) + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String reasonPhrase(int status) {
        return switch (status) {
            case 100 -> "Continue";
            case 101 -> "Switching Protocols";
            case 200 -> "OK";
            case 201 -> "Created";
            case 202 -> "Accepted";
            case 204 -> "No Content";
            case 206 -> "Partial Content";
            case 301 -> "Moved Permanently";
            case 302 -> "Found";
            case 303 -> "See Other";
            case 304 -> "Not Modified";
            case 307 -> "Temporary Redirect";
            case 308 -> "Permanent Redirect";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 408 -> "Request Timeout";
            case 409 -> "Conflict";
            case 411 -> "Length Required";
            case 413 -> "Payload Too Large";
            case 415 -> "Unsupported Media Type";
            case 429 -> "Too Many Requests";
            case 500 -> "Internal Server Error";
            case 501 -> "Not Implemented";
            case 502 -> "Bad Gateway";
            case 503 -> "Service Unavailable";
            case 504 -> "Gateway Timeout";
            // A code without a listed phrase gets an empty reason, so 299 gives "HTTP/1.1 299
            // \r\n" with the space kept.
            default -> "";
        };
    }
}
