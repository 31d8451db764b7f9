/*
 * Keeps a ten-place score table in memory and mirrors it in the record store Kscores. rows maps
 * rank keys "1" to "10" to a points and name pair, and record ID r holds rank r as an int followed
 * by a UTF string. The constructor loads or creates the records, and addScore inserts a score and
 * rewrites all ten records through saveRecords. getScoresText and getLastScore only read the
 * table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {
    /**
     * Rank key "1" to "10" to String[2] of points as decimal text and name; rank 1 is the highest.
     */
    private Hashtable rows;
    private RecordStore store;
    
    /**
     * A new store gets ten empty records, which the record store numbers 1 to 10, and default
     * rows; an existing store is read record by record.
     */
    public HighScoreStore() {
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore("Kscores", true);
            this.rows = new Hashtable();
            System.out.println(new StringBuffer().append("recordStore:").append(this.store.getNumRecords()).toString());
            if (this.store.getNumRecords() == 0) {
                for (int i = 0; i < 10; ++i) {
                    // Zero-length records reserve IDs 1 to 10 so that saveRecords can later
                    // overwrite them with setRecord.
                    System.out.println(new StringBuffer().append("recordId:").append(this.store.addRecord(null, 0, 0)).toString());
                    final String[] array = { "0", "ciao" };
                    this.rows.put(new StringBuffer().append("").append(i + 1).toString(), array);
                }
                return;
            }
            for (int j = 0; j < 10; ++j) {
                // A rank whose record is missing or can't be read stays empty, as 0 - Ciao.
                this.rows.put(new StringBuffer().append("").append(j + 1).toString(), new String[] { "0", "Ciao" });
                try {
                    // An empty record ends before readInt completes, raising EOFException, so that
                    // rank keeps its default.
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.store.getRecord(j + 1));
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    final int points = dataInputStream.readInt();
                    final String name = dataInputStream.readUTF();
                    final String[] array2 = { new StringBuffer().append("").append(points).toString(), name };
                    this.rows.put(new StringBuffer().append("").append(j + 1).toString(), array2);
                }
                catch (InvalidRecordIDException ex3) {
                    System.out.println(ex3);
                }
                catch (EOFException ex2) {
                    System.out.println(ex2);
                    ex2.printStackTrace();
                }
                catch (IOException ex4) {
                    System.out.println(ex4);
                }
                catch (Exception ex) {
                    System.out.println(ex);
                    final String[] array3 = { "0", "Ciao" };
                    this.rows.put(new StringBuffer().append("").append(j + 1).toString(), array3);
                }
            }
        }
        catch (RecordStoreException ex5) {
            System.out.println(ex5);
            ex5.printStackTrace();
        }
    }
    
    /**
     * Inserts at the first rank whose points are strictly lower than points, so an equal score
     * lands below the older one. Lower ranks shift down one and the old tenth is dropped. With 500,
     * 300, 100 and points = 300 the new entry goes third. A score above none of the ten changes nothing, but
     * the table is still saved.
     */
    public final void addScore(final int points, final String name) {
        int i = 0;
        while (i < 10) {
            final String[] array = (String[])this.rows.get(new StringBuffer().append("").append(i + 1).toString());
            System.out.println(new StringBuffer().append("row[").append(i).append("]").append(array[0]).append(" - ").append(array[1]).toString());
            if (points <= Integer.parseInt(array[0])) {
                ++i;
            }
            else {
                // Copies ranks i + 1 to 9 into ranks i + 2 to 10, starting at the bottom so each
                // pair is copied before it is overwritten; the old rank 10 pair is lost.
                int j = 9;
                while (j > i) {
                    System.out.println(new StringBuffer().append("j:").append(j).toString());
                    final String[] array2 = (String[])this.rows.get(new StringBuffer().append("").append(j).toString());
                    this.rows.put(new StringBuffer().append("").append(j + 1).toString(), array2);
                    --j;
                }
                System.out.println(new StringBuffer().append("in: ").append(i + 1).append(" score:").append(points).append(" name:").append(name).toString());
                // Points go back in as decimal text so that the parseInt calls elsewhere can read
                // them.
                final String[] array3 = { new StringBuffer().append(points).append("").toString(), name };
                this.rows.put(new StringBuffer().append("").append(i + 1).toString(), array3);
                break;
            }
        }
        for (int k = 0; k < 10; ++k) {
            final String[] array4 = (String[])this.rows.get(new StringBuffer().append("").append(k + 1).toString());
            System.out.println(new StringBuffer().append("row[").append(k).append("] ").append(array4[0]).append(" - ").append(array4[1]).toString());
        }
        this.saveRecords();
    }
    
    /**
     * Ten lines of points - name, rank 1 first, each ending in a newline.
     */
    public final String getScoresText() {
        String s = "";
        for (int i = 0; i < 10; ++i) {
            final String[] array = (String[])this.rows.get(new StringBuffer().append("").append(i + 1).toString());
            s = new StringBuffer().append(s).append(array[0]).append(" - ").append(array[1]).append("\n").toString();
        }
        return s;
    }
    
    /**
     * Writes all ten rows, each as int points followed by a UTF name. Records are added when the
     * store has none, otherwise replaced at IDs 1 to 10. A failure on one record is printed and
     * the rest are still written; a failure of getNumRecords itself is ignored and nothing is
     * written.
     */
    private void saveRecords() {
        try {
            if (this.store.getNumRecords() == 0) {
                for (int i = 0; i < 10; ++i) {
                    final String[] array = (String[])this.rows.get(new StringBuffer().append("").append(i + 1).toString());
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    try {
                        dataOutputStream.writeInt(Integer.parseInt(array[0]));
                        dataOutputStream.writeUTF(array[1]);
                    }
                    catch (IOException ex) {
                        System.out.println(ex);
                        ex.printStackTrace();
                    }
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    try {
                        this.store.addRecord(byteArray, 0, byteArray.length);
                    }
                    catch (RecordStoreException ex2) {
                        System.out.println(ex2);
                        ex2.printStackTrace();
                    }
                }
                return;
            }
            for (int j = 0; j < 10; ++j) {
                final String[] array2 = (String[])this.rows.get(new StringBuffer().append("").append(j + 1).toString());
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
                try {
                    dataOutputStream2.writeInt(Integer.parseInt(array2[0]));
                    dataOutputStream2.writeUTF(array2[1]);
                }
                catch (IOException ex3) {
                    System.out.println(ex3);
                    ex3.printStackTrace();
                }
                final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                try {
                    this.store.setRecord(j + 1, byteArray2, 0, byteArray2.length);
                }
                catch (RecordStoreException ex4) {
                    System.out.println(ex4);
                    ex4.printStackTrace();
                }
            }
        }
        catch (RecordStoreException ex5) {}
    }
    
    /**
     * Points of rank 10, or 0 when that row is missing. With ranks in descending order, addScore
     * changes the table only for a score strictly above this value.
     */
    public final int getLastScore() {
        final String[] array;
        if ((array = (String[])this.rows.get("10")) != null) {
            return Integer.parseInt(array[0]);
        }
        return 0;
    }
}
