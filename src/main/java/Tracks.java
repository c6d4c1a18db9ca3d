/*
 * Reads the track resource once, in the constructor, and splits it into name arrays and point
 * arrays indexed by mode, then by track number. load points the shared track field at one stored
 * array, which Race reads; the field is assigned, not copied, so both refer to the same int array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The tracks of the three modes, read from /tracks.txt: a line a track, with its mode, its name
 * and the x y pairs of its points, y upwards.
 */
public class Tracks {

    // 3D track
    static boolean volumeTrack = true;
    // Shadows
    static boolean shadows = true;
    String[][] names = new String[3][];
    private int[][][] points = new int[3][][];
    // The track to ride: x y pairs
    int[] track;

    public Tracks() {
        Vector[] nameLists = {new Vector(), new Vector(), new Vector()};
        Vector[] tracks = {new Vector(), new Vector(), new Vector()};
        String data = read("/tracks.txt");
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            // A last line without a newline runs to the end of the data.
            if (end < 0)
                end = data.length();
            Vector words = new Vector();
            for (int from = start, space; from < end; from = space + 1) {
                space = data.indexOf(' ', from);
                // A space on a later line, or none at all, ends the word at the line end; runs of
                // spaces give empty spans that are skipped, and trim drops a trailing carriage
                // return.
                if (space < 0 || space > end)
                    space = end;
                if (space > from)
                    words.addElement(data.substring(from, space).trim());
            }
            // Only lines with a mode, a name and at least one number make a track: "0 Hill 0 0 100
            // 20" adds Hill to mode 0 with the points (0, 0) and (100, 20).
            if (words.size() > 2) {
                int mode = Integer.parseInt((String) words.elementAt(0));
                nameLists[mode].addElement(words.elementAt(1));
                int[] track = new int[words.size() - 2];
                for (int k = 0; k < track.length; k++)
                    track[k] = Integer.parseInt((String) words.elementAt(k + 2));
                tracks[mode].addElement(track);
            }
            start = end + 1;
        }
        for (int mode = 0; mode < 3; mode++) {
            names[mode] = new String[nameLists[mode].size()];
            nameLists[mode].copyInto(names[mode]);
            points[mode] = new int[tracks[mode].size()][];
            tracks[mode].copyInto(points[mode]);
        }
    }

    private String read(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read())
                bytes.write(b);
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException exception) {
            // A read error leaves an empty text, so every mode gets no tracks.
            return "";
        }
    }

    public String getName(int mode, int track) {
        return names[mode][track];
    }

    /**
     * Makes the track the one to ride; returns its number of points.
     */
    public int load(int mode, int track) {
        this.track = points[mode][track];
        // The array holds x y pairs, so half its length is the point count: {0, 0, 100, 20} gives
        // 2.
        return this.track.length / 2;
    }
}
