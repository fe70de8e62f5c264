// Stand-in for the Minecraft type class_2703 (PlayerListS2CPacket) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_2703 implements class_2596 {
    public final Object action;
    private List<?> entries;

    /** The 1.16 shape: entries are mutable. */
    public class_2703(class_2704 action, class_3222... players) {
        this.action = action;
        this.entries = oldEntries(players);
    }

    /** The 1.17 to 1.19.2 shape: entries are mutable. */
    public class_2703(class_5893 action, class_3222... players) {
        this.action = action;
        this.entries = oldEntries(players);
    }

    private static List<Object> oldEntries(class_3222[] players) {
        List<Object> list = new ArrayList<>();
        for (class_3222 p : players) list.add(new OldEntry(new GameProfile(p.method_5667(), p.method_5477().getString()), p.method_14206()));
        return list;
    }

    /** The 1.19.3+ shape: entries are records. */
    public class_2703(class_5893 action, class_3222 player) {
        if (olderThan1193()) {
            // Before 1.19.3 the same call is the varargs constructor of the older shape.
            this.action = action;
            this.entries = oldEntries(new class_3222[] {player});
            return;
        }
        this.action = EnumSet.of(action);
        List<Object> list = new ArrayList<>();
        list.add(new class_2705(player.method_5667(), new GameProfile(player.method_5667(), player.method_5477().getString()),
                true, 0, class_1934.field_9215, player.method_14206()));
        this.entries = list;
    }

    /** Which shape this game's version has: the running game's Minecraft version as its loader reports it. */
    private static boolean olderThan1193() {
        net.fabricmc.loader.api.ModContainer game = net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("minecraft").orElse(null);
        try {
            return game != null && game.getMetadata().getVersion().compareTo(net.fabricmc.loader.api.Version.parse("1.19.3")) < 0;
        } catch (net.fabricmc.loader.api.VersionParsingException e) {
            return false;
        }
    }

    public List<?> method_46329() {
        return entries;
    }

    public enum class_2704 {
        field_12372,
        field_12374
    }

    public enum class_5893 {
        field_29136,
        field_29139
    }

    public record class_2705(UUID comp_1107, GameProfile comp_1108, boolean comp_1109, int comp_1110,
            class_1934 comp_1111, class_2561 comp_1112) {
    }

    /** The entry of the older shape. */
    public static class OldEntry {
        public final GameProfile profile;
        public class_2561 displayName;

        public OldEntry(GameProfile profile, class_2561 displayName) {
            this.profile = profile;
            this.displayName = displayName;
        }
    }
}
