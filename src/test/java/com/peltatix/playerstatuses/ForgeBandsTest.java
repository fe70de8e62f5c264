package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.forge.ForgeLaunch;

/**
 * Starts each Forge band as a player's game would: the stand-in FML reads the mod's mods.toml,
 * constructs ForgeDispatcher, and fires the setup events. Each game runs in a class loader of its
 * own.
 */
class ForgeBandsTest {

    @TempDir
    Path gameDir;

    @ParameterizedTest(name = "Minecraft {0} starts {1}")
    @CsvSource(delimiter = ';', value = {
        "1.16.5;  forge_1_16_5;  channel: playerstatuses:status version 1, listeners 1",
        "1.17.1;  forge_1_17;    channel: playerstatuses:status version 1, listeners 1",
        "1.18.2;  forge_1_18;    channel: playerstatuses:status version 1, listeners 1",
        "1.19.2;  forge_1_19;    channel: playerstatuses:status version 1, listeners 1",
        "1.19.4;  forge_1_19_4;  channel: playerstatuses:status version 1, listeners 1",
        "1.20.1;  forge_1_20_1;  channel: playerstatuses:status version 1, listeners 1",
        "1.20.4;  forge_1_20_4;  channel: playerstatuses:status, optional, listeners 1",
        "1.20.6;  forge_1_20_6;  channel: playerstatuses:status, optional, listeners 1",
        "1.21.1;  forge_1_21_1;  channel: playerstatuses:status, optional, listeners 1",
        "1.21.5;  forge_1_21_5;  channel: playerstatuses:status, optional, listeners 1",
        "1.21.8;  forge_1_21_8;  channel: playerstatuses:status, optional, listeners 1",
        "1.21.10; forge_1_21_10; channel: playerstatuses:status, optional, listeners 1",
        "1.21.11; forge_1_21_11; channel: playerstatuses:status, optional, listeners 1",
        "26.1;    forge_26;      channel: playerstatuses:status, optional, listeners 1",
    })
    void startsTheBandOfItsVersion(String minecraft, String band, String channel) throws Exception {
        List<String> lines = ForgeLaunch.startInOwnLoader(minecraft, gameDir);
        String all = String.join("\n", lines);

        assertTrue(lines.get(0).contains("band " + band + ", entry com.peltatix.playerstatuses.b." + band
                + ".forge.PlayerStatusesForge"), lines.get(0));
        assertEquals(List.of(channel), lines.stream().filter(l -> l.startsWith("channel:")).toList());
        List<String> keys = lines.stream().filter(l -> l.startsWith("key mapping:")).toList();
        assertEquals(2, keys.size(), all);
        assertTrue(keys.get(0).startsWith("key mapping: key.playerstatuses.settings "), all);
        assertTrue(keys.get(1).startsWith("key mapping: key.playerstatuses.holo_ping "), all);
        assertTrue(lines.contains("command: /playerstatuses"), all);
        assertEquals(List.of("config screen: com.peltatix.playerstatuses.b." + band + ".client.SettingsScreen"),
                lines.stream().filter(l -> l.startsWith("config screen:")).toList());

        // Up to 1.21.5 the bands listen on MinecraftForge.EVENT_BUS: four server events (commands,
        // server tick, logout, stopping) and three client ones (tick, player render, name tag).
        // From 1.21.6 each event has its own bus.
        if (before(minecraft, "1.21.6")) {
            assertTrue(lines.contains("game bus listeners: 7"), all);
        } else {
            assertTrue(lines.contains("game bus listeners: 0"), all);
            assertTrue(lines.contains("event bus listeners: ClientTickEvent.Post 1, ServerTickEvent.Post 1, "
                    + "RegisterCommandsEvent 1, PlayerLoggedOutEvent 1, ServerStoppingEvent 1, RenderLivingEvent.Pre 1, "
                    + "RenderNameTagEvent 1, RegisterKeyMappingsEvent 1"), all);
        }
    }

    /** Whether a dotted version comes before another. */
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
}
