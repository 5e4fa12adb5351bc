/*
 * A lazily created singleton keeps strings, including the Term application property read through
 * the connection. Static methods persist eight boolean option flags in the record store
 * "baijin-dl", as one record written with DataOutputStream booleans. loadFlags and saveFlags read
 * and write the flags in the same index order, so that order is the record format.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    private String term;
    private String title;
    private String label;
    private static SettingsStore instance;
    private BattleScreen owner;
    /**
     * All eight flags start true and keep these values until loadFlags finds a stored record.
     */
    public static boolean[] optionFlags = new boolean[] {true, true, true, true, true, true, true, true};
    private String codeOne = "406";
    private String codeTwo = "044";

    private SettingsStore(XConnection connection, BattleScreen screen) {
        String[][] groups = new String[][]{new String[]{"01"}, new String[]{"02"}, new String[]{"03"}, new String[]{"04"}, new String[]{"05"}, new String[]{"06"}, new String[]{"07"}, new String[]{"08"}};
        this.codes = new String[]{"01", "01", "01", "01", "05", "01", "04", "06"};
        instance = this;
        this.owner = screen;
        this.term = connection.getAppProperty("Term");
    }

    /**
     * Only the first call's connection and screen are used; later calls return the existing
     * instance and ignore their arguments.
     */
    public static SettingsStore getInstance(XConnection connection, BattleScreen screen) {
        if(instance == null) {
            instance = new SettingsStore(connection, screen);
        }

        return instance;
    }

    public final boolean accepts(byte value) {
        // Returns true for any byte value.
        return true;
    } 

    private String[] codes;

    public static void loadFlags() {
        try {
            RecordStore store;
            // Opening with create set to true makes the store if it is absent. An empty store
            // leaves optionFlags unchanged. Otherwise record 1, the first id a new store assigns,
            // is read as one boolean per flag.
            if((store = RecordStore.openRecordStore("baijin-dl", true)).getNumRecords() != 0) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(byteStream);

                for(int index = 0; index < optionFlags.length; ++index) {
                    optionFlags[index] = dataStream.readBoolean();
                }

                dataStream.close();
                byteStream.close();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
        }
    }

    public static void saveFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("baijin-dl", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            for(int index = 0; index < optionFlags.length; ++index) {
                dataStream.writeBoolean(optionFlags[index]);
            }

            byte[] data = byteStream.toByteArray();
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1 in place.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
        }
    }
}
