import java.util.Hashtable;
import java.util.Vector;

/**
 * The text table: a line of language names, then one line a key with its text in each language,
 * all parted by tabs; "\n" in a text stands for a line break.
 */
public final class Text {
    private static Vector names = new Vector();
    private static Hashtable texts = new Hashtable();
    private static String selected;
    private static int language;
    /**
     * where the language list starts: the language selected last
     */
    public static int lastIndex;

    public Text(String name) {
        String table;
        try {
            table = new String(Draw.loadBytes(name), "UTF-8");
        } catch (Exception e) {
            return;
        }
        int start = 0;
        while (start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
                end = table.length();
            }
            Vector fields = new Vector();
            for (int i = start; i <= end; ) {
                int tab = table.indexOf('\t', i);
                if (tab < 0 || tab > end) {
                    tab = end;
                }
                fields.addElement(replace(table.substring(i, tab), "\\n", "\n"));
                i = tab + 1;
            }
            if (start == 0) {
                names = fields;
            } else if (fields.size() > 1) {
                texts.put(fields.elementAt(0), fields);
            }
            start = end + 1;
        }
    }

    private static String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (int j; (j = s.indexOf(from, i)) >= 0; i = j + from.length()) {
            sb.append(s.substring(i, j)).append(to);
        }
        return sb.append(s.substring(i)).toString();
    }

    public static int count() {
        return names.size();
    }

    public static Vector items() {
        return names;
    }

    public static void select(String name) {
        int i = names.indexOf(name);
        if (i >= 0) {
            language = i;
            lastIndex = i;
            selected = name;
        }
    }

    /**
     * The selected language, or null until one is selected.
     */
    public static String selected() {
        return selected;
    }

    /**
     * The text of a key in the selected language (the first until one is selected), or the key
     * itself where the table has none.
     */
    public static String get(String key) {
        Vector fields = (Vector) texts.get(key);
        if (fields == null) {
            return key;
        }
        return (String) fields.elementAt(Math.min(language + 1, fields.size() - 1));
    }
}
