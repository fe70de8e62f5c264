/*
 * Plays NeoForgeSession once per version in VERSIONS, caches each run's lines, and checks every
 * job across all versions. expect selects the lines starting with the job name, a colon and a
 * space. For each predicate it then demands that at least one of those lines matches. has builds
 * predicates that need all the given parts on the same line, so parts spread over two lines do not
 * satisfy one check.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import standin.neoforge.NeoForgeSession;

/**
 * Plays the launcher's short session once per NeoForge band (server, A and B with the mod, C
 * without) and checks each job's lines for every band.
 */
class NeoForgeSessionTest {

    /**
     * Sets the order in which sessions run and become keys of the cached map.
     */
    private static final List<String> VERSIONS = List.of(
            "1.20.2", "1.20.4", "1.20.6", "1.21.1", "1.21.5", "1.21.8", "1.21.10", "1.21.11", "26.1");

    /**
     * Null until first use; sessions() builds it once and every test reuses it.
     */
    private static Map<String, List<String>> sessions;

    private static synchronized Map<String, List<String>> sessions() throws Exception {
        // The method is synchronized, so tests that start together still wait for a single build.
        if (sessions == null) {
            sessions = new LinkedHashMap<>();
            for (String version : VERSIONS) {
                // Putting the version in the prefix ties each temporary directory to its run.
                Path dir = Files.createTempDirectory("neoforge-session-" + version + "-");
                sessions.put(version, NeoForgeSession.run(version, dir));
            }
        }
        return sessions;
    }

    /** Every band printed, for the job, a line satisfying each check. */
    private static void expect(String job, List<Predicate<String>> checks) throws Exception {
        for (Map.Entry<String, List<String>> session : sessions().entrySet()) {
            // The prefix includes the space, so a line such as "status:x" is not counted for job
            // "status".
            List<String> lines = session.getValue().stream().filter(l -> l.startsWith(job + ": ")).toList();
            for (Predicate<String> check : checks) {
                // When a job printed nothing, every anyMatch is false, so the band fails on the
                // first check and the message shows an empty list.
                assertTrue(lines.stream().anyMatch(check), "Minecraft " + session.getKey() + ", " + job + ":\n" + String.join("\n", lines));
            }
        }
    }

    private static Predicate<String> has(String... parts) {
        return line -> {
            // Every part must occur in the same line, in any order. With no parts given, the
            // predicate accepts any line.
            for (String part : parts) if (!line.contains(part)) return false;
            return true;
        };
    }

    @Test
    void statusOfAReachesB() throws Exception {
        expect("status", List.of(has("inventory, B holds A: inventory"), has("chest, B holds A: container"),
                has("chat, B holds A: typing")));
    }

    @Test
    void nameTagLabelAndCardDrawnForA() throws Exception {
        expect("nametag", List.of(has("text \"In a chest\""), has("text \"Typing\""), has("card quads")));
    }

    @Test
    void armPoseSetOnAsModel() throws Exception {
        // Each check ties one moment to both arms on a single line, so swapped arms fail.
        expect("armpose", List.of(has("at the chest", "arms right BLOCK, left ITEM"), has("typing", "arms right ITEM, left BLOCK")));
    }

    @Test
    void tabListShowsAsStatus() throws Exception {
        // The regex needs the whole line to start with "tablist: after" and end in a quoted "A ["
        // entry with no further '[' before " In the inventory]". Whatever stands between the
        // bracket and that text is left free.
        expect("tablist", List.of(has("\"A [", "In a chest]\""), has("\"A [", "Typing]\""),
                line -> line.matches("tablist: after .* as \"A \\[[^\\[]* In the inventory]\"")));
    }

    @Test
    void playerWithoutModGetsTextDisplayAndTabName() throws Exception {
        expect("vanilla", List.of(has("text display over A: \"In a chest\""), has("tab name of A: A [Typing]")));
    }

    @Test
    void chestProjectionDrawnAsHologram() throws Exception {
        // The two parts are separate predicates, so they may be satisfied by different lines.
        expect("holo", List.of(has("quads"), has("holo draws 1")));
    }

    @Test
    void pingReachesAAndIsDrawnOverTheScreen() throws Exception {
        expect("ping", List.of(has("B's own banner \"Pinged A\""), has("A's banner \"B pinged a slot\""),
                has("A's chest screen draws", "fills")));
    }

    @Test
    void standingStillMakesAAndCAfk() throws Exception {
        expect("afk", List.of(has("B holds A: none+afk"), has("the server holds C: none+afk")));
    }

    @Test
    void commandsReply() throws Exception {
        // Each reply is matched on its own line, so the player's failed reload and the console's
        // successful one are both required.
        expect("command", List.of(has("A types /afk: You are now AFK"), has("A types /playerstatuses: Players with the mod: 2 / 3"),
                has("A types /playerstatuses help: /afk"), has("A types /playerstatuses reload: [failed]"),
                has("the console types /playerstatuses reload: Settings reloaded")));
    }

    @Test
    void settingsScreenFlipsASwitchIntoTheFile() throws Exception {
        expect("settings", List.of(has("settings key: screen com.peltatix.playerstatuses.b.", ".client.SettingsScreen"),
                has("hide_when_sneaking true -> false"), has("config screen entry: screen com.peltatix.playerstatuses.b.")));
    }

    @Test
    void serverSettingsPickedUpAndBadValueReported() throws Exception {
        expect("serversettings", List.of(has("holds afk_minutes=7, problems []"), has("Problem: afk_minutes=soon is not valid")));
    }

    @Test
    void mutedMicrophoneReachesB() throws Exception {
        expect("voice", List.of(has("B holds A:", "mic_off")));
    }
}
