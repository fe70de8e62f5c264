/*
 * Exercises the settings files through StatusClient, StatusServer and SettingsFile. It covers the
 * first write of defaults and reloads triggered by a newer modification time. It also covers bad
 * values replaced by defaults with a problem message, unknown keys kept across saves, and read or
 * write failures reported in problems rather than thrown. edit is the shared helper that makes a
 * hand change visible to reloadIfChanged.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    /** Rewrites the file as a player would, with a later modification time. */
    private static void edit(Path file, String from, String to) throws IOException {
        // Moves the modification time two seconds past the old value instead of relying on the
        // write's own timestamp, which can equal the old one on a coarse clock. replace swaps
        // every occurrence of from.
        FileTime before = Files.getLastModifiedTime(file);
        Files.writeString(file, Files.readString(file).replace(from, to));
        Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 2_000L));
    }

    @Test
    void clientSettingsAreLoadedSavedReportedAndReloaded(@TempDir Path dir) throws IOException {
        // The config directory does not exist yet, so start must create it along with the file.
        Path file = dir.resolve("config").resolve(ClientSettings.FILE);
        StatusClient client = new StatusClient();
        client.start(file);
        String written = Files.readString(file);
        // Requiring a newline before the id means the key must start a line. It then cannot pass
        // by appearing at the end of a longer key, as "afk_minutes=" would inside
        // "x_afk_minutes=".
        for (SettingsFile.Key<?> key : client.settings().keys()) assertTrue(written.contains("\n" + key.id() + "="), key.id());
        // The file start just wrote does not count as a change.
        assertFalse(client.reloadIfChanged());

        // Two edits before one reload. 500 is out of range, so afk_minutes stays 3 with one
        // problem, while opacity 50 is taken and the unknown extra.key line is kept in the file.
        edit(file, "afk_minutes=3", "afk_minutes=500");
        edit(file, "opacity=90", "opacity=50\nextra.key=kept");
        assertTrue(client.reloadIfChanged());
        assertEquals(3, client.settings().get(ClientSettings.AFK_MINUTES));
        assertEquals(50, client.settings().get(ClientSettings.OPACITY));
        assertEquals(List.of("afk_minutes=500 is not valid, using 3"), client.settings().problems());

        client.settings().set(ClientSettings.send(Category.AFK), false);
        client.save();
        // The client's own save is recorded, so the next check does not reload what it just wrote.
        assertFalse(client.reloadIfChanged(), "its own save is not a change");
        // A second client reading the same file sees the saved switch, the earlier opacity edit
        // and the preserved unknown key.
        StatusClient next = new StatusClient();
        next.start(file);
        assertFalse(next.settings().sends(Category.AFK));
        assertEquals(50, next.settings().get(ClientSettings.OPACITY));
        assertTrue(Files.readString(file).contains("\nextra.key=kept\n"));
    }

    @Test
    void serverSettingsAreLoadedAndReloadedThroughTheServer(@TempDir Path dir) throws IOException {
        Path file = dir.resolve(ServerSettings.FILE);
        // A partial file: "off" is read as false and de_de is taken as written.
        Files.writeString(file, "afk_command=off\nlanguage=de_de\n");
        StatusServer server = new StatusServer();
        server.start(file);
        assertFalse(server.settings().get(ServerSettings.AFK_COMMAND));
        assertEquals("de_de", server.settings().get(ServerSettings.LANGUAGE));
        // start writes the keys missing from the partial file, with their defaults.
        assertTrue(Files.readString(file).contains("\nafk_minutes=5\n"), "missing keys are written");

        // "yes" is accepted as true, while 121 is out of range. The reload applies afk_command,
        // keeps 5 for afk_minutes, reports the problem and leaves 121 in the file as typed.
        edit(file, "afk_command=off", "afk_command=yes");
        edit(file, "afk_minutes=5", "afk_minutes=121");
        assertTrue(server.reloadIfChanged());
        assertTrue(server.settings().get(ServerSettings.AFK_COMMAND));
        assertEquals(List.of("afk_minutes=121 is not valid, using 5"), server.settings().problems());
        assertTrue(Files.readString(file).contains("\nafk_minutes=121\n"), "a bad value is kept as typed");
        // Nothing changed since the reload, so the second check returns false.
        assertFalse(server.reloadIfChanged());
    }

    @Test
    void valuesOfEveryKindSurviveASave(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("s.properties");
        SettingsFile.Key<List<String>> list = SettingsFile.list("list", List.of("a"), "A list");
        SettingsFile.Key<String> text = SettingsFile.text("text", "", "Some text");
        SettingsFile.Key<String> choice = SettingsFile.choice("choice", "one", List.of("one", "two"), "A choice");
        SettingsFile.Key<Boolean> flag = SettingsFile.bool("flag", false, "A flag");
        // The empty braces create an anonymous subclass. Two instances over the same key list let
        // one write the file and the other read it back.
        SettingsFile settings = new SettingsFile("Test", List.of(list, text, choice, flag)) { };
        settings.load(file);
        settings.set(list, List.of("x.y", "z"));
        // A value with backslashes, spaces, '=' and ':' must come back unchanged after save and
        // load.
        settings.set(text, "C:\\dir\\ with = and :");
        settings.set(choice, "two");
        settings.set(flag, true);
        settings.save();

        SettingsFile again = new SettingsFile("Test", List.of(list, text, choice, flag)) { };
        again.load(file);
        assertEquals(List.of("x.y", "z"), again.get(list));
        assertEquals("C:\\dir\\ with = and :", again.get(text));
        assertEquals("two", again.get(choice));
        assertTrue(again.get(flag));
        assertEquals(List.of(), again.problems());

        // A hand-written file. List items are trimmed and empty ones dropped, so " a, ,b," gives
        // [a, b]. The choice "Two" matches "two" regardless of case and is stored as "two". "1" is
        // not a valid boolean, so it falls back to false with one problem. The problems list holds
        // only that entry, so it is rebuilt on each load.
        Files.writeString(file, "list= a, ,b,\nchoice=Two\nflag=1\n");
        again.load(file);
        assertEquals(List.of("a", "b"), again.get(list));
        assertEquals("two", again.get(choice));
        assertEquals(List.of("flag=1 is not valid, using false"), again.problems());
    }

    @Test
    void aPathTypedWithBackslashesIsReportedAndTheFileStillSaves(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config").resolve(ClientSettings.FILE);
        StatusClient client = new StatusClient();
        client.start(file);
        // This edit makes the file unreadable as a whole. One "Could not read" problem is reported
        // and every value stays as before, so opacity remains 90 even though the same edit set it
        // to 50.
        edit(file, "opacity=90", "opacity=50\nscreenshots=C:\\users\\me");
        assertTrue(client.reloadIfChanged());
        assertEquals(90, client.settings().get(ClientSettings.OPACITY), "the values before stay");
        assertEquals(1, client.settings().problems().size());
        assertTrue(client.settings().problems().get(0).startsWith("Could not read " + file), client.settings().problems().get(0));

        client.settings().set(ClientSettings.OPACITY, 60);
        // Saving afterwards still succeeds and rewrites the file with the new opacity.
        client.save();
        assertTrue(Files.readString(file).contains("\nopacity=60\n"));
    }

    @Test
    void aFileThatCannotBeWrittenIsReported(@TempDir Path dir) throws IOException {
        Path file = dir.resolve(ServerSettings.FILE);
        // Creating a directory inside the file's own path turns the file itself into a directory,
        // so writing it fails. load reports one "Could not write" problem and keeps the default
        // afk_minutes of 5.
        Files.createDirectories(file.resolve("in-the-way"));
        ServerSettings settings = new ServerSettings();
        settings.load(file);
        assertEquals(1, settings.problems().size());
        assertTrue(settings.problems().get(0).startsWith("Could not write " + file), settings.problems().get(0));
        assertEquals(5, settings.get(ServerSettings.AFK_MINUTES));
    }
}
