// Stand-in for Minecraft's PlayerTeam (official names with SRG aliases), not the real one: a
// scoreboard team with members, name-tag visibility, prefix and suffix.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public Set<String> getPlayers() { return players; }

    @Override
    public Visibility getNameTagVisibility() { return nameTagVisibility; }

    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }

    /** The team's prefix, the name, then its suffix; the bare name without a team. */
    public MutableComponent getFormattedName(Component name) {
        return Component.empty().append(prefix).append(name).append(suffix);
    }

    public static MutableComponent formatNameForTeam(Team team, Component name) {
        if (team instanceof PlayerTeam) return ((PlayerTeam) team).getFormattedName(name);
        return name.copy();
    }
    public static MutableComponent m_83348_(Team team, Component name) { return formatNameForTeam(team, name); }
}
