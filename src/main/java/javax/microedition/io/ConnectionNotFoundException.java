package javax.microedition.io;

import java.io.IOException;

/** The connection could not be made; on this runtime, every connection. */
public class ConnectionNotFoundException extends IOException {
    /**
     * Extends IOException, so games catching IOException also catch this.
     */
    public ConnectionNotFoundException() {
    }

    public ConnectionNotFoundException(String message) {
        super(message);
    }
}
