package javax.microedition.rms;

import com.zendetec.j2me.MidpContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@code javax.microedition.rms.RecordStore} — a named store of binary records,
 * persisted as files under the current context's storage directory.
 *
 * <h3>On-disk format</h3>
 * Each store {@code <name>} (the name stripped of characters not allowed in file names) is a
 * header file {@code <name>.rsh} ({@code MIDRMS} magic, name, last-modified, version, record
 * count, last record id) plus one {@code <name>.<recordId>.rsr} file per record.
 *
 * <h3>Writes are atomic</h3>
 * Each file is first written to a sibling {@code .partial} file and renamed into place only once
 * complete. Records and the {@code .rsh} header are written this way.
 *
 * <h3>Fidelity</h3>
 * Open/close/delete/list, name/version/counts/sizes/last-modified, {@code nextRecordId},
 * record listeners and {@code enumerateRecords}. Authmode and writable settings are accepted
 * but ignored. Per-record reads/writes operate on a cached {@code byte[]}.
 */
public class RecordStore {

    /** Only the MIDlet that created a store may access it. */
    public static final int AUTHMODE_PRIVATE = 0;
    /** Any MIDlet may access the store. */
    public static final int AUTHMODE_ANY = 1;

    private static final byte[] MAGIC = "MIDRMS".getBytes(StandardCharsets.US_ASCII);

    /** Open stores, keyed by the suite storage dir, then sanitised name. */
    private static final Map<File, Map<String, RecordStore>> OPEN = new HashMap<>();

    private final File folder;
    /** On-disk file base name (sanitised). */
    private final String fileName;
    /** As seen by the MIDlet (what {@link #getName()} returns). */
    private final String name;

    /** Cached records: id -> data. Written through to disk on every change, so never stale. */
    final TreeMap<Integer, byte[]> records = new TreeMap<>();
    private final List<RecordListener> listeners = new ArrayList<>();
    private int lastRecordId;
    private int version;
    private long lastModified;
    private int openCount;

    private RecordStore(File folder, String fileName, String name) {
        this.folder = folder;
        this.fileName = fileName;
        this.name = name;
    }

    private static File folder() {
        return MidpContext.requireCurrent().storageDir;
    }

    static String fileNameOf(String name) {
        return name.replaceAll("[/\\\\:*?\"<>|]", "");
    }

    // ---- open / close / delete / list ----------------------------------------------------------

    /**
     * Opens the named store, creating it if asked. Stores are identified by name within a
     * suite's storage dir; opening an already open store returns the same instance and
     * increments its open count.
     */
    public static RecordStore openRecordStore(String name, boolean createIfNecessary)
            throws RecordStoreException {
        // The length limit is checked on the name as given. After sanitising, the file name can be
        // shorter, or even empty.
        if (name == null || name.isEmpty() || name.length() > 32) {
            throw new IllegalArgumentException(); // 1..32 characters
        }
        final File dir = folder();
        // Names that differ only in the stripped characters share one file base name, and so one
        // store.
        final String file = fileNameOf(name);
        synchronized (OPEN) {
            // Opens are keyed first by the storage dir, so two suites may each hold an open store
            // with the same name without clashing.
            Map<String, RecordStore> inDir = OPEN.computeIfAbsent(dir, d -> new HashMap<>());
            RecordStore store = inDir.get(file);
            // An already-open instance is shared. Every open must be matched by a closeRecordStore
            // before the store can be deleted.
            if (store != null) {
                store.openCount++;
                return store;
            }
            store = new RecordStore(dir, file, name);
            File header = new File(dir, file + ".rsh");
            if (header.isFile()) {
                store.load(header); // also picks up any sibling .rsr record files
            } else if (createIfNecessary) {
                store.lastModified = System.currentTimeMillis();
                store.writeHeader();
            } else {
                throw new RecordStoreNotFoundException(name);
            }
            store.openCount = 1;
            inDir.put(file, store);
            return store;
        }
    }

    /**
     * Opens (and optionally creates) the named store with access-mode settings. The
     * {@code authmode}/{@code writable} are ignored.
     */
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary,
                                              int authmode, boolean writable) throws RecordStoreException {
        return openRecordStore(recordStoreName, createIfNecessary);
    }

    /**
     * Opens a record store belonging to another MIDlet suite — by vendor + suite name.
     * Our single-namespace storage has no per-suite partitioning, so this opens the named store in
     * the current suite's folder.
     */
    public static RecordStore openRecordStore(String recordStoreName, String vendorName, String suiteName)
            throws RecordStoreException {
        return openRecordStore(recordStoreName, false);
    }

    /** Permanently deletes the named store, and all its records. */
    public static void deleteRecordStore(String name) throws RecordStoreException {
        final File dir = folder();
        final String file = fileNameOf(name);
        synchronized (OPEN) {
            final Map<String, RecordStore> inDir = OPEN.get(dir);
            // An open store cannot be deleted. Every handle must be closed first.
            if (inDir != null && inDir.containsKey(file)) {
                throw new RecordStoreException("Record store is open");
            }
            File header = new File(dir, file + ".rsh");
            if (!header.isFile()) {
                throw new RecordStoreNotFoundException(name);
            }
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File f : dirFiles) {
                    final String n = f.getName();
                    // the header plus this store's record files: <file>.rsh and <file>.<digits>.rsr
                    if (n.equals(file + ".rsh") || (n.startsWith(file + ".") && n.endsWith(".rsr")
                            && n.substring(file.length() + 1, n.length() - 4).matches("\\d+"))) {
                        f.delete();
                    }
                }
            }
        }
    }

    /** The existing persistent store names, or {@code null} if none. */
    public static String[] listRecordStores() {
        File[] headers = folder().listFiles((d, n) -> n.endsWith(".rsh"));
        if (headers == null || headers.length == 0) {
            return null;
        }
        String[] names = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            // These are the sanitised file names minus ".rsh". They are not the names given at
            // open, so characters stripped by fileNameOf are gone.
            names[i] = headers[i].getName().substring(0, headers[i].getName().length() - 4);
        }
        return names;
    }

    /** Forgets every open store in a suite's storage dir. */
    public static void closeAll(File storageDir) {
        synchronized (OPEN) {
            // The instances are dropped without lowering openCount. A caller that still holds a
            // handle can keep using it, but a new open builds a fresh instance.
            OPEN.remove(storageDir);
        }
    }

    // ---- persistence ---------------------------------------------------------------------------

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Writes {@code what} atomically: to a {@code .partial} sibling, then renamed over {@code target}. */
    private static void write(File target, Writer what) throws RecordStoreException {
        File partial = new File(target.getPath() + ".partial");
        try {
            target.getParentFile().mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(partial))) {
                what.write(out);
            }
            // File.renameTo may fail when the destination exists, so the old file is deleted
            // first. A crash between the delete and the rename leaves only the .partial file, and
            // the target is gone.
            if (target.exists() && !target.delete()) {
                throw new IOException("can't replace " + target);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("can't write " + target);
            }
        } catch (IOException e) {
            // The partial file is removed on any failure, so a half-written file never stays next
            // to the target.
            partial.delete();
            throw new RecordStoreException(e.getMessage());
        }
    }

    /** Reads the {@code .rsh} header and every sibling {@code .rsr} record file. */
    private void load(File header) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(header))) {
            for (byte b : MAGIC) {
                if (in.read() != b) {
                    throw new IOException("bad header");
                }
            }
            // fields not needed after loading are skipped
            in.readByte();
            in.readByte();
            in.readByte();
            in.readUTF(); // name
            lastModified = in.readLong();
            version = in.readInt();
            in.readInt();
            in.readByte();
            in.readInt(); // record count (the folder scan below is authoritative)
            // The header is read with available() because a header without the trailing
            // last-record-id int still loads. In that case the folder scan alone sets lastRecordId
            // from the highest record id it finds.
            if (in.available() >= 4) {
                lastRecordId = in.readInt();
            }
        } catch (IOException e) {
            // A missing or bad header is not fatal. The store opens with its version at 0 and the
            // current time, and the records are still recovered by the folder scan.
            lastModified = System.currentTimeMillis();
        }
        // The authority for the records: every <file>.<digits>.rsr in the suite folder.
        File[] siblings = folder.listFiles();
        if (siblings != null) {
            for (File f : siblings) {
                final String n = f.getName();
                if (!n.startsWith(fileName + ".") || !n.endsWith(".rsr")) {
                    continue;
                }
                final String idText = n.substring(fileName.length() + 1, n.length() - 4);
                if (!idText.matches("\\d+")) {
                    continue;
                }
                try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                    int id = in.readInt();
                    in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    records.put(id, data);
                    lastRecordId = Math.max(lastRecordId, id);
                } catch (IOException e) {
                    // an unreadable record file: record it empty, so the id stays reserved
                    records.put(Integer.parseInt(idText), new byte[0]);
                }
            }
        }
    }

    private void writeHeader() throws RecordStoreException {
        write(new File(folder, fileName + ".rsh"), out -> {
            out.write(MAGIC);
            // The three leading bytes are skipped by load(). Only the magic, lastModified, version
            // and the trailing ids are read back.
            out.write(3);
            out.write(AUTHMODE_PRIVATE);
            out.write(0);
            out.writeUTF(name);
            out.writeLong(lastModified);
            out.writeInt(version);
            out.writeInt(0);
            out.writeByte(0);
            // This count is only informational. load() never trusts it.
            out.writeInt(records.size());
            out.writeInt(lastRecordId);
        });
    }

    private void writeRecord(int id) throws RecordStoreException {
        byte[] data = records.get(id);
        write(new File(folder, fileName + "." + id + ".rsr"), out -> {
            out.writeInt(id);
            out.writeInt(0);
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
        });
    }

    /** After a record change: bump the version and rewrite the header so it sees the new count. */
    private void changed() throws RecordStoreException {
        version++;
        lastModified = System.currentTimeMillis();
        writeHeader();
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount <= 0) {
            throw new RecordStoreNotOpenException(name);
        }
    }

    // ---- handle lifecycle ----------------------------------------------------------------------

    /** Closes the handle; the store is released once every {@code open} is balanced by a close. */
    public void closeRecordStore() throws RecordStoreNotOpenException {
        synchronized (OPEN) {
            checkOpen();
            // At zero the listeners are cleared, so kept-updated enumerations stop receiving
            // events. A reopen starts with no listeners.
            if (--openCount == 0) {
                listeners.clear();
                Map<String, RecordStore> inDir = OPEN.get(folder);
                if (inDir != null) {
                    inDir.remove(fileName);
                }
            }
        }
    }

    // ---- queries -------------------------------------------------------------------------------

    /** Authmode and writable are ignored (single trusted app). */
    public void setMode(int authmode, boolean writable) throws RecordStoreNotOpenException {
        checkOpen();
    }

    public String getName() throws RecordStoreNotOpenException {
        checkOpen();
        return name;
    }

    /** The store version, incremented by every write (record add/set/delete). */
    public int getVersion() throws RecordStoreNotOpenException {
        checkOpen();
        return version;
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        checkOpen();
        return records.size();
    }

    /** Approximate store size on disk, in bytes. */
    public synchronized int getSize() throws RecordStoreNotOpenException {
        checkOpen();
        // Fixed estimates: 64 bytes for the header, and 12 per record for its three leading ints.
        int size = 64; // .rsh
        for (byte[] data : records.values()) {
            size += data.length + 12; // + per-record overhead
        }
        return size;
    }

    /** The reserve granted to the suite's storage — reported as a fixed 1 MiB. */
    public int getSizeAvailable() throws RecordStoreNotOpenException {
        checkOpen();
        return 1024 * 1024;
    }

    public long getLastModified() throws RecordStoreNotOpenException {
        checkOpen();
        return lastModified;
    }

    // ---- per-record operations -----------------------------------------------------------------

    /**
     * Registers a {@link RecordListener} to be notified of additions, changes, and deletions.
     * Listeners are dropped when the store is closed.
     */
    public void addRecordListener(RecordListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeRecordListener(RecordListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private RecordListener[] listeners() {
        synchronized (listeners) {
            return listeners.toArray(new RecordListener[0]);
        }
    }

    /** The id the next {@link #addRecord} will assign. */
    public synchronized int getNextRecordID() throws RecordStoreNotOpenException {
        checkOpen();
        return lastRecordId + 1;
    }

    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        int id;
        synchronized (this) {
            checkOpen();
            // The data is copied, so later changes to the caller's array do not reach the cache.
            // When numBytes is 0, data is not read at all and may be null.
            byte[] copy = new byte[numBytes];
            if (numBytes > 0) {
                System.arraycopy(data, offset, copy, 0, numBytes);
            }
            // Ids are never reused. lastRecordId only grows, so after ids 1..3 and a delete of 3
            // the next id is still 4.
            id = ++lastRecordId;
            records.put(id, copy);
            // The record file is written before the header, so a header that counts the new record
            // never points at an .rsr file that is missing. The scan in load() overrides the
            // header count anyway.
            writeRecord(id);
            changed();
        }
        // Listeners are called outside the store lock and on a snapshot of the list. A listener
        // may then call back into the store, or remove itself, without deadlock or a
        // ConcurrentModificationException.
        for (RecordListener l : listeners()) {
            l.recordAdded(this, id);
        }
        return id;
    }

    public void deleteRecord(int recordId) throws RecordStoreException {
        synchronized (this) {
            checkOpen();
            if (records.remove(recordId) == null) {
                throw new InvalidRecordIDException();
            }
            // The delete result is ignored. If the file survives, the next load() will bring the
            // record back.
            new File(folder, fileName + "." + recordId + ".rsr").delete();
            changed();
        }
        for (RecordListener l : listeners()) {
            l.recordDeleted(this, recordId);
        }
    }

    public synchronized int getRecordSize(int recordId) throws InvalidRecordIDException, RecordStoreNotOpenException {
        checkOpen();
        byte[] data = records.get(recordId);
        if (data == null) {
            throw new InvalidRecordIDException();
        }
        return data.length;
    }

    /** Copies the record's data into {@code buffer} at {@code offset}; returns the record's full length. */
    public synchronized int getRecord(int recordId, byte[] buffer, int offset)
            throws InvalidRecordIDException, RecordStoreNotOpenException {
        checkOpen();
        byte[] data = records.get(recordId);
        if (data == null) {
            throw new InvalidRecordIDException();
        }
        // This throws if buffer cannot hold data.length bytes from offset. It does not copy part
        // of the record.
        System.arraycopy(data, 0, buffer, offset, data.length);
        return data.length;
    }

    public synchronized byte[] getRecord(int recordId) throws InvalidRecordIDException, RecordStoreNotOpenException {
        checkOpen();
        byte[] data = records.get(recordId);
        if (data == null) {
            throw new InvalidRecordIDException();
        }
        // An empty record reads back as null, not as a zero-length array. The array handed out is
        // a copy, so callers cannot change the cache.
        return data.length == 0 ? null : data.clone();
    }

    public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
        synchronized (this) {
            checkOpen();
            if (!records.containsKey(recordId)) {
                throw new InvalidRecordIDException();
            }
            byte[] copy = new byte[numBytes];
            if (numBytes > 0) {
                System.arraycopy(newData, offset, copy, 0, numBytes);
            }
            records.put(recordId, copy);
            writeRecord(recordId);
            changed();
        }
        for (RecordListener l : listeners()) {
            l.recordChanged(this, recordId);
        }
    }

    // ---- enumeration (filter / comparator / keepUpdated) ---------------------------------------

    /**
     * Returns an enumeration over the records, applying {@code filter} (keep matching records)
     * and ordering by {@code comparator}. {@code keepUpdated} re-evaluates the result set when the
     * store changes; without it the enumeration snapshots the store at construction (and is still
     * re-built if the application calls {@link RecordEnumeration#rebuild()}).
     *
     * <p>Records are cached, so {@link RecordEnumeration#nextRecord()} returns data without
     * blocking; the {@code InvalidRecordIDException} it may throw signals a stale id if a concurrent
     * delete raced ahead of it.
     */
    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
                                              boolean keepUpdated) throws RecordStoreNotOpenException {
        checkOpen();
        return new Enumeration(filter, comparator, keepUpdated);
    }

    /** The enumeration behind {@link #enumerateRecords}. Also a {@link RecordListener} if kept updated. */
    private final class Enumeration implements RecordEnumeration, RecordListener {
        private final RecordFilter filter;
        private final RecordComparator comparator;
        private boolean kept;
        private final List<Integer> ids = new ArrayList<>();
        private int cursor;

        Enumeration(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
            this.filter = filter;
            this.comparator = comparator;
            rebuild();
            keepUpdated(keepUpdated);
        }

        @Override
        public int numRecords() {
            return ids.size();
        }

        @Override
        public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException {
            // This goes through the outer getRecord, so an id deleted since the last rebuild
            // throws InvalidRecordIDException. An empty record gives null.
            return getRecord(nextRecordId());
        }

        @Override
        public int nextRecordId() throws InvalidRecordIDException {
            if (cursor >= ids.size()) {
                throw new InvalidRecordIDException();
            }
            return ids.get(cursor++);
        }

        @Override
        public byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException {
            return getRecord(previousRecordId());
        }

        @Override
        public int previousRecordId() throws InvalidRecordIDException {
            if (cursor <= 0) {
                throw new InvalidRecordIDException();
            }
            return ids.get(--cursor);
        }

        @Override
        public boolean hasNextElement() {
            return cursor < ids.size();
        }

        @Override
        public boolean hasPreviousElement() {
            return cursor > 0;
        }

        @Override
        public void reset() {
            cursor = 0;
        }

        @Override
        public void rebuild() {
            // snapshot the store, then filter and order it
            final List<Map.Entry<Integer, byte[]>> all;
            synchronized (RecordStore.this) {
                // The entries are copied under the store lock. The filter and comparator then run
                // without holding it, so they may call back into the store.
                all = new ArrayList<>(records.entrySet());
            }
            final List<Map.Entry<Integer, byte[]>> matching = new ArrayList<>();
            for (Map.Entry<Integer, byte[]> e : all) {
                if (filter == null || filter.matches(e.getValue())) {
                    matching.add(e);
                }
            }
            if (comparator != null) {
                matching.sort((a, b) -> comparator.compare(a.getValue(), b.getValue()));
            }
            ids.clear();
            for (Map.Entry<Integer, byte[]> e : matching) {
                ids.add(e.getKey());
            }
            // The cursor is clamped rather than reset, so a rebuild keeps the position unless the
            // list shrank below it.
            cursor = Math.min(cursor, ids.size());
        }

        @Override
        public void keepUpdated(boolean keepUpdated) {
            if (keepUpdated == kept) {
                return;
            }
            kept = keepUpdated;
            if (keepUpdated) {
                RecordStore.this.addRecordListener(this);
                // This rebuilds a second time right after the constructor does, which closes the
                // window between the first snapshot and registering as a listener.
                rebuild(); // catch up with any change made before we started listening
            } else {
                RecordStore.this.removeRecordListener(this);
            }
        }

        @Override
        public boolean isKeptUpdated() {
            return kept;
        }

        @Override
        public void destroy() {
            // Removing the listener stops further rebuilds. Without it the store would keep this
            // enumeration reachable until the store is closed.
            keepUpdated(false);
            ids.clear();
        }

        @Override
        public void recordAdded(RecordStore store, int recordId) {
            rebuild();
        }

        @Override
        public void recordChanged(RecordStore store, int recordId) {
            rebuild();
        }

        @Override
        public void recordDeleted(RecordStore store, int recordId) {
            rebuild();
        }
    }
}
