// Stand-in for Minecraft's Scoreboard under MCP names (1.16.5), not the real one: teams, their
// members and the objective shown in each numbered display slot (0 list, 1 sidebar, 2 below name).
package net.minecraft.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teams = new HashMap<>();
    private final Map<String, ScorePlayerTeam> teamsByPlayer = new HashMap<>();
    private final ScoreObjective[] displaySlots = new ScoreObjective[19];

    /** The player's team, or null. */
    public ScorePlayerTeam func_96509_i(String player) { return teamsByPlayer.get(player); }

    /** The objective in a display slot, or null. */
    public ScoreObjective func_96539_a(int slot) {
        return slot >= 0 && slot < displaySlots.length ? displaySlots[slot] : null;
    }
}
