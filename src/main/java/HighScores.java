/*
 * Keeps a ranked high-score table in two parallel vectors, names and scores at the same index,
 * highest first. The table is loaded from one record when it is built and written back by save in
 * the same layout. rankOf decides both whether a score gets in and where insert puts it. Ranks
 * passed to nameAt and scoreAt must lie between 1 and size.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The high-score table: names and scores, highest first, kept in a record store.
 * Ranks count from 1.
 */
public final class HighScores {
    private final String store;
    private final int capacity;
    private final Vector names = new Vector();
    private final Vector scores = new Vector();

    public HighScores(String store, int capacity) {
        this.store = store;
        this.capacity = capacity;
        byte[] data = Draw.readRecord(store);
        // A store that is missing or can't be read leaves the table empty.
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The layout is the entry count, then each name as UTF and its score as an int, the
            // same as save writes.
            for (int n = in.readInt(); n > 0; n--) {
                names.addElement(in.readUTF());
                scores.addElement(new Integer(in.readInt()));
            }
        } catch (Exception e) {
            // Data that is cut short or malformed empties both vectors, so names and scores keep
            // the same length.
            names.removeAllElements();
            scores.removeAllElements();
        }
    }

    public int size() {
        return names.size();
    }

    public String nameAt(int rank) {
        return (String) names.elementAt(rank - 1);
    }

    public int scoreAt(int rank) {
        return ((Integer) scores.elementAt(rank - 1)).intValue();
    }

    /**
     * The rank that a score would take, below the equal ones: 0 when it misses the table.
     */
    public int rankOf(int score) {
        // Walks past every entry that is at least as high. For example, with scores 500, 300, 300
        // and capacity 3, a score of 400 gets rank 2, while 300 gets rank 4, which is past the
        // table and so gives 0.
        int rank = 1;
        while (rank <= size() && scoreAt(rank) >= score) {
            rank++;
        }
        return rank > capacity ? 0 : rank;
    }

    public void insert(String name, int score) {
        int rank = rankOf(score);
        if (rank == 0) {
            return;
        }
        names.insertElementAt(name, rank - 1);
        scores.insertElementAt(new Integer(score), rank - 1);
        // The table can only be over capacity by one after an insert, so dropping index capacity
        // removes the entry pushed off the end.
        if (size() > capacity) {
            names.removeElementAt(capacity);
            scores.removeElementAt(capacity);
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(size());
            for (int rank = 1; rank <= size(); rank++) {
                out.writeUTF(nameAt(rank));
                out.writeInt(scoreAt(rank));
            }
            // Any write error is dropped, and the table in memory stays as it is.
            Draw.writeRecord(store, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
