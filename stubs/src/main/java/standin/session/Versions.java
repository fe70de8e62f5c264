/*
 * Launcher-side helper of the stand-in loaders (no such class in the real game): the version order
 * and the Maven version ranges that the launchers read from the mods.toml files.
 */
package standin.session;

public final class Versions {
    private Versions() {
    }

    /** A Maven version range as mods.toml uses them: "[1.16.5,27)", "[1,)", "*". */
    public static boolean inRange(String range, String version) {
        if (range == null || range.isBlank() || range.trim().equals("*")) return true;
        range = range.trim();
        char open = range.charAt(0);
        if (open != '[' && open != '(') return compare(version, range) >= 0;
        char close = range.charAt(range.length() - 1);
        String[] bounds = range.substring(1, range.length() - 1).split(",", -1);
        String lower = bounds[0].trim();
        String upper = bounds.length > 1 ? bounds[1].trim() : lower;
        boolean aboveLower = lower.isEmpty() || (open == '[' ? compare(version, lower) >= 0 : compare(version, lower) > 0);
        boolean belowUpper = upper.isEmpty() || (close == ']' ? compare(version, upper) <= 0 : compare(version, upper) < 0);
        return aboveLower && belowUpper;
    }

    /** Orders dotted numeric versions; a missing part counts as 0. */
    public static int compare(String a, String b) {
        String[] x = a.split("[.+-]");
        String[] y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        return part.matches("\\d{1,18}") ? Long.parseLong(part) : 0;
    }
}
