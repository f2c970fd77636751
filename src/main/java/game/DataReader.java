package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 记录存储读写
 */
public class DataReader {

    /**
     * null when the store could not be opened; every method then does nothing.
     */
    protected RecordStore store;

    /**
     * Opens the named record store, creating it when it does not exist yet.
     */
    public DataReader(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            store = null;
        }
    }

    /**
     * Returns 0 when the store is not open.
     */
    public int getNumRecords() {
        if (store == null) return 0;
        try {
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            // A read failure looks the same as an empty store.
            return 0;
        }
    }

    /**
     * Returns the record, or an empty array when it cannot be read.
     */
    public byte[] getRecord(int id) {
        byte[] data = null;
        if (store != null) {
            try {
                // For a record that holds no data, RMS returns null. Both that and a failure reach
                // the empty array below.
                data = store.getRecord(id);
            } catch (RecordStoreException e) {
                data = null;
            }
        }
        // Callers never get null, so a missing, empty or unreadable record all read as length 0.
        return data == null ? new byte[0] : data;
    }

    /**
     * Returns the new record's id, or 0 when it could not be added.
     */
    public int addRecord(byte[] b, int off, int len) {
        if (store == null) return 0;
        try {
            // RMS record ids start at 1, so the 0 returned on failure never names a real record.
            return store.addRecord(b, off, len);
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public void setRecord(int id, byte[] b, int off, int len) {
        if (store == null) return;
        try {
            // A missing id throws InvalidRecordIDException, which is a RecordStoreException, so it
            // is ignored here as well.
            store.setRecord(id, b, off, len);
        } catch (RecordStoreException e) {
            // The record keeps its old content.
        }
    }

    public void close() {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Already closed.
        }
        // store is cleared even if closing failed, so later calls do nothing instead of using a
        // closed store.
        store = null;
    }
}
