/*
 * Carries an operation's outcome: a message, a numeric code, a recoverable flag, an optional
 * exception, a match, a source and ordered string properties. Every message-taking constructor
 * funnels into the three-argument one, and the cause and match are set afterwards where given.
 */
package app.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Outcome of an operation: message, code and optional cause.
 */
public class OperationResult implements Serializable {
    /**
     * The codes are plain ints, and CODE_NONE (-1) is the default when a constructor takes no
     * code.
     */
    public static int CODE_NONE = -1;
    public static int CODE_OK = 1;
    public static int CODE_WARN = 2;
    public static int CODE_ERROR = 3;
    public static int CODE_FATAL = 4;

    public String message;
    public int code;
    public boolean recoverable;
    public Exception cause;
    public Match context;
    public LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    public NetworkAddress source;

    public OperationResult() {
    }

    /**
     * Defaults to CODE_NONE and not recoverable.
     */
    public OperationResult(String message) {
        this(message, CODE_NONE, false);
    }

    public OperationResult(String message, int code) {
        this(message, code, false);
    }

    public OperationResult(String message, int code, Exception cause) {
        this(message, code, false);
        this.cause = cause;
    }

    public OperationResult(String message, Exception cause) {
        this(message, CODE_NONE, false);
        this.cause = cause;
    }

    public OperationResult(String message, int code, boolean recoverable) {
        this.message = message;
        this.code = code;
        this.recoverable = recoverable;
    }

    public OperationResult(String message, int code, boolean recoverable, Match match) {
        this(message, code, recoverable);
        this.context = match;
    }

    /**
     * Prints the flag, then the message, then "; " plus the cause's toString when a cause exists,
     * e.g. "false Timeout; java.io.IOException: x".
     */
    public String toString() {
        return recoverable + " " + message + (cause == null ? "" : "; " + cause.toString());
    }
}
