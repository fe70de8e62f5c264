// Stand-in for Minecraft's SPlayerListItemPacket under MCP names (1.16.5), not the real one:
// tab-list rows, whose display name field may be changed before sending.
package net.minecraft.network.play.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.util.text.ITextComponent;

import java.util.ArrayList;
import java.util.List;

public class SPlayerListItemPacket implements IPacket {
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, REMOVE_PLAYER }

    /**
     * Rows keep only the profile and display name; the game's rows also carry each player's
     * latency and game mode.
     */
    public class AddPlayerData {
        private final GameProfile profile;
        private ITextComponent displayName;

        public AddPlayerData(GameProfile profile, ITextComponent displayName) {
            this.profile = profile;
            this.displayName = displayName;
        }

        public GameProfile func_179962_a() { return profile; }

        public ITextComponent func_179961_d() { return displayName; }
    }

    private final Action action;
    private final List<AddPlayerData> players = new ArrayList<>();

    public SPlayerListItemPacket(Action action, ServerPlayerEntity... targets) {
        this.action = action;
        for (ServerPlayerEntity p : targets) players.add(new AddPlayerData(p.func_146103_bH(), p.func_175396_E()));
    }

    public List<AddPlayerData> getEntries() { return players; }
}
