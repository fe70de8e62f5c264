package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.fabric.FabricSession;

/**
 * Plays the stand-in Fabric session once for every Fabric band (server, A and B with the mod, C
 * without) and checks each job's result lines for every band.
 */
class FabricSessionTest {
    private static final String[] VERSIONS = {"1.16.5", "1.17.1", "1.18.2", "1.19.2", "1.19.4", "1.20.1",
        "1.20.4", "1.20.6", "1.21.1", "1.21.8", "1.21.10", "1.21.11", "26.1"};
    private static final Map<String, List<String>> LINES = new LinkedHashMap<>();

    @BeforeAll
    static void play() throws Exception {
        for (String v : VERSIONS) LINES.put(v, FabricSession.run(v));
    }

    /** Asserts that, for every band, some line of the job holds each of the given texts. */
    private static void check(String job, String... texts) {
        for (String text : texts) check(job, text, line -> line.contains(text));
    }

    private static void check(String job, String what, Predicate<String> line) {
        for (Map.Entry<String, List<String>> e : LINES.entrySet()) {
            List<String> lines = new ArrayList<>();
            for (String l : e.getValue()) if (l.startsWith(job + ": ")) lines.add(l);
            assertTrue(lines.stream().anyMatch(line), "Minecraft " + e.getKey() + ", " + job + " lacks " + what
                    + ":\n" + String.join("\n", e.getValue()));
        }
    }

    @Test
    void status() {
        check("status", "A inventory -> B holds A as inventory", "A chest -> B holds A as container",
                "A chat -> B holds A as typing");
    }

    @Test
    void nametag() {
        check("nametag", "card drawn with the label", l -> l.startsWith("nametag: A chat -> B draws \"Typing\"")
                && l.matches(".*quads [1-9]\\d* card.*"));
    }

    @Test
    void armpose() {
        check("armpose", "a pose other than vanilla's", l -> l.startsWith("armpose: A chat -> ")
                && !l.endsWith("right=field_3409 left=field_3409") && !l.endsWith("right=EMPTY left=EMPTY"));
    }

    @Test
    void tablist() {
        check("tablist", "B's tab list shows A as \"A [", "Typing]\"");
        check("tablist", "one suffix after a tick without a world", l -> l.matches("tablist: after .* as \"A \\[[^\\[]* In the inventory]\""));
    }

    @Test
    void vanilla() {
        check("vanilla", "A's tab name \"A [Typing]\"");
        for (String v : List.of("1.19.4", "1.20.1", "1.20.4", "1.20.6", "1.21.1", "1.21.8", "1.21.10", "1.21.11", "26.1")) {
            assertTrue(LINES.get(v).stream().anyMatch(l -> l.startsWith("vanilla: C gets text display over A \"Typing\"")
                    && l.contains("removed for A B")), v + ": " + LINES.get(v));
        }
    }

    @Test
    void holo() {
        check("holo", "A's chest drawn", l -> l.contains("CONTAINER_27") && l.contains("holo draws 1")
                && l.matches(".*quads \\d+ card, [1-9]\\d* hologram.*"));
    }

    @Test
    void ping() {
        check("ping", "a slot pinged, banner and rects over A's screen", l -> l.matches(".* at slot \\d+ .*")
                && l.contains("A's banner \"B pinged") && l.matches(".*screen [1-9]\\d* rects.*"));
    }

    @Test
    void afk() {
        check("afk", "A still for 6 minutes -> B holds A as none+afk", "the server holds C as none+afk");
    }

    @Test
    void command() {
        check("command", "A /afk -> You are now AFK", "Players with the mod: 2 / 3", "/playerstatuses reload: ",
                "A /playerstatuses reload -> error:", "console /playerstatuses reload -> Settings reloaded");
    }

    @Test
    void settings() {
        check("settings", "SettingsScreen opens; switch", "playerstatuses.properties now holds hide_when_sneaking=false",
                "Mod Menu's config button -> com.peltatix.playerstatuses.b.");
    }

    @Test
    void serversettings() {
        check("serversettings", "afk_minutes=7 written -> the server holds afk_minutes=7",
                "afk_minutes=soon is not valid", "Problem: afk_minutes=soon");
    }

    @Test
    void voice() {
        check("voice", "B holds A as none+mic_off");
    }
}
