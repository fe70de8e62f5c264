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

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, n -> new PlayerTeam(this, n));
    }

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        removePlayerFromTeam(player);
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    public boolean removePlayerFromTeam(String player) {
        PlayerTeam old = teamsByPlayer.remove(player);
        if (old != null) old.getPlayers().remove(player);
        return old != null;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot); else displayObjectives.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
    public Objective m_83416_(DisplaySlot slot) { return getDisplayObjective(slot); }
    /** Before 1.20.2 slots were numbered: 0 list, 1 sidebar, 2 below name. */
    public Objective m_83416_(int slot) {
        return slot >= 0 && slot < DisplaySlot.values().length ? getDisplayObjective(DisplaySlot.values()[slot]) : null;
    }
}
