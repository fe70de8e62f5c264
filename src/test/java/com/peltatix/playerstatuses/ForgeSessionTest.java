/*
 * Runs a Forge session once for each Minecraft version in BANDS and caches each run's printed
 * lines in SESSIONS, so every test reads the same output. eachBand is the shared path for all
 * tests. It fetches the cached sessions and checks that each first line names the band expected
 * for that version. It then selects one job's lines by their "job:" prefix, rejects a job that
 * printed nothing or printed "not yet", and only then hands the joined text to the test's own
 * check. has and before are helpers for those checks: has asserts a substring with a band-labelled
 * message, and before orders dotted versions.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

import standin.forge.ForgeSession;

/**
 * Plays the Forge launcher's session once per band (server, A and B with the mod, C without) and
 * checks each job's lines for every band.
 */
class ForgeSessionTest {

    /**
     * Maps each Minecraft version to the band name its session must report on its first line.
     * LinkedHashMap keeps insertion order, so sessions run and failures appear in the order listed
     * here.
     */
    private static final Map<String, String> BANDS = new LinkedHashMap<>();

    static {
        BANDS.put("1.16.5", "forge_1_16_5");
        BANDS.put("1.17.1", "forge_1_17");
        BANDS.put("1.18.2", "forge_1_18");
        BANDS.put("1.19.2", "forge_1_19");
        BANDS.put("1.19.4", "forge_1_19_4");
        BANDS.put("1.20.1", "forge_1_20_1");
        BANDS.put("1.20.4", "forge_1_20_4");
        BANDS.put("1.20.6", "forge_1_20_6");
        BANDS.put("1.21.1", "forge_1_21_1");
        BANDS.put("1.21.5", "forge_1_21_5");
        BANDS.put("1.21.8", "forge_1_21_8");
        BANDS.put("1.21.10", "forge_1_21_10");
        BANDS.put("1.21.11", "forge_1_21_11");
        BANDS.put("26.1", "forge_26");
    }

    /**
     * Filled by sessions() and shared by every test in the class; its keys follow the order of
     * BANDS.
     */
    private static final Map<String, List<String>> SESSIONS = new LinkedHashMap<>();

    /** The session's lines per Minecraft version, played once. */
    private static synchronized Map<String, List<String>> sessions() {
        // An empty map means no session has been played yet. The method is synchronized, so tests
        // running at the same time cannot start a second round of sessions.
        if (SESSIONS.isEmpty()) {
            for (String version : BANDS.keySet()) {
                try {
                    // Each version gets a fresh temporary directory, so no run sees files left
                    // behind by another.
                    SESSIONS.put(version, ForgeSession.run(version, Files.createTempDirectory("forge-session-")));
                } catch (IOException e) {
                    // Wrapped because sessions() declares no checked exceptions and is called from
                    // inside the lambda in eachBand.
                    throw new UncheckedIOException(e);
                }
            }
        }
        return SESSIONS;
    }

    /** Checks one job's lines for every band (the band's "not yet" lines fail it). */
    private static void eachBand(String job, BiConsumer<String, String> check) {
        // Every version in the cache is checked, so a single band failing fails the whole test,
        // and the message names that band.
        sessions().forEach((version, lines) -> {
            // Keeps only lines that begin with the job name followed directly by a colon, such as
            // "status:" for job "status", and joins them with newlines.
            String all = String.join("\n", lines.stream().filter(l -> l.startsWith(job + ":")).toList());
            String context = BANDS.get(version) + ":\n" + all;
            // For 1.19.2 the first line must contain "band forge_1_19,". The trailing comma stops
            // that check from passing on a line that names forge_1_19_4.
            assertTrue(lines.get(0).contains("band " + BANDS.get(version) + ","), lines.get(0));
            // A job with no lines, or with a "job: not yet" line, fails here before the test's own
            // check runs, and the band and its lines become the message.
            assertTrue(!all.isEmpty() && !all.contains(job + ": not yet"), context);
            check.accept(version, all);
        });
    }

    /**
     * Asserts a substring and, on failure, reports the band name, the missing text and the job's
     * full text.
     */
    private static void has(String all, String version, String text) {
        assertTrue(all.contains(text), BANDS.get(version) + " lacks <" + text + "> in:\n" + all);
    }

    /**
     * Compares versions numerically, part by part, padding the shorter one with zeros.
     * before("1.19.2", "1.19.4") stops at the third part, where 2 < 4, and returns true. Equal
     * versions run out of parts and return false. "26.1" against "1.19.4" differs at the first
     * part, 26 > 1, and returns false. A part that is not a number throws NumberFormatException.
     */
    private static boolean before(String version, String bound) {
        String[] a = version.split("\\.");
        String[] b = bound.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    @Test
    void statusTravelsFromAToB() {
        eachBand("status", (v, all) -> has(all, v,
                "B holds inventory; chest, B holds container; types in chat, B holds typing"));
    }

    @Test
    void nameTagDrawsLabelAndCard() {
        eachBand("nametag", (v, all) -> {
            has(all, v, "text \"Typing\"");
            has(all, v, "nametag: quads ");
        });
    }

    @Test
    void armPoseIsSetOnAsModel() {
        // Only checks that both pose names appear somewhere in the job's text, not which arm holds
        // which.
        eachBand("armpose", (v, all) -> assertTrue(all.contains("BLOCK") && all.contains("ITEM"), all));
    }

    @Test
    void tabListShowsAsStatus() {
        eachBand("tablist", (v, all) -> {
            has(all, v, "B shows A as \"A [✎ Typing]\"");
            has(all, v, "after a tick without a level, B shows A as \"A [▣ In the inventory]\"");
        });
    }

    @Test
    void playerWithoutTheModGetsTextDisplayAndTabName() {
        eachBand("vanilla", (v, all) -> {
            has(all, v, "C gets tab name of A \"A [Typing]\"");
            // Text displays exist from 1.19.4 on.
            if (!before(v, "1.19.4")) has(all, v, "C gets text display over A \"Typing\"");
        });
    }

    @Test
    void chestProjectionIsDrawnAsHologram() {
        eachBand("holo", (v, all) -> {
            has(all, v, "B holds container for A");
            // The chest's panel with its three items (an empty chest draws 186).
            has(all, v, "quads 191 ");
        });
    }

    @Test
    void pingReachesAOverTheOpenScreen() {
        eachBand("ping", (v, all) -> {
            has(all, v, "-> A slot 4");
            has(all, v, "A's banner \"B pinged a slot\"");
            has(all, v, "rectangles, text \"B pinged a slot\"");
        });
    }

    @Test
    void standingStillMakesAfk() {
        eachBand("afk", (v, all) -> {
            // (?s) lets .* cross the newlines that join the job's lines. \S*\+afk accepts any word
            // ending in "+afk", such as "none+afk". B's line for A must come before the server's
            // line for C.
            assertTrue(all.matches("(?s).*B holds \\S*\\+afk.* for A; the server holds \\S*\\+afk.* for C.*"), all);
        });
    }

    @Test
    void commandsReply() {
        eachBand("command", (v, all) -> {
            has(all, v, "A /afk -> You are now AFK");
            // Two of the session's three players have the mod, A and B, while C plays without it.
            has(all, v, "Players with the mod: 2 / 3");
            has(all, v, "A /playerstatuses help -> Player Statuses commands");
            // The same reload is expected to fail when player A types it but to succeed from the
            // console.
            has(all, v, "A /playerstatuses reload -> (error)");
            has(all, v, "console /playerstatuses reload -> Settings reloaded");
        });
    }

    @Test
    void settingsKeyOpensScreenAndSwitchIsSaved() {
        eachBand("settings", (v, all) -> {
            has(all, v, "SettingsScreen opens");
            has(all, v, "closes: none");
            has(all, v, "playerstatuses.properties now holds hide_when_sneaking=false");
            has(all, v, "config-screen entry opens SettingsScreen");
        });
    }

    @Test
    void serverSettingsAreReloadedAndBadValuesReported() {
        eachBand("serversettings", (v, all) -> {
            has(all, v, "afk_minutes 5 -> 7 after the file changed");
            has(all, v, "afk_minutes=banana is not valid");
        });
    }

    @Test
    void mutedMicrophoneReachesB() {
        eachBand("voice", (v, all) -> has(all, v, "(mic off true)"));
    }
}
