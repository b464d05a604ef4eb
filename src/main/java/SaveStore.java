/*
 * Keeps one string across runs through MIDP record management. Both methods open the store
 * "ChicagoWars", creating it if it is missing, and always close it in finally. load reads record 1
 * as UTF-8. save adds that record on the first write and overwrites it on later ones. Any
 * exception is printed and swallowed, so a failed read gives "" and a failed write is dropped
 * without notice.
 */
import javax.microedition.rms.RecordStore;

/**
 * The game's save: the whole save string ChicagoWars builds, kept as the first record of the
 * record store "ChicagoWars" so that it survives a restart.
 */
final class SaveStore
{

    // Gives back what the last save() wrote, or "" when nothing has been saved yet.
    static String load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ChicagoWars", true);
            try
            {
                if(store.getNumRecords() == 0)
                    return "";
                // Record IDs in a MIDP store start at 1, so this reads the record that the first
                // save added.
                return new String(store.getRecord(1), "UTF-8");
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    static void save(String data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ChicagoWars", true);
            try
            {
                byte bytes[] = data.getBytes("UTF-8");
                // The first save has nothing to overwrite, so it adds record 1; later saves
                // replace that record's bytes whole.
                if(store.getNumRecords() == 0)
                    store.addRecord(bytes, 0, bytes.length);
                else
                    store.setRecord(1, bytes, 0, bytes.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
