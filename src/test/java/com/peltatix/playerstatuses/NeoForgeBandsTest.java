/*
 * Starts each NeoForge band from its Minecraft version through NeoForgeLaunch.startInOwnLoader and
 * checks the lines it prints. The first line must name the band and its entry class. The output
 * must also show exactly one payload channel line, both key mappings, the command, one config
 * screen and the game bus tick listeners. Each CSV row pairs a version with its band name and
 * expected payload line, while the tick event names are chosen from the version inside the test.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.neoforge.NeoForgeLaunch;

/**
 * Starts each NeoForge band as a player's game would: the stand-in NeoForge reads the mod's
 * metadata, constructs NeoForgeDispatcher, and fires that version's setup events. Each game runs in
 * a class loader of its own.
 */
class NeoForgeBandsTest {

    /**
     * Injected per test instance, so under JUnit's default per-method lifecycle each parameterized
     * invocation gets its own directory.
     */
    @TempDir
    Path gameDir;

    /**
     * Columns are split on ';' because the payload text contains commas. CsvSource trims the
     * padding spaces around each unquoted value.
     */
    @ParameterizedTest(name = "Minecraft {0} starts {1}")
    @CsvSource(delimiter = ';', value = {
        "1.20.2;  neoforge_1_20_2;  payload channel: playerstatuses:status version 1, listeners NetworkEvent.ServerCustomPayloadEvent, NetworkEvent.ClientCustomPayloadEvent",
        "1.20.4;  neoforge_1_20_4;  payload channel: playerstatuses:status version 1, optional, to server and to client",
        "1.20.6;  neoforge_1_20_6;  payload channel: playerstatuses:status version 1, optional, both directions",
        "1.21.1;  neoforge_1_21_1;  payload channel: playerstatuses:status version 1, optional, both directions",
        "1.21.5;  neoforge_1_21_5;  payload channel: playerstatuses:status version 1, optional, both directions",
        "1.21.8;  neoforge_1_21_8;  payload channel: playerstatuses:status version 1, optional, both directions",
        "1.21.10; neoforge_1_21_10; payload channel: playerstatuses:status version 1, optional, both directions",
        "1.21.11; neoforge_1_21_11; payload channel: playerstatuses:status version 1, optional, both directions",
        "26.1;    neoforge_26;      payload channel: playerstatuses:status version 1, optional, both directions",
    })
    void startsTheBandOfItsVersion(String minecraft, String band, String payload) throws Exception {
        List<String> lines = NeoForgeLaunch.startInOwnLoader(minecraft, gameDir);

        // The entry class name is built from the band, so a version started with the wrong band's
        // class fails here.
        assertTrue(lines.get(0).contains("band " + band + ", entry com.peltatix.playerstatuses.b." + band
                + ".neoforge.PlayerStatusesNeoForge"), lines.get(0));
        // Requires exactly one payload channel line equal to the row's text, so a second
        // registration or different wording fails.
        assertEquals(List.of(payload), lines.stream().filter(l -> l.startsWith("payload channel:")).toList());
        // Both key mappings must appear, in this order and with no others, under the multiplayer
        // category.
        assertEquals(List.of("key mapping: key.playerstatuses.settings (key.categories.multiplayer)",
                "key mapping: key.playerstatuses.holo_ping (key.categories.multiplayer)"),
                lines.stream().filter(l -> l.startsWith("key mapping:")).toList());
        // On failure the message prints every line of the launch.
        assertTrue(lines.contains("command: /playerstatuses"), String.join("\n", lines));
        assertEquals(List.of("config screen: com.peltatix.playerstatuses.b." + band + ".client.SettingsScreen"),
                lines.stream().filter(l -> l.startsWith("config screen:")).toList());

        // Falls back to an empty string when no game bus line is printed, so each check below
        // fails with the missing event named instead of throwing.
        String gameBus = lines.stream().filter(l -> l.startsWith("game bus listeners:")).findFirst().orElse("");
        // Only 1.20.2 and 1.20.4 expect the TickEvent names; every later row expects
        // ServerTickEvent.Post and ClientTickEvent.Post.
        boolean oldTicks = minecraft.startsWith("1.20.2") || minecraft.startsWith("1.20.4");
        for (String event : oldTicks
                ? List.of("RegisterCommandsEvent", "TickEvent.ServerTickEvent", "TickEvent.ClientTickEvent")
                : List.of("RegisterCommandsEvent", "ServerTickEvent.Post", "ClientTickEvent.Post")) {
            assertTrue(gameBus.contains(event), gameBus + " lacks " + event);
        }
    }
}
