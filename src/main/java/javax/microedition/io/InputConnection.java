package javax.microedition.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Minimal {@code javax.microedition.io.InputConnection}: the abstract connection
 * which can open input streams. Part of the {@code javax.microedition.io}
 * networking API (GCF)
 */
public interface InputConnection extends Connection {

    /**
     * These methods declare no checked exception, so implementations cannot throw IOException from
     * them.
     */
    InputStream openInputStream();

    DataInputStream openDataInputStream();
}
