package app.model;

/** A server's answer that reports an error. */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
