// Stand-in for Minecraft's CommandSourceStack (official names with SRG aliases), not the real one:
// who runs a command (server, entity, permission level) and the chat lines it got back.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Keeps each success and failure line in a list, read via messages(), rather than sending it
 * anywhere.
 */
public class CommandSourceStack {
    /** One line sent back to the source; failure lines come from sendFailure. */
    public record Message(Component text, boolean failure) {}

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Message> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public List<Message> messages() { return messages; }

    public MinecraftServer getServer() { return server; }
    public MinecraftServer m_81377_() { return server; }

    public Entity getEntity() { return entity; }
    public Entity m_81373_() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer ? (ServerPlayer) entity : null; }
    public ServerPlayer m_230896_() { return getPlayer(); }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean m_6761_(int level) { return hasPermission(level); }

    public PermissionSet permissions() { return new PermissionSet(permissionLevel); }

    /**
     * broadcastToAdmins is ignored here; in Minecraft, true also relays the line to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        messages.add(new Message(message.get(), false));
    }
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }

    public void sendSuccess(Component message, boolean broadcastToAdmins) {
        messages.add(new Message(message, false));
    }
    public void m_81354_(Component message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }

    public void sendFailure(Component message) { messages.add(new Message(message, true)); }
    public void m_81352_(Component message) { sendFailure(message); }
}
