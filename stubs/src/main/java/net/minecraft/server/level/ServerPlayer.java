// Stand-in for Minecraft's ServerPlayer (official names with SRG aliases), not the real one: a
// player on the server with its connection, server and client language.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public ServerGamePacketListenerImpl f_8906_;
    private Component tabListDisplayName;
    private String language = "en_us";

    public ServerPlayer(MinecraftServer server, Level level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public MinecraftServer getServer() { return server; }

    /** The language the client reported in its settings. */
    public String getLanguage() { return language; }

    public ClientInformation clientInformation() { return new ClientInformation(language); }

    public Component getTabListDisplayName() { return tabListDisplayName; }
    public Component m_8957_() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
}
