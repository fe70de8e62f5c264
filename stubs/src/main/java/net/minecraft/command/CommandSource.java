// Stand-in for Minecraft's CommandSource under MCP names (1.16.5), not the real one: who runs a
// command (server, entity, permission level) and the chat lines it got back.
package net.minecraft.command;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

import java.util.ArrayList;
import java.util.List;

public class CommandSource {
    /** One line sent back; failure lines come from func_197021_a. */
    public static final class Message {
        public final ITextComponent text;
        public final boolean failure;

        public Message(ITextComponent text, boolean failure) {
            this.text = text;
            this.failure = failure;
        }
    }

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Message> messages = new ArrayList<>();

    public CommandSource(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public List<Message> messages() { return messages; }

    public Entity func_197022_f() { return entity; }

    public MinecraftServer func_197028_i() { return server; }

    public boolean func_197034_c(int level) { return permissionLevel >= level; }

    /** Sends a feedback line. */
    public void func_197030_a(ITextComponent message, boolean allowLogging) { messages.add(new Message(message, false)); }

    /** Sends an error line. */
    public void func_197021_a(ITextComponent message) { messages.add(new Message(message, true)); }
}
