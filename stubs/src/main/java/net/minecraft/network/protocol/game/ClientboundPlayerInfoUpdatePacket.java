// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (1.19.3+, official names with SRG
// aliases), not the real one: tab-list rows for players; the entry list is its first List field.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName) {}

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this.actions = EnumSet.of(action);
        // Latency is always 0 here, while the real packet copies the player's ping, and rows lack
        // the real chat session.
        this.entries = List.of(new Entry(player.getUUID(), player.getGameProfile(), true, 0,
                player.getGameMode(), player.getTabListDisplayName()));
    }

    public EnumSet<Action> actions() { return actions; }

    public List<Entry> entries() { return entries; }
    public List<Entry> m_246778_() { return entries; }
}
