// Stand-in for Minecraft's MinecraftServer (one name in every mapping), not the real one: the server
// with its player list per naming (official/SRG, MCP, intermediary), commands and queued work.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

import java.util.ArrayDeque;
import java.util.Queue;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final net.minecraft.server.management.PlayerList mcpPlayerList =
            new net.minecraft.server.management.PlayerList(this);
    private final Commands commands = new Commands();
    private final net.minecraft.command.Commands mcpCommands = new net.minecraft.command.Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final net.minecraft.class_3324 intermediaryPlayerList = new net.minecraft.class_3324();
    private int tickCount;

    public MinecraftServer() {}

    public PlayerList getPlayerList() { return playerList; }
    public PlayerList m_6846_() { return playerList; }

    public net.minecraft.server.management.PlayerList func_184103_al() { return mcpPlayerList; }

    public net.minecraft.class_3324 method_3760() { return intermediaryPlayerList; }

    public Commands getCommands() { return commands; }

    public net.minecraft.command.Commands func_195571_aL() { return mcpCommands; }

    /** Queues work for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Runs queued work and advances the tick counter; the stand-in game fires tick events around it. */
    public void tick() {
        runAllTasks();
        tickCount++;
    }
}
