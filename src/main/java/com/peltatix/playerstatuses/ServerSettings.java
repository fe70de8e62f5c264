/*
 * Declares the server's setting keys with defaults, ranges and file comments and passes them to
 * SettingsFile, which does all reading, validating and writing. The order of the list in the
 * constructor is the order in which keys appear in the written file. Other code reads values
 * through get with these constants; ServerDetector, for example, reads DETECT_VANILLA and
 * AFK_MINUTES.
 */
package com.peltatix.playerstatuses;

import java.util.Arrays;

/**
 * The server settings file: the {@code /afk} command, detection of players
 * without the mod, the vanilla displays and the console language.
 */
public final class ServerSettings extends SettingsFile {

    public static final String FILE = "playerstatuses-server.properties";

    public static final Key<Boolean> AFK_COMMAND = bool("afk_command", true,
            "Players may mark themselves AFK with /afk");
    public static final Key<Boolean> DETECT_VANILLA = bool("detect_players_without_mod", true,
            "For players without the mod the server shows what it can see itself: AFK and open containers");
    /**
     * The range 1 to 120 is enforced on parse: a value outside it, or not a number, falls back to
     * 5 and is listed in problems, and " (1 - 120)" is appended to the file comment.
     */
    public static final Key<Integer> AFK_MINUTES = integer("afk_minutes", 5, 1, 120,
            "Minutes without moving or acting after which a player without the mod counts as AFK");
    public static final Key<Boolean> VANILLA_OVERHEAD = bool("vanilla_overhead", true,
            "Show a text line above players' heads for clients without the mod (Minecraft 1.19.4+)");
    public static final Key<Boolean> VANILLA_TAB_LIST = bool("vanilla_tab_list", true,
            "Show statuses in the player list (Tab) for clients without the mod");
    public static final Key<String> LANGUAGE = text("language", "en_us",
            "Language of the console's replies; players get replies in their own game language");

    public ServerSettings() {
        super("Player Statuses: server settings. Saved changes are picked up within a few seconds;\n"
                + "/playerstatuses reload reads the file at once.",
                Arrays.asList(AFK_COMMAND, DETECT_VANILLA, AFK_MINUTES, VANILLA_OVERHEAD, VANILLA_TAB_LIST,
                        LANGUAGE));
    }
}
