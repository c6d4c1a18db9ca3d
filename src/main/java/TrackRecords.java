import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The records of one track: for each of the 4 bikes the three best times, in hundredths of a
 * second, with their three-letter names. A track's record store is named by its mode's digit and
 * its number, and is created only when a time is saved.
 */
public class TrackRecords {

    // A time of 0 is an empty place
    private long[][] times;
    private byte[][][] names;
    private String storeName;
    private RecordStore store;

    /**
     * Opens the track's records; a track with none yet has empty places.
     */
    public void open(int mode, int track) {
        close();
        storeName = mode + "-" + track;
        times = new long[4][3];
        names = new byte[4][3][3];
        try {
            store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int bike = 0; bike < 4; bike++)
                for (int place = 0; place < 3; place++) {
                    times[bike][place] = in.readLong();
                    in.readFully(names[bike][place]);
                }
        } catch (Exception exception) {
        }
    }

    /**
     * The place 0 to 2 that the time would take, else 3.
     */
    public int placeOf(int bike, long time) {
        int place = 0;
        while (place < 3 && times[bike][place] != 0 && times[bike][place] <= time)
            place++;
        return place;
    }

    public void insert(int bike, byte[] name, long time) {
        int place = placeOf(bike, time);
        if (place > 2)
            return;
        for (int k = 2; k > place; k--) {
            times[bike][k] = times[bike][k - 1];
            names[bike][k] = names[bike][k - 1];
        }
        times[bike][place] = time;
        names[bike][place] = new byte[] {name[0], name[1], name[2]};
    }

    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int bike = 0; bike < 4; bike++)
                for (int place = 0; place < 3; place++) {
                    out.writeLong(times[bike][place]);
                    out.write(names[bike][place]);
                }
            byte[] data = bytes.toByteArray();
            if (store == null) {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Three rows, ". NAME mm:ss.hh", null where a place is empty.
     */
    public String[] rows(int bike) {
        String[] rows = new String[3];
        for (int place = 0; place < 3; place++)
            if (times[bike][place] != 0)
                rows[place] = ". " + new String(names[bike][place]) + " " + time(times[bike][place]);
        return rows;
    }

    public void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException exception) {
            }
            store = null;
        }
    }

    /**
     * Deletes every record store but "Dem", the settings.
     */
    public void deleteAll() {
        close();
        String[] stores = RecordStore.listRecordStores();
        for (int k = 0; stores != null && k < stores.length; k++)
            if (!stores[k].equals("Dem"))
                try {
                    RecordStore.deleteRecordStore(stores[k]);
                } catch (RecordStoreException exception) {
                }
    }

    /**
     * Hundredths of a second as "mm:ss.hh".
     */
    static String time(long hundredths) {
        return twoDigits(hundredths / 6000) + ":" + twoDigits(hundredths / 100 % 60) + "." + twoDigits(hundredths % 100);
    }

    private static String twoDigits(long value) {
        return value < 10 ? "0" + value : "" + value;
    }
}
