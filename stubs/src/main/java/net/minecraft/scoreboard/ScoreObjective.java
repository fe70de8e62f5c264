// Stand-in for Minecraft's ScoreObjective under MCP names (1.16.5), not the real one: a named objective.
package net.minecraft.scoreboard;

public class ScoreObjective {
    private final String name;

    public ScoreObjective(String name) { this.name = name; }
}
