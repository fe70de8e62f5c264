// Stand-in for Minecraft's ServerPlayerEntity under MCP names (1.16.5), not the real one: a player
// on the server with its connection and client language.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public class ServerPlayerEntity extends PlayerEntity {
    private final MinecraftServer server;
    public ServerPlayNetHandler field_71135_a;
    /** The language the client reported. */
    private String language = "en_us";
    private ITextComponent tabListDisplayName;

    public ServerPlayerEntity(MinecraftServer server, World world, GameProfile profile) {
        super(world, profile);
        this.server = server;
        this.field_71135_a = new ServerPlayNetHandler(server, this);
    }

    public MinecraftServer getServer() { return server; }

    public ITextComponent func_175396_E() { return tabListDisplayName; }
    public void setTabListDisplayName(ITextComponent name) { this.tabListDisplayName = name; }

    /** The world the player is in. */
    public World func_71121_q() { return field_70170_p; }
}
