/*
 * Loads the client class of each listed band by reflection and asks it, for six target and viewer
 * pairs, whether a status is shown. All players share one client level's scoreboard. Ann and Dee
 * are in red, which hides tags from other teams, Bob and Eve are in blue, which hides them from
 * its own team, and Cid has no team.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.junit.jupiter.api.Test;

/**
 * The client's team rule for statuses and holograms (ClientSide.isTeamNameVisible) in every band
 * whose game names its player {@code Player}: it shows what a vanilla name tag shows.
 */
class TeamRuleTest {

    /**
     * Each name is a package segment, so the class loaded is
     * com.peltatix.playerstatuses.b.<band>.client.ClientSide.
     */
    private static final String[] BANDS = {
        "forge_1_17", "forge_1_18", "forge_1_19", "forge_1_19_4", "forge_1_20_1", "forge_1_20_4",
        "forge_1_20_6", "forge_1_21_1", "forge_1_21_5", "forge_1_21_8", "forge_1_21_10", "forge_1_21_11",
        "forge_26", "neoforge_1_20_2", "neoforge_1_20_4", "neoforge_1_20_6", "neoforge_1_21_1",
        "neoforge_1_21_5", "neoforge_1_21_8", "neoforge_1_21_10", "neoforge_1_21_11", "neoforge_26",
    };

    /** Puts a team with the given name-tag rule on the level's scoreboard; the stand-in has no setters. */
    private static PlayerTeam team(Level level, String name, Team.Visibility rule) throws ReflectiveOperationException {
        // The team is created on the level's scoreboard, and its rule is written into the private
        // field nameTagVisibility.
        PlayerTeam team = new PlayerTeam(level.getScoreboard(), name);
        Field visibility = PlayerTeam.class.getDeclaredField("nameTagVisibility");
        visibility.setAccessible(true);
        visibility.set(team, rule);
        return team;
    }

    @SuppressWarnings("unchecked")
    private static Player player(Level level, String name, PlayerTeam team) throws ReflectiveOperationException {
        if (team != null) {
            // Membership goes into the scoreboard's private teamsByPlayer map under the player's
            // name, so a lookup by name finds the team. A null team leaves the player teamless.
            Field byPlayer = level.getScoreboard().getClass().getDeclaredField("teamsByPlayer");
            byPlayer.setAccessible(true);
            ((Map<String, PlayerTeam>) byPlayer.get(level.getScoreboard())).put(name, team);
        }
        // Only the name matters for the team lookup, so the UUID is random.
        return new Player(level, new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void aViewerWithNoTeamSeesWhatVanillaShowsAndTeamsAreHonoured() throws ReflectiveOperationException {
        Level level = new ClientLevel();
        PlayerTeam othersHidden = team(level, "red", Team.Visibility.HIDE_FOR_OTHER_TEAMS);
        PlayerTeam ownHidden = team(level, "blue", Team.Visibility.HIDE_FOR_OWN_TEAM);
        Player redTarget = player(level, "Ann", othersHidden);
        Player blueTarget = player(level, "Bob", ownHidden);
        Player teamless = player(level, "Cid", null);
        Player red = player(level, "Dee", othersHidden);
        Player blue = player(level, "Eve", ownHidden);

        List<String> wrong = new ArrayList<>();
        for (String band : BANDS) {
            // isTeamNameVisible is static and is invoked with the target first and the viewer
            // second.
            Method visible = Class.forName("com.peltatix.playerstatuses.b." + band + ".client.ClientSide")
                    .getMethod("isTeamNameVisible", Player.class, Player.class);
            // Expected in order: both targets are visible to teamless Cid, red Ann is visible to
            // red Dee but not to blue Eve, and blue Bob is hidden from blue Eve but visible to red
            // Dee.
            boolean[] seen = {
                (boolean) visible.invoke(null, redTarget, teamless), (boolean) visible.invoke(null, blueTarget, teamless),
                (boolean) visible.invoke(null, redTarget, red), (boolean) visible.invoke(null, redTarget, blue),
                (boolean) visible.invoke(null, blueTarget, blue), (boolean) visible.invoke(null, blueTarget, red),
            };
            String got = Arrays.toString(seen);
            // Each mismatch is collected with its band name instead of failing at once, so one run
            // lists every wrong band.
            if (!got.equals("[true, true, true, false, false, true]")) wrong.add(band + " " + got);
        }
        assertEquals(List.of(), wrong);
    }
}
