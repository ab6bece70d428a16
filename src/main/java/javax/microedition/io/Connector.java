/*
 * Static entry point of the connection framework in which every opener rejects the requested name,
 * passing it to the thrown ConnectionNotFoundException so the caller can report which target
 * failed.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Desktop-JVM shim of {@code javax.microedition.io.Connector}. No connection
 * can be opened here: every {@code open*} method throws
 * {@link ConnectionNotFoundException}.
 */
public class Connector {

    /**
     * Access-mode flags for the mode argument; READ_WRITE equals READ | WRITE (1 | 2 = 3), though
     * no method here reads the mode.
     */
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    /**
     * Private, so the class is used only through its static methods.
     */
    private Connector() {
    }

    /**
     * Always fails: there is no connection framework on this runtime.
     */
    public static Connection open(String name) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    public static Connection open(String name, int mode) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    /**
     * The mode and timeouts arguments are ignored; the outcome depends on nothing but the name.
     */
    public static Connection open(String name, int mode, boolean timeouts) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    public static DataInputStream openDataInputStream(String name) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    public static DataOutputStream openDataOutputStream(String name) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    public static InputStream openInputStream(String name) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }

    public static OutputStream openOutputStream(String name) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException(name);
    }
}
