import java.util.Vector;

/**
 * Indexed strings from one text resource, one string per line.
 */
public class StringTable {

    private Vector strings;

    /** Loads the table from resource resId. */
    public StringTable(int resId) {
        strings = Assets.readLines(resId);
    }

    /** Returns string index, or an empty string past the end of the table. */
    public String get(int index) {
        return index < strings.size() ? (String) strings.elementAt(index) : "";
    }
}
