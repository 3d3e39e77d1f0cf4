/*
 * Keeps two texts, one flag byte and a Vector of Boolean flags in memory, and reads and writes
 * them through an RMS record store. load calls loadFromStore, which chooses or creates a store and
 * seeds its records on first use. On any failure, recover deletes the store, or resets its records
 * if it cannot be deleted, and then loads again with isRetry set. save and writeFlags reopen the
 * store by storeName, so a load must have set that name first. Flags start from the five entries
 * of defaultFlags.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* Persists two strings, a byte and a list of boolean flags in an RMS record store. */
public class SaveStore
{
    
    public String primaryText;
    public String secondaryText;
    
    private final String name = "";
    
    private final String storePrefix = "dioskilos";
    
    /** Record id of the primary text. */
    private final byte recordPrimary = 1;
    
    /** Record id of the secondary text. */
    private final byte recordSecondary = 2;
    
    /** Record id of the single flag byte. */
    private final byte recordFlag = 4;
    
    /** Record id of the boolean flags. */
    private final byte recordFlags = 5;

    private RecordStore store;
    
    private String storeName;
    
    private final boolean[] defaultFlags = new boolean[]{false, true, true, false, false};
    
    private byte[] flagByte = new byte[1];
    
    /**
     * The element index is the flag id. Ids must be below size() for setFlag, since
     * Vector.setElementAt throws otherwise.
     */
    private Vector flags = new Vector(5, 3);
    
    public SaveStore()
    {
        // Ids 0 to 4 must exist before loadFromStore calls setFlag on them.
        for (byte i = 0; i < 5; i++)
            addFlag(defaultFlags[i]);
    }
    
    public boolean getFlag(byte id)
    {
        try
        {
            // Any failure, such as an id past the end, reads as false.
            return (Boolean) flags.elementAt(id);
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public void setFlag(byte id, boolean newVal)
    {
        flags.setElementAt(new Boolean(newVal), id);
    }
    
    public void addFlag(boolean newVal)
    {
        flags.addElement(new Boolean(newVal));
    }
    
    public void recover()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e0)
        {
        }
        try
        {
            // After the store is deleted, the reload below picks another existing store or creates
            // a new one.
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e1)
        {
            // The store could not be deleted, so reset its records instead
            try
            {
                // Writes empty texts and a zero flag byte, and stores the flags as they currently
                // are in memory.
                store = RecordStore.openRecordStore(storeName, false);
                byte[] b = name.getBytes();
                int len = b.length;
                store.setRecord(recordPrimary, b, 0, len);
                store.setRecord(recordSecondary, b, 0, len);
                flagByte[0] = (byte) 0;
                store.setRecord(recordFlag, flagByte, 0, 1);
                store.setRecord(recordFlags, flagsToBytes(), 0, flags.size());
                store.closeRecordStore();
            }
            catch (Exception e2)
            {
                primaryText = "";
                secondaryText = "";
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e3)
                {
                }
            }
        }
        try
        {
            loadFromStore(true);
        }
        catch (Exception e4)
        {
            primaryText = "";
            secondaryText = "";
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e5)
            {
            }
        }
    }
    
    private RecordStore openStore(boolean isRetry) throws RecordStoreException
    {
        RecordStore recordStore = null;
        // listRecordStores returns null when the suite has no stores, and that case is the only
        // one that creates a store.
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores != null)
        {
            // Open each record store of this suite and keep the most recently modified one open
            RecordStore newest = null;
            // A later store wins only with a strictly newer time. For stores modified at 5 and 9,
            // the first is closed once the second is seen.
            long modifyTime = 0L;
            for (int i = 0; i < recordStores.length; i++)
            {
                recordStore = RecordStore.openRecordStore(recordStores[i], false);
                long lastModified = recordStore.getLastModified();
                if (lastModified > modifyTime)
                {
                    if (newest != null)
                        newest.closeRecordStore();
                    newest = recordStore;
                    storeName = recordStores[i];
                    modifyTime = lastModified;
                }
                else
                    recordStore.closeRecordStore();
            }
            recordStore = newest;
        }
        else
        {
            // On a retry a random suffix gives a name different from the plain one.
            storeName = isRetry ? "dioskilos" + PoolCanvas.randomInt(10000) : "dioskilos";
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        // This is reached when no listed store has a modification time above 0.
        if (recordStore == null)
            throw new RecordStoreException("SS.GCS.1");
        return recordStore;
    }
    
    public void load() throws RecordStoreException
    {
        try
        {
            loadFromStore(false);
        }
        catch (Exception e)
        {
            recover();
        }
    }
    
    /**
     * <p>Opens the record store, creates its records on first use
     * and reads the stored values.</p>
     *
     * @throws RecordStoreException if RMS cannot handle the request
     */
    private void loadFromStore(boolean isRetry) throws RecordStoreException
    {
        store = openStore(isRetry);
        // new store
        if (store.getNumRecords() == 0)
        {
            for (int i = 0; i < 5; i++)
                store.addRecord(null, 0, 0);
            store.addRecord(flagsToBytes(), 0, flags.size());
            store.addRecord(null, 0, 0);
        }
        byte[] record = store.getRecord(recordPrimary);
        primaryText = record == null ? "" : new String(record);
        record = store.getRecord(recordSecondary);
        secondaryText = record == null ? "" : new String(record);
        // getRecord returns null for a record without data, so empty records keep the current
        // defaults.
        record = store.getRecord(recordFlag);
        if (record != null)
            flagByte[0] = record[0];
        record = store.getRecord(recordFlags);
        // A byte of 1 sets the flag to true, and any other value sets it to false.
        if (record != null)
            for (byte i = 0; i < record.length; i++)
                setFlag(i, record[i] == 1);
        store.closeRecordStore();
    }
    
    public void save()
    {
        // Only the flags are persisted; the texts and the flag byte are not written.
        writeFlags();
    }
    
    public void writeFlags()
    {
        try
        {
            // Errors are swallowed after an attempt to close the store, so a failed write leaves
            // the earlier flags on disk.
            store = RecordStore.openRecordStore(storeName, false);
            store.setRecord(recordFlags, flagsToBytes(), 0, flags.size());
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    private byte[] flagsToBytes()
    {
        // One byte per flag, 1 for true and 0 for false. For example, the defaults give {0, 1, 1,
        // 0, 0}.
        int len = flags.size();
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) (((Boolean) flags.elementAt(i)).booleanValue() == true ? 1 : 0);
        return b;
    }
    
}
