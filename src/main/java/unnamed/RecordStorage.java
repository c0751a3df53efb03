package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One named record store of the phone. Every call opens the store when it is not open (creating
 * it the first time), and close() closes it until the next call, so a read after close() works.
 * A failing store call prints its error: getNumRecords then returns 0, addRecord -1 and getRecord
 * null, and a failed write leaves the record as it was.
 */
public final class RecordStorage {
    private final String name;
    private RecordStore store;

    public RecordStorage(String name) {
        this.name = name;
    }

    private RecordStore open() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(name, true);
        }
        return store;
    }

    public int getNumRecords() {
        try {
            return open().getNumRecords();
        } catch (RecordStoreException e) {
            report("getNumRecords", e);
            return 0;
        }
    }

    /**
     * Appends a record and returns its id (1 for the first record of a store).
     */
    public int addRecord(byte[] data, int offset, int length) {
        try {
            return open().addRecord(data, offset, length);
        } catch (RecordStoreException e) {
            report("addRecord", e);
            return -1;
        }
    }

    public byte[] getRecord(int id) {
        try {
            return open().getRecord(id);
        } catch (RecordStoreException e) {
            report("getRecord " + id, e);
            return null;
        }
    }

    public void setRecord(int id, byte[] data, int offset, int length) {
        try {
            open().setRecord(id, data, offset, length);
        } catch (RecordStoreException e) {
            report("setRecord " + id, e);
        }
    }

    public void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            report("close", e);
        }
        store = null;
    }

    private void report(String call, RecordStoreException e) {
        System.out.println("err " + e + " at : " + call + " in record store " + name);
    }
}
