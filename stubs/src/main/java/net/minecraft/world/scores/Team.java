// Stand-in for Minecraft's Team (official names with SRG aliases), not the real one: a team's name,
// name-tag visibility and alliance test.
package net.minecraft.world.scores;

public abstract class Team {
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public abstract String getName();
    public String m_5758_() { return getName(); }

    public abstract Visibility getNameTagVisibility();
    public Visibility m_7470_() { return getNameTagVisibility(); }

    public boolean isAlliedTo(Team other) { return other != null && this == other; }
    public boolean m_83536_(Team other) { return isAlliedTo(other); }
}
