/*
 * Stand-in for Fabric Loader's VersionPredicate, not the real one: holds only what this mod calls.
 * Parses space-separated terms that must all hold: "*", "1.20.1", "=1.20.1", ">=1.17", "<1.18",
 * ">1.16", "<=1.21.1", "~1.19" (same minor), "^1.20" (same major) and "1.21.x".
 */
package net.fabricmc.loader.api.metadata.version;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * A final class with a private constructor in this stub, where Fabric Loader declares
 * VersionPredicate as an interface; in both, the static parse is how a predicate is made.
 */
public final class VersionPredicate implements Predicate<Version> {
    private final List<Predicate<Version>> terms = new ArrayList<>();

    private VersionPredicate() {
    }

    public static VersionPredicate parse(String text) throws VersionParsingException {
        VersionPredicate predicate = new VersionPredicate();
        String trimmed = text.trim();
        if (trimmed.isEmpty()) throw new VersionParsingException("empty version predicate");
        for (String term : trimmed.split("\\s+")) {
            predicate.terms.add(term(term));
        }
        return predicate;
    }

    private static Predicate<Version> term(String term) throws VersionParsingException {
        if (term.equals("*")) return v -> true;
        String op = term.startsWith(">=") || term.startsWith("<=") ? term.substring(0, 2)
                : "<>=~^".indexOf(term.charAt(0)) >= 0 ? term.substring(0, 1) : "";
        String rest = term.substring(op.length());
        if (rest.endsWith(".x") || rest.endsWith(".X") || rest.endsWith(".*")) {
            if (!op.isEmpty()) throw new VersionParsingException("wildcard with an operator: " + term);
            String prefix = rest.substring(0, rest.length() - 2);
            Version.parse(prefix);
            return v -> v.getFriendlyString().equals(prefix) || v.getFriendlyString().startsWith(prefix + ".");
        }
        Version bound = Version.parse(rest);
        String[] parts = rest.split("[-+]")[0].split("\\.");
        switch (op) {
            case ">=": return v -> v.compareTo(bound) >= 0;
            case "<=": return v -> v.compareTo(bound) <= 0;
            case ">": return v -> v.compareTo(bound) > 0;
            case "<": return v -> v.compareTo(bound) < 0;
            case "~": return v -> v.compareTo(bound) >= 0 && v.compareTo(next(parts, Math.min(1, parts.length - 1))) < 0;
            case "^": return v -> v.compareTo(bound) >= 0 && v.compareTo(next(parts, 0)) < 0;
            default: return v -> v.compareTo(bound) == 0;
        }
    }

    /** The lowest pre-release of the version after the given part: ~1.19 takes 1.19 up to 1.20-. */
    private static Version next(String[] parts, int index) {
        StringBuilder next = new StringBuilder();
        for (int i = 0; i <= index; i++) {
            next.append(i == 0 ? "" : ".").append(i == index ? Long.parseLong(parts[i]) + 1 : parts[i]);
        }
        try {
            return Version.parse(next + "-");
        } catch (VersionParsingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean test(Version version) {
        for (Predicate<Version> term : terms) {
            if (!term.test(version)) return false;
        }
        return true;
    }
}
