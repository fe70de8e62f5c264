/*
 * Chooses which band of versioned entrypoint classes to load for the running game, then
 * instantiates entrypoints from that band's package. The first create call triggers band(), which
 * reads the bundled properties table through load() and passes it to pick(). pick asks the loader
 * for installed mod versions through version() and tests them with matches(). The chosen id is
 * memoized in a static field, so every later entrypoint of this mod resolves against the same
 * package. A missing table, an unmatched version or an unparseable range surfaces as a
 * LanguageAdapterException, which stops the mod from loading.
 */
package com.peltatix.playerstatuses;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/**
 * Language adapter that picks the band of code to run.
 *
 * The adapter reads playerstatuses-bands.properties from the jar, finds the
 * band whose Minecraft range matches the running Minecraft and whose other
 * dependencies are satisfied, and creates the entrypoint from that band's
 * package, falling back to the root package when the band has no such class.
 */
public final class BandAdapter implements LanguageAdapter {

    /** Bands live in their own sub-package so their code never collides. */
    private static final String PACKAGE = "com.peltatix.playerstatuses.b.";

    /**
     * Memoized band id; it stays null until pick succeeds, so a failed choice is retried on the
     * next call.
     */
    private static String band;

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
        String b = band();
        // For value PlayerStatusesFabric and band mc1_16 this builds
        // com.peltatix.playerstatuses.b.mc1_16.PlayerStatusesFabric.
        String name = PACKAGE + b + "." + value;
        try {
            Class<?> cls;
            try {
                // Initializing the class here runs its static initializers, and failures there
                // arrive as a LinkageError, which is wrapped below.
                cls = Class.forName(name, true, BandAdapter.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // Fall back to the class in the root package, with no band segment.
                name = "com.peltatix.playerstatuses." + value;
                cls = Class.forName(name, true, BandAdapter.class.getClassLoader());
            }
            // Needs an accessible no-argument constructor; a missing or inaccessible one throws a
            // ReflectiveOperationException that is caught below.
            Object instance = cls.getDeclaredConstructor().newInstance();
            return type.cast(instance);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            // name holds whichever class was tried last, so after a fallback the message names the
            // root-package class.
            throw new LanguageAdapterException("Player Statuses: cannot create " + name
                    + " as " + type.getName(), e);
        }
    }

    /** The band this build uses, chosen once from the table and memoized. */
    static synchronized String band() throws LanguageAdapterException {
        // The lock makes concurrent first calls share one read of the table.
        if (band == null) {
            band = pick(load());
        }
        return band;
    }

    /** Reads the bands table shipped in the jar. */
    static Properties load() throws LanguageAdapterException {
        Properties table = new Properties();
        try (InputStream in =
                BandAdapter.class.getResourceAsStream("/playerstatuses-bands.properties")) {
            // getResourceAsStream returns null for an absent resource; the exception thrown here
            // is not an IOException, so it passes straight out rather than into the catch below.
            if (in == null) {
                throw new LanguageAdapterException(
                        "Player Statuses: playerstatuses-bands.properties is missing from the jar");
            }
            table.load(in);
        } catch (IOException e) {
            throw new LanguageAdapterException(
                    "Player Statuses: cannot read playerstatuses-bands.properties", e);
        }
        return table;
    }

    /**
     * Picks the first band whose {@code minecraft} range matches the running
     * Minecraft. Throws if its other dependencies are not satisfied, or if no
     * band matches.
     */
    private static String pick(Properties table) throws LanguageAdapterException {
        Version minecraft = version("minecraft");
        if (minecraft == null) {
            throw new LanguageAdapterException("Player Statuses: Minecraft's version is unknown");
        }
        // An absent bands key splits into one empty id, which is skipped. Ids are used exactly as
        // written between commas, and their order sets priority because the first Minecraft match
        // wins.
        for (String id : table.getProperty("bands", "").split(",")) {
            // matches returns false when the id.minecraft key is absent, so such a band is never
            // chosen.
            if (id.isEmpty()
                    || !matches(table.getProperty(id + ".minecraft"), minecraft)) {
                continue;
            }

            // As for the other dependencies -- check them too.
            List<String> missing = new ArrayList<>();
            String[] depends = table.getProperty(id + ".depends", "").split(",");
            for (String dep : depends) {
                if (dep.isEmpty()) {
                    continue;
                }
                String wanted = table.getProperty(id + ".depends." + dep);
                Version have = version(dep);
                // When the table names one of fabric and fabric-api and only the other is
                // installed, the installed one's version is used.
                if (have == null && (dep.equals("fabric") || dep.equals("fabric-api"))) {
                    // Accept either id for Fabric API before reporting it missing.
                    have = version(dep.equals("fabric") ? "fabric-api" : "fabric");
                }
                if (have == null || !matches(wanted, have)) {
                    missing.add(dep + " " + wanted + " (found "
                            + (have == null ? "none" : have.getFriendlyString()) + ")");
                }
            }
            // Once a band matches Minecraft, later bands are not tried. Unmet dependencies end the
            // search with one message listing each of them, e.g. fabric-api >=0.30 (found none).
            if (!missing.isEmpty()) {
                throw new LanguageAdapterException("Player Statuses on Minecraft "
                        + minecraft.getFriendlyString() + " needs " + String.join(", ", missing));
            }
            return id;
        }
        throw new LanguageAdapterException("Player Statuses does not support Minecraft "
                + minecraft.getFriendlyString());
    }

    /** The version of a loaded mod, {@code null} when it is not installed. */
    private static Version version(String modId) {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        // An absent container becomes null here, which pick reads as the mod not being installed.
        return mod.map(m -> m.getMetadata().getVersion()).orElse(null);
    }

    /**
     * Tests whether {@code ranges} -- one or more comparators separated by
     * {@code |} -- hold for {@code version}. The loader's own parser is used,
     * so the syntax matches a loader predicate.
     */
    private static boolean matches(String ranges, Version version) throws LanguageAdapterException {
        if (ranges == null) {
            return false;
        }
        // For ranges "1.16.5 | 1.17.1" and Minecraft 1.17.1, the first piece fails, the trimmed
        // second piece matches, and the result is true.
        for (String range : ranges.split("\\|")) {
            try {
                if (VersionPredicate.parse(range.trim()).test(version)) {
                    return true;
                }
            } catch (VersionParsingException e) {
                throw new LanguageAdapterException(
                        "Player Statuses: bad version range " + range, e);
            }
        }
        return false;
    }
}
