// Stand-in for Minecraft's Team under MCP names (1.16.5), not the real one: a team's name,
// name-tag visibility and same-team test.
package net.minecraft.scoreboard;

public abstract class Team {
    public enum Visible { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    /** The team name. */
    public abstract String func_96661_b();

    /** Name-tag visibility. */
    public abstract Visible func_178770_i();

    /** Whether the other team is this team. */
    public boolean func_142054_a(Team other) { return other != null && this == other; }
}
