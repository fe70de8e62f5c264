/*
 * Classifies screens by the fully qualified class name with prefix lists: one list of screens that
 * must not affect the status and one of map screens. matches does the prefix test at package
 * boundaries, and modScreen uses it to pick the activity for a screen that has no more specific
 * rule.
 */
package com.peltatix.playerstatuses;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Platform-free screen classification rules based on screen class names.
 */
public final class ScreenRules {

    /** Class-name prefixes of mods whose screens must not affect the status. */
    public static final List<String> DEFAULT_IGNORED = Collections.unmodifiableList(Arrays.asList(
        "io.github.kosmx.emotes",
        "com.tom.cpm",
        "com.elfmcys.yesstevemodel",
        "org.figuramc.figura",
        "com.zigythebird.playeranim",
        "dev.isxander.controlify"
    ));

    // Class-name prefixes of known map mods.
    static final List<String> MAPS = Collections.unmodifiableList(Arrays.asList(
        "xaero.map",
        "journeymap",
        "dev.ftb.mods.ftbchunks",
        "com.mamiyaotaru.voxelmap",
        "folk.sisby.antique_atlas",
        "pepjebs.mapatlases",
        "net.pl3x.map"
    ));

    private ScreenRules() {
    }

    /**
     * Package-boundary match: equal, or a prefix continuing at '.' or '$' (inner classes). A raw
     * startsWith would let a {@code "com.tom.cpm"} rule wrongly match an unrelated
     * {@code "com.tom.cpmfoo"} class.
     */
    public static boolean matches(final String className, final List<String> prefixes) {
        // A null class name matches nothing, so modScreen gives BUSY for it.
        if (className == null) {
            return false;
        }
        for (final String prefix : prefixes) {
            // Empty prefixes are skipped, so an empty entry never matches everything.
            if (!prefix.isEmpty() && className.startsWith(prefix)) {
                // With prefix "com.tom.cpm": "com.tom.cpm" matches, "com.tom.cpm.client.Gui"
                // matches at '.', "com.tom.cpm$Inner" matches at '$', and "com.tom.cpmfoo.Gui"
                // does not. A prefix that already ends in '.' matches anything that starts with
                // it.
                if (className.length() == prefix.length()
                    || ".$".indexOf(className.charAt(prefix.length())) >= 0
                    || prefix.endsWith(".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Mod-screen fallback: ignored → NONE, map → MAP, anything else → BUSY. */
    public static Activity modScreen(final String className, final List<String> ignoredPrefixes) {
        // Ignored prefixes are checked first, so a class on both lists yields NONE, not MAP.
        if (matches(className, ignoredPrefixes)) {
            return Activity.NONE;
        }
        return matches(className, MAPS) ? Activity.MAP : Activity.BUSY;
    }
}
