package javax.microedition.io;

import java.io.IOException;

/** The most basic connection: one that can be closed. */
public interface Connection {
    /**
     * The one operation shared by every kind of connection.
     */
    void close() throws IOException;
}
