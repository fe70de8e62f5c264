package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.fabric.FabricLaunch;

/**
 * Starts each Fabric band on the stand-in Fabric as a player's game would (the real fabric.mod.json,
 * BandAdapter, main then client entrypoints, command registration) and checks that the band the
 * version belongs to was chosen and registered its channel, commands, keys and listeners.
 */
class FabricBandsTest {

    @ParameterizedTest(name = "Minecraft {0} starts band {1}")
    @CsvSource({
        "1.16.5, mc1_16, channel", "1.17.1, mc1_17, channel", "1.18.2, mc1_18, channel",
        "1.19.2, mc1_19, channel", "1.19.4, mc1_19_4, channel", "1.20.1, mc1_20_1, channel",
        "1.20.4, mc1_20_4, channel", "1.20.6, mc1_20_6, payload", "1.21.1, mc1_21_1, payload",
        "1.21.8, mc1_21_8, payload", "1.21.10, mc1_21_10, payload", "1.21.11, mc1_21_11, payload",
        "26.1, mc26, payload",
    })
    void startsBand(String minecraft, String band, String form) throws Exception {
        List<String> lines = FabricLaunch.isolated(minecraft);
        String pkg = "com.peltatix.playerstatuses.b." + band + ".";

        assertEquals(band, value(lines, "band"), String.join("\n", lines));
        assertEquals(pkg + "PlayerStatusesFabric", value(lines, "entrypoint main"));
        assertEquals(pkg + "PlayerStatusesFabricClient", value(lines, "entrypoint client"));
        assertEquals(pkg + "PlayerStatusesModMenu", value(lines, "entrypoint modmenu"));
        assertEquals(PlayerStatusesVoiceChatPlugin.class.getName(), value(lines, "entrypoint voicechat"));
        assertEquals("factory given", value(lines, "config screen (Mod Menu)"));

        assertTrue(List.of(value(lines, "commands").split(" ")).contains("/playerstatuses"),
                value(lines, "commands"));
        assertNotEquals("none", value(lines, "server receivers"));
        assertNotEquals("none", value(lines, "client receivers"));
        if (form.equals("payload")) {
            // Both sides register the type; FabricPayloads registers it once per direction.
            String types = value(lines, "payload types");
            assertTrue(!types.contains("none"), types);
        } else {
            assertEquals(null, value(lines, "payload types"));
        }
        assertEquals("key.playerstatuses.settings key.playerstatuses.holo_ping", value(lines, "key bindings"));
        assertEquals("client 1, server 1", value(lines, "tick listeners"));
        assertEquals("disconnect 1, server stopping 1", value(lines, "other listeners"));
    }

    /** The text after "key: " on the launcher's line for key, null when there is none. */
    private static String value(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key + ": ")) return line.substring(key.length() + 2);
        }
        return null;
    }
}
