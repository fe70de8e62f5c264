// Stand-in for Minecraft's Scoreboard (official names with SRG aliases), not the real one: teams,
// their members and the objective shown in each display slot.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
    public Objective m_83416_(DisplaySlot slot) { return getDisplayObjective(slot); }
    /** Before 1.20.2 slots were numbered: 0 list, 1 sidebar, 2 below name. */
    public Objective m_83416_(int slot) {
        return slot >= 0 && slot < DisplaySlot.values().length ? getDisplayObjective(DisplaySlot.values()[slot]) : null;
    }
}
