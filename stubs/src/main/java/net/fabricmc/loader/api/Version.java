/*
 * Stand-in for Fabric Loader's Version, not the real one: holds only what this mod calls. A version
 * is dot-separated parts, an optional "-pre-release" and an optional "+build" that never counts.
 */
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.List;

public final class Version implements Comparable<Version> {
    private final String text;
    private final List<String> parts = new ArrayList<>();
    private final String preRelease;

    private Version(String text) throws VersionParsingException {
        this.text = text;
        String core = text.contains("+") ? text.substring(0, text.indexOf('+')) : text;
        int dash = core.indexOf('-');
        preRelease = dash < 0 ? null : core.substring(dash + 1);
        core = dash < 0 ? core : core.substring(0, dash);
        if (core.isEmpty()) throw new VersionParsingException("empty version: " + text);
        for (String part : core.split("\\.", -1)) {
            // An empty part, as in 1..2, throws in this stub, where Fabric Loader's Version.parse
            // falls back to a plain string version instead.
            if (part.isEmpty()) throw new VersionParsingException("empty part in " + text);
            parts.add(part);
        }
    }

    public static Version parse(String text) throws VersionParsingException {
        return new Version(text.trim());
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
            int c = comparePart(i < parts.size() ? parts.get(i) : "0", i < other.parts.size() ? other.parts.get(i) : "0");
            if (c != 0) return c;
        }
        if (preRelease == null || other.preRelease == null) {
            return preRelease == other.preRelease ? 0 : preRelease == null ? 1 : -1;
        }
        String[] a = preRelease.split("\\."), b = other.preRelease.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = comparePart(a[i], b[i]);
            if (c != 0) return c;
        }
        return Integer.compare(a.length, b.length);
    }

    private static int comparePart(String a, String b) {
        boolean na = a.chars().allMatch(Character::isDigit), nb = b.chars().allMatch(Character::isDigit);
        if (na && nb) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        return na != nb ? (na ? -1 : 1) : a.compareTo(b);
    }

    @Override
    public String toString() {
        return text;
    }
}
