package javax.microedition.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Minimal {@code javax.microedition.io.OutputConnection}: the abstract connection
 * which can open output streams.
 */
public interface OutputConnection extends Connection {

    /**
     * Like the input side, these declare no checked exception, so implementations cannot throw
     * IOException.
     */
    OutputStream openOutputStream();

    DataOutputStream openDataOutputStream();
}
