/*
 * Wraps one RecordStore and turns its failures into defaults: 0 records, a null record, or an
 * empty name. Until open succeeds, store is null, and count, getRecord and close fall back to
 * those defaults; addRecord alone lets its exception through. loadPak downloads a pack through
 * Connector and keeps it whole as the only record of a store it has just recreated.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store by name; every failure but addRecord's is swallowed, like the game's other
 * record-store code.
 */
public final class PakIndex {
    RecordStore store;

    public final void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final int count() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public final byte[] getRecord(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public final void addRecord(byte[] data) throws RecordStoreException {
        store.addRecord(data, 0, data.length);
    }

    /**
     * The record is decoded as UTF-8, so a missing record and an empty one both give "".
     */
    public final String name(int id) {
        byte[] record = getRecord(id);
        return record == null ? "" : StringUtil.bytesToString(record, 0, record.length);
    }

    public static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the pack at address and keeps it as record 1 of the store where
     * ResourcePack.openStream looks for "/" + the address's file name.
     */
    public static final void loadPak(String address) {
        try {
            // Connecting and reading both happen before deleteStore, so an address that fails
            // leaves any pack already stored in place.
            InputConnection conn = (InputConnection) Connector.open(address);
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // The loop stops at the end of the stream (-1) and also on a read of 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            conn.close();
            String storeName = ResourcePack.toStoreName(address.substring(address.lastIndexOf('/')));
            // Deleting the store first makes the download record 1 even when the store already
            // held a pack, as PackTest's stale three-byte record shows.
            deleteStore(storeName);
            PakIndex index = new PakIndex();
            index.open(storeName);
            index.addRecord(out.toByteArray());
            index.close();
        } catch (Exception e) {
        }
    }
}
