/*
 * Runs StatusCommands against a StatusServer started on a fresh settings file for each test, with
 * Caller records acting as a player or the console. lines flattens a reply's styled spans into
 * plain strings so replies compare as text, and edit changes the settings file with a later
 * timestamp so a reload sees it. The tests cover the status summary, help and unknown options, who
 * may reload and use /afk, and the text fallbacks for unknown languages and missing keys.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusCommandsTest {

    /**
     * A null player marks the console, which afk refuses; isAdmin decides who may reload.
     */
    private record Caller(String language, boolean isAdmin, UUID player) implements StatusCommands.Source {
    }

    private static final UUID ALICE = new UUID(0, 1);
    private static final Caller PLAYER = new Caller("en_us", false, ALICE);
    /**
     * The console has no language, admin rights and no player id.
     */
    private static final Caller CONSOLE = new Caller(null, true, null);
    private static final List<String> HELP = List.of("Player Statuses commands",
            "/playerstatuses: the mod's status on this server",
            "/playerstatuses reload: read the settings file again",
            "/afk: mark yourself as away, or back");

    @TempDir
    Path dir;
    private Path file;
    private StatusServer server;

    /**
     * Each test gets its own file and server. start writes the defaults, which edit relies on when
     * it replaces text such as "afk_command=true".
     */
    @BeforeEach
    void start() {
        file = dir.resolve(ServerSettings.FILE);
        server = new StatusServer();
        server.start(file);
    }

    /** Each line's spans joined. */
    private static List<String> lines(CommandReply reply) {
        // Each line's spans are concatenated with no separator.
        return reply.lines().stream()
                .map(l -> l.spans().stream().map(CommandReply.Span::text).collect(Collectors.joining()))
                .toList();
    }

    private void edit(String from, String to) throws IOException {
        // Pushing the modification time two seconds past the old value makes the change visible to
        // the server's reload check.
        FileTime before = Files.getLastModifiedTime(file);
        Files.writeString(file, Files.readString(file).replace(from, to));
        Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 2_000L));
    }

    @Test
    void statusShowsTheServerAndTheCallersOwnStatus() {
        // Alice's status arrives as a client update frame; its 120 idle seconds are shown as "AFK
        // 2m" in the reply.
        server.relay().onClientMessage(ALICE, StatusMessages.update(
                new PlayerStatus(Activity.CHAT, StatusFlag.AFK.bit() | StatusFlag.MIC_OFF.bit(), 120)), 0L);
        // " Status" with a leading space and a capital letter still runs the summary. The 3 passed
        // here appears as the total in "1 / 3", with Alice counted as the one player.
        CommandReply reply = StatusCommands.run(" Status", PLAYER, server, 3, 0L);
        assertTrue(reply.success());
        assertEquals(List.of("Player Statuses " + BuildInfo.version(), "Players with the mod: 1 / 3",
                "/afk command: on", "Statuses of players without the mod: on",
                "Your status: Chatting, AFK 2m, Microphone off",
                "Type /playerstatuses help for the commands"), lines(reply));
        assertEquals(CommandReply.Style.TITLE, reply.lines().get(0).spans().get(0).style());
        // A null argument from the console gives the same first four lines; only the player's
        // reply continues with a personal status line.
        assertEquals(lines(reply).subList(0, 4), lines(StatusCommands.run(null, CONSOLE, server, 3, 0L)).subList(0, 4));
    }

    @Test
    void helpAndAnUnknownArgument() {
        assertEquals(HELP, lines(StatusCommands.run("help", PLAYER, server, 1, 0L)));
        // The option is trimmed to "Foo" and keeps its case in the error message, and the help
        // follows it.
        CommandReply unknown = StatusCommands.run(" Foo ", PLAYER, server, 1, 0L);
        assertFalse(unknown.success());
        assertEquals("Unknown option: Foo", lines(unknown).get(0));
        assertEquals(HELP, lines(unknown).subList(1, 5));
    }

    @Test
    void reloadIsForAdminsAndReportsProblems() throws IOException {
        // Both edits happen before either reload. The player's refused reload leaves afk_command
        // true.
        edit("afk_command=true", "afk_command=false");
        edit("afk_minutes=5", "afk_minutes=0");
        CommandReply refused = StatusCommands.run("reload", PLAYER, server, 1, 0L);
        assertFalse(refused.success());
        assertEquals(List.of("Only operators can reload the settings"), lines(refused));
        assertTrue(server.settings().get(ServerSettings.AFK_COMMAND), "nothing was reloaded");

        // The console's reload, typed in capitals, applies both edits and reports the invalid 0 on
        // a WARN-styled second line.
        CommandReply done = StatusCommands.run("RELOAD", CONSOLE, server, 1, 0L);
        assertTrue(done.success());
        assertEquals(List.of("Settings reloaded", "Problem: afk_minutes=0 is not valid, using 5"), lines(done));
        assertEquals(CommandReply.Style.WARN, done.lines().get(1).spans().get(0).style());
        assertFalse(server.settings().get(ServerSettings.AFK_COMMAND));
    }

    @Test
    void afkTurnsOnAndOffAndCanBeDisabled() {
        CommandReply on = StatusCommands.afk(PLAYER, server, 10_000L);
        assertEquals(List.of("You are now AFK"), lines(on));
        // Going AFK at 10 000 ms, Alice's status at 70 000 ms shows 60 idle seconds, counted from
        // the command.
        assertEquals(new PlayerStatus(Activity.NONE, StatusFlag.AFK.bit(), 60), server.relay().current(ALICE, 70_000L));
        assertEquals(List.of("You are no longer AFK"), lines(StatusCommands.afk(PLAYER, server, 80_000L)));
        assertTrue(server.relay().current(ALICE, 80_000L).isNone());

        // The console has no player to mark, so the command fails.
        CommandReply console = StatusCommands.afk(CONSOLE, server, 0L);
        assertFalse(console.success());
        assertEquals(List.of("Only players can go AFK"), lines(console));

        // With the command turned off in the settings, afk fails and records no manual AFK.
        server.settings().set(ServerSettings.AFK_COMMAND, false);
        CommandReply disabled = StatusCommands.afk(PLAYER, server, 90_000L);
        assertFalse(disabled.success());
        assertEquals(List.of("The /afk command is disabled on this server"), lines(disabled));
        assertFalse(server.relay().isManualAfk(ALICE));
    }

    @Test
    void textsFallBackToEnglishThenToTheKey() {
        // An unknown server language and an empty caller language still produce English text.
        server.settings().set(ServerSettings.LANGUAGE, "xx_yy");
        assertEquals(List.of("You are now AFK"), lines(StatusCommands.afk(new Caller("", false, ALICE), server, 0L)));
        // The language code is matched regardless of case.
        assertEquals("Settings reloaded", ServerText.get("EN_US", "reloaded"));
        // A key with no English text falls back to its full key name.
        assertEquals("commands.playerstatuses.nothing", ServerText.get("en_us", "nothing"));
        assertEquals("Nothing", StatusCommands.describe("en_us", PlayerStatus.NONE));
        // 59 idle seconds are described as a plain "AFK", while 120 seconds gave "AFK 2m" above.
        assertEquals("AFK", StatusCommands.describe("en_us", new PlayerStatus(Activity.NONE, StatusFlag.AFK.bit(), 59)));
    }
}
