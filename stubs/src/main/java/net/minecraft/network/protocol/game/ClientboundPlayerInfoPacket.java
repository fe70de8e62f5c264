// Stand-in for Minecraft's ClientboundPlayerInfoPacket (1.17-1.19.2), not the real one: tab-list
// rows for players, whose display name field may be changed before sending.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class ClientboundPlayerInfoPacket implements Packet {
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, REMOVE_PLAYER }

    /**
     * Each row keeps only the profile and display name, while the real class's rows also carry
     * latency and game mode.
     */
    public static class PlayerUpdate {
        private final GameProfile profile;
        private Component displayName;

        public PlayerUpdate(GameProfile profile, Component displayName) {
            this.profile = profile;
            this.displayName = displayName;
        }

        public GameProfile getProfile() { return profile; }

        public Component getDisplayName() { return displayName; }
    }

    private final Action action;
    private final List<PlayerUpdate> entries = new ArrayList<>();

    public ClientboundPlayerInfoPacket(Action action, ServerPlayer... players) {
        this.action = action;
        for (ServerPlayer p : players) entries.add(new PlayerUpdate(p.getGameProfile(), p.getTabListDisplayName()));
    }

    public List<PlayerUpdate> getEntries() { return entries; }
}
