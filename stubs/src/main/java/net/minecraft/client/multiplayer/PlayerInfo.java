// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo, not the real class: one tab-list entry
// (official and SRG names); the team is looked up on the client level's scoreboard.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/**
 * One tab-list entry with a profile, a display name and a game mode that stays survival here; the
 * team comes from the client level's scoreboard and is null when there is no level.
 */
public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public GameProfile m_105312_() { return profile; }

    public GameType getGameMode() { return gameMode; }
    public GameType m_105325_() { return gameMode; }

    public Component getTabListDisplayName() { return tabListDisplayName; }
    public Component m_105342_() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
    public void m_105323_(Component name) { setTabListDisplayName(name); }

    public PlayerTeam getTeam() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return null;
        return mc.level.getScoreboard().getPlayersTeam(profile.getName());
    }
    public PlayerTeam m_105340_() { return getTeam(); }
}
