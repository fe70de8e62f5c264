// Stand-in for Minecraft's net.minecraft.client.network.play.NetworkPlayerInfo (MCP names), not the real class:
// one tab-list entry; the team is looked up on the client world's scoreboard.
package net.minecraft.client.network.play;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;

public class NetworkPlayerInfo {
    private final GameProfile profile;
    private GameType gameType = GameType.SURVIVAL;
    private ITextComponent displayName;

    public NetworkPlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile func_178845_a() { return profile; }                        // getGameProfile
    public GameType func_178848_b() { return gameType; }                          // getGameType
    public ITextComponent func_178854_k() { return displayName; }                 // getDisplayName
    public void func_178859_a(ITextComponent name) { this.displayName = name; }   // setDisplayName

    public ScorePlayerTeam func_178850_i() {                                      // getPlayerTeam
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71441_e == null) return null;
        return mc.field_71441_e.func_96441_U().func_96509_i(profile.getName());
    }
}
