// Stand-in for Minecraft's ScorePlayerTeam under MCP names (1.16.5), not the real one: a
// scoreboard team with members, name-tag visibility, prefix and suffix.
package net.minecraft.scoreboard;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

import java.util.HashSet;
import java.util.Set;

public class ScorePlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Visible nameTagVisibility = Visible.ALWAYS;
    private boolean seeFriendlyInvisibles = true;
    private ITextComponent prefix = new StringTextComponent("");
    private ITextComponent suffix = new StringTextComponent("");

    public ScorePlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String func_96661_b() { return name; }

    @Override
    public Visible func_178770_i() { return nameTagVisibility; }

    public boolean func_98297_h() { return seeFriendlyInvisibles; }

    /** Prefix, name and suffix; a copy of the bare name without a team. */
    public static IFormattableTextComponent func_237500_a_(Team team, ITextComponent name) {
        if (!(team instanceof ScorePlayerTeam)) return name.func_230532_e_();
        ScorePlayerTeam t = (ScorePlayerTeam) team;
        return new StringTextComponent("").func_230529_a_(t.prefix).func_230529_a_(name).func_230529_a_(t.suffix);
    }
}
