package unnamed;

public final class RecordStorage {
    public RecordStorage(String name) {}
    public int getNumRecords() { return 0; }
    public int addRecord(byte[] data, int offset, int length) { return 0; }
    public byte[] getRecord(int id) { return null; }
    public void setRecord(int id, byte[] data, int offset, int length) {}
    public void close() {}
}
