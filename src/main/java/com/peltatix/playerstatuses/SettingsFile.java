/*
 * Keeps a typed set of settings in memory and syncs it with a properties file. Each Key parses and
 * formats its own value. load reads the file, validates every key into the live values and problem
 * list, rewrites the file when it is missing or incomplete, and records the modification time so
 * reloadIfChanged can spot later edits. Writers change the live state under the object's lock and
 * then publish an immutable Snapshot through a volatile field, which get and problems read without
 * locking. Writing renders the whole text into a temporary file and moves it over the target.
 */
package com.peltatix.playerstatuses;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A commented properties settings file, read and written by hand.
 *
 * <p>Keys are declared as {@link Key}, so reading and writing use the same
 * definitions. Invalid entries fall back to their default and are reported in
 * {@link #problems()}; unknown entries are kept when the file is rewritten.
 */
public class SettingsFile {

    /** A typed settings key with its default and file comment. */
    public abstract static class Key<T> {
        private final String id;
        private final T def;
        private final String comment;

        /**
         * The constructor is package-private, so keys are made through the factory methods below.
         */
        Key(String id, T def, String comment) {
            this.id = id;
            this.def = def;
            this.comment = comment;
        }

        public String id() { return id; }
        public T def() { return def; }
        public String comment() { return comment; }

        /** null: invalid, the default applies and the entry gets reported. */
        abstract T parse(String text);
        /**
         * String.valueOf suits Boolean, Integer and String; list overrides it with a comma join so
         * its own parse reads the text back.
         */
        String format(T value) { return String.valueOf(value); }
    }

    public static Key<Boolean> bool(String id, boolean def, String comment) {
        return new Key<Boolean>(id, def, comment) {
            @Override
            Boolean parse(String text) {
                // Trimmed and case-insensitive: "On", " YES " and "false" are accepted, while "1"
                // returns null and so is reported and replaced by the default.
                String t = text.trim().toLowerCase(Locale.ROOT);
                if (t.equals("true") || t.equals("on") || t.equals("yes")) return true;
                if (t.equals("false") || t.equals("off") || t.equals("no")) return false;
                return null;
            }
        };
    }

    public static Key<Integer> integer(String id, int def, int min, int max, String comment) {
        // The range goes into the file comment, e.g. afk_minutes gets " (1 - 120)" appended.
        return new Key<Integer>(id, def, comment + " (" + min + " - " + max + ")") {
            @Override
            Integer parse(String text) {
                try {
                    int v = Integer.parseInt(text.trim());
                    // Out-of-range numbers are treated exactly like text that is not a number.
                    return v >= min && v <= max ? v : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        };
    }

    public static Key<String> choice(String id, String def, List<String> allowed, String comment) {
        return new Key<String>(id, def, comment + " (" + String.join(", ", allowed) + ")") {
            @Override
            String parse(String text) {
                // The input is lower-cased before the lookup, so only lower-case entries in
                // allowed can ever match.
                String t = text.trim().toLowerCase(Locale.ROOT);
                return allowed.contains(t) ? t : null;
            }
        };
    }

    /** Free text, trimmed. */
    public static Key<String> text(String id, String def, String comment) {
        // Parse never returns null here, so an empty value such as "language=" is accepted as the
        // empty string instead of falling back to the default.
        return new Key<String>(id, def, comment) {
            @Override
            String parse(String text) { return text.trim(); }
        };
    }

    /** A comma-separated list of strings. */
    public static Key<List<String>> list(String id, List<String> def, String comment) {
        return new Key<List<String>>(id, def, comment) {
            @Override
            List<String> parse(String text) { return splitList(text); }

            @Override
            String format(List<String> value) { return String.join(",", value); }
        };
    }

    /** Splits at commas, trims each item and drops empty ones. */
    static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        // Example: "a, ,b," gives [a, b]; empty text gives an empty list rather than null, so a
        // list key never falls back to its default.
        for (String it : text.split(",")) {
            String t = it.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return Collections.unmodifiableList(out);
    }

    private final String header;
    private final List<Key<?>> keys;

    /**
     * Values and problems are replaced together, so readers always see one
     * consistent state.
     */
    private static final class Snapshot {
        final Map<String, Object> values;
        final List<String> problems;

        /**
         * Both collections are copied, so later changes to the live values and problems never show
         * through a snapshot that has already been published.
         */
        Snapshot(Map<String, Object> values, List<String> problems) {
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            this.problems = Collections.unmodifiableList(new ArrayList<>(problems));
        }
    }

    /**
     * Live working state, changed only in the constructor and synchronized methods and never
     * handed out; readers see only snapshot copies.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();
    /**
     * Volatile so get and problems, which take no lock, always see the latest fully built
     * snapshot.
     */
    private volatile Snapshot snapshot;
    private Path path;
    /**
     * Long.MIN_VALUE is also what modified returns when the file cannot be examined, so a file
     * that stays unreadable compares equal and does not trigger reloads.
     */
    private long loadedModified = Long.MIN_VALUE;

    protected SettingsFile(String header, List<Key<?>> keys) {
        this.header = header;
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
        // Defaults are filled in up front, so get works before any load.
        for (Key<?> k : keys) values.put(k.id(), k.def());
        this.snapshot = new Snapshot(values, problems);
    }

    public List<Key<?>> keys() { return keys; }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        Object v = snapshot.values.get(key.id());
        // A null stored value, e.g. after set(key, null), reads back as the key's default; the
        // cast holds because each id's value comes from that key's parse, default or set.
        return v == null ? key.def() : (T) v;
    }

    /**
     * Only memory and the snapshot change; save must be called to write the file, and existing
     * problems are kept.
     */
    public synchronized <T> void set(Key<T> key, T value) {
        values.put(key.id(), value);
        this.snapshot = new Snapshot(values, problems);
    }

    /** Back to shipped state; nothing broken is carried along from before. */
    public synchronized void resetDefaults() {
        for (Key<?> k : keys) values.put(k.id(), k.def());
        problems.clear();
        this.snapshot = new Snapshot(values, problems);
    }

    /** Everything that was not right when reading or writing the file. */
    public List<String> problems() { return snapshot.problems; }

    public synchronized Path path() { return path; }

    /** Reads the file; writes it back when it is missing or lacks keys. */
    public synchronized void load(Path file) {
        this.path = file;
        Properties props = new Properties();
        boolean exists = Files.isRegularFile(file);
        if (exists) {
            // Reading the bytes as UTF-8 into a StringReader avoids Properties.load(InputStream),
            // which would decode as ISO-8859-1.
            try (Reader r = new StringReader(new String(Files.readAllBytes(file),
                    StandardCharsets.UTF_8))) {
                props.load(r);
            } catch (IOException | IllegalArgumentException e) {
                // On a read error the previous values stay in effect, and loadedModified is not
                // updated, so each later reloadIfChanged call tries the file again.
                problems.clear();
                problems.add("Could not read " + file + ": " + e);
                this.snapshot = new Snapshot(values, problems);
                return;
            }
        }
        // If the file does not exist, props is empty and every key takes its default without a
        // problem being reported.
        read(props);
        boolean missing = false;
        for (Key<?> k : keys) missing |= !props.containsKey(k.id());
        // Passing the parsed props keeps each key's raw text, so an invalid entry is written back
        // as the user typed it rather than replaced by its default.
        if (!exists || missing) save(props);
        this.snapshot = new Snapshot(values, problems);
        // The time is taken after any write above, so the file this method just wrote does not
        // trigger a reload.
        this.loadedModified = modified(file);
    }

    /** Reloads if the file's modification time changed since it was last loaded or saved. */
    public synchronized boolean reloadIfChanged() {
        // Any difference counts, including a timestamp that went backwards, for example after a
        // file was restored.
        if (path == null || modified(path) == loadedModified) return false;
        load(path);
        return true;
    }

    /**
     * Writes the current values into the file, keeping entries it does not know.
     */
    public synchronized void save() {
        if (path == null) return;
        Properties props = new Properties();
        // The file is read again only to keep entries this class does not know about; known keys
        // are overwritten with the current values below.
        if (Files.isRegularFile(path)) {
            try (Reader r = new StringReader(new String(Files.readAllBytes(path),
                    StandardCharsets.UTF_8))) {
                props.load(r);
            } catch (IOException | IllegalArgumentException ignored) {
                // Unreadable file: it gets rewritten from the current values.
            }
        }
        for (Key<?> k : keys) props.setProperty(k.id(), formatValue(k));
        save(props);
        this.snapshot = new Snapshot(values, problems);
        // Recording the new time keeps reloadIfChanged from reading back the file this method just
        // wrote.
        this.loadedModified = modified(path);
    }

    void read(Properties props) {
        // Clearing here also drops write errors from earlier saves; in load, a write error from
        // the save that follows is added again afterwards.
        problems.clear();
        for (Key<?> k : keys) {
            String text = props.getProperty(k.id());
            // A key absent from the file silently takes its default; only text that fails to parse
            // is reported.
            if (text == null) {
                values.put(k.id(), k.def());
                continue;
            }
            Object v = k.parse(text);
            if (v == null) {
                // Example entry: "afk_minutes=500 is not valid, using 5".
                problems.add(k.id() + "=" + text + " is not valid, using " + formatDefault(k));
                values.put(k.id(), k.def());
                continue;
            }
            values.put(k.id(), v);
        }
        this.snapshot = new Snapshot(values, problems);
    }

    /** The file text: header, every key with its comment and value, then unknown entries. */
    String render(Properties existing) {
        StringBuilder b = new StringBuilder();
        // Each header line becomes its own comment line, so a multi-line header stays commented
        // out.
        for (String line : header.split("\n")) b.append("# ").append(line).append('\n');
        for (Key<?> k : keys) {
            b.append('\n');
            for (String line : k.comment().split("\n")) b.append("# ").append(line).append('\n');
            String raw = existing.getProperty(k.id());
            // The raw text from the file is preferred over the parsed value, so the user's
            // spelling (e.g. "on" rather than "true") survives a rewrite.
            b.append(k.id()).append('=').append(escape(raw != null ? raw : formatDefault(k)))
                    .append('\n');
        }
        // Unknown entries are kept, sorted by name.
        List<String> others = new ArrayList<>();
        for (String name : existing.stringPropertyNames()) {
            boolean known = false;
            for (Key<?> k : keys) known |= k.id().equals(name);
            if (!known) others.add(name);
        }
        // Sorting gives a stable order, so repeated saves produce identical text for the same
        // entries.
        Collections.sort(others);
        if (!others.isEmpty()) {
            b.append('\n');
            for (String name : others) {
                b.append(escapeKey(name)).append('=').append(escape(existing.getProperty(name)))
                        .append('\n');
            }
        }
        return b.toString();
    }

    private void save(Properties existing) {
        try {
            // Missing parent directories are created so a first save can go into a fresh config
            // folder.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            byte[] bytes = render(existing).getBytes(StandardCharsets.UTF_8);
            Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            // Writing to a sibling ".tmp" file first means a failed write leaves the previous file
            // untouched.
            Files.write(tmp, bytes);
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                // Fallback for file systems without atomic moves; the target is still replaced in
                // one move call.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The error only reaches readers once a caller publishes a new snapshot, which both
            // load and save do right after.
            problems.add("Could not write " + path + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> String formatValue(Key<T> k) {
        // Stored values come from this same key's parse, default or set, which is what makes the
        // cast hold.
        return k.format((T) values.get(k.id()));
    }

    private static <T> String formatDefault(Key<T> k) {
        return k.format(k.def());
    }

    /** Properties keys need more escaping than values do (separators, invisibles). */
    static String escapeKey(String key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Example: the name "a b=c" is written as a\ b\=c, so Properties splits key and value
            // at the intended separator on the next load.
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case ' ': b.append("\\ "); break;
                case '=': b.append("\\="); break;
                case ':': b.append("\\:"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Escapes a properties value; only a leading space needs protecting. */
    static String escape(String value) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    // Properties drops leading whitespace of a value, so only a space at index 0
                    // is escaped: " x" becomes \ x; '=' and ':' after the separator are read
                    // literally and are left alone.
                    if (i == 0 && c == ' ') b.append("\\ ");
                    else b.append(c);
            }
        }
        return b.toString();
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // Unreadable and missing files both give Long.MIN_VALUE, the same value loadedModified
            // starts with.
            return Long.MIN_VALUE;
        }
    }
}
