/*
 * Launcher-side helper (no such class in Forge): a short session of the band that Forge starts for a
 * Minecraft version, on the stand-in game. Three games run side by side, each in a class loader of
 * its own (the server, and the clients of players A and B, who run the mod); player C has no mod
 * and exists on the server alone. They tick in rounds, the clock moves instead of waiting, and the
 * only thing they share is the wire. Each result is one line "<job>: ...", read back from what the
 * mod did in the game concerned.
 */
package standin.forge;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.session.Clock;
import standin.session.GameLoader;
import standin.session.Wire;

public final class ForgeSession {
    private static final String SETTINGS_KEY = "key.playerstatuses.settings";
    private static final String PING_KEY = "key.playerstatuses.holo_ping";

    private final String minecraft;
    private final Path dir;
    private final List<String> lines = new ArrayList<>();
    private Game server;
    private Game a;
    private Game b;

    private ForgeSession(String minecraft, Path dir) {
        this.minecraft = minecraft;
        this.dir = dir;
    }

    /** Starts the band for the version in three games and plays the session; the start lines, then one line per result. */
    public static List<String> run(String minecraft, Path dir) {
        ForgeSession session = new ForgeSession(minecraft, dir);
        session.play();
        return session.lines;
    }

    /** One game: the driver class ForgeGame as loaded in the game's own class loader. */
    private final class Game {
        final String name;
        final Class<?> driver;

        Game(String name) {
            this.name = name;
            try {
                Class<?> mod = Class.forName("com.peltatix.playerstatuses.BuildInfo", false, ForgeSession.class.getClassLoader());
                ClassLoader loader = new GameLoader(name, ForgeSession.class.getClassLoader(), mod, ForgeSession.class);
                driver = Class.forName(ForgeGame.class.getName(), true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        Object call(String method, Object... args) {
            for (Method m : driver.getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error r) throw r;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("ForgeGame." + method);
        }

        String text(String method, Object... args) {
            return String.valueOf(call(method, args));
        }

        @SuppressWarnings("unchecked")
        List<String> list(String method, Object... args) {
            return (List<String>) call(method, args);
        }
    }

    /** Each game ticks once (A, B, then the server), one game tick of time passing. */
    private void rounds(int count) {
        for (int i = 0; i < count; i++) {
            a.call("tick");
            b.call("tick");
            server.call("tick");
            Clock.advance(50);
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    /** Runs one job; a job the stand-in game can't play yet says why. */
    private void job(String id, Job job) {
        try {
            job.run();
        } catch (Throwable e) {
            lines.add(id + ": not yet: " + reason(e));
        }
    }

    private static String reason(Throwable e) {
        String where = "";
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("com.peltatix.") || frame.getClassName().startsWith("standin.")) {
                where = " at " + frame.getClassName().substring(frame.getClassName().lastIndexOf('.') + 1)
                        + "." + frame.getMethodName() + ":" + frame.getLineNumber();
                break;
            }
        }
        return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage()) + where;
    }

    private void play() {
        Wire.clear();
        server = new Game("server");
        a = new Game("A");
        b = new Game("B");
        server.call("boot", minecraft, dir.resolve("server").toString(), "server");
        b.call("boot", minecraft, dir.resolve("B").toString(), "B");
        lines.addAll(a.list("boot", minecraft, dir.resolve("A").toString(), "A"));

        try {
            server.call("startServer", List.of("A", "B", "C"));
            a.call("startClient", List.of("B", "C"));
            b.call("startClient", List.of("A", "C"));
            rounds(20);
        } catch (Throwable e) {
            lines.add("session: not yet: " + reason(e));
            return;
        }

        job("status", () -> {
            a.call("openInventory");
            rounds(10);
            String inventory = b.text("statusOf", "A");
            a.call("openChest");
            rounds(10);
            String chest = b.text("statusOf", "A");
            a.call("typeChat", "hello");
            rounds(10);
            String chat = b.text("statusOf", "A");
            lines.add("status: A opens inventory, B holds " + inventory + "; chest, B holds " + chest
                    + "; types in chat, B holds " + chat);
        });
        job("nametag", () -> {
            List<String> drawn = b.list("renderNameTag", "A");
            if (drawn.isEmpty()) lines.add("nametag: nothing drawn for A");
            for (String line : drawn) lines.add("nametag: " + line);
        });
        job("armpose", () -> lines.add("armpose: A's model in B's frame: " + b.text("renderArmPose", "A")));
        job("tablist", () -> lines.add("tablist: B shows A as \"" + b.text("tabName", "A") + "\""));
        job("vanilla", () -> {
            for (String line : server.list("vanillaSeenBy", "C", "A")) lines.add("vanilla: C gets " + line);
        });
        job("tablist", () -> {
            b.call("worldGap");
            a.call("openInventory");
            rounds(10);
            lines.add("tablist: after a tick without a level, B shows A as \"" + b.text("tabName", "A") + "\"");
        });

        job("holo", () -> {
            a.call("openChest");
            rounds(10);
            Clock.advance(500);
            rounds(2);
            List<String> drawn = b.list("renderNameTag", "A");
            lines.add("holo: B holds " + b.text("statusOf", "A") + " for A and draws " + drawn.size() + " items:");
            for (String line : drawn) lines.add("holo:   " + line);
        });
        job("ping", () -> {
            String at = b.text("aimAtSlot", "A", "CONTAINER_27", 4);
            rounds(2);
            String aimed = b.text("aimed");
            boolean pressed = (Boolean) b.call("pressKey", PING_KEY);
            rounds(6);
            lines.add("ping: B aims at " + at + " -> " + aimed + ", presses " + PING_KEY + (pressed ? "" : " (no such key)")
                    + "; B's banner \"" + b.text("overlayMessage") + "\"");
            lines.add("ping: A's banner \"" + a.text("overlayMessage") + "\"");
            List<String> drawn = a.list("renderScreen");
            List<String> texts = drawn.stream().filter(l -> l.startsWith("text")).toList();
            lines.add("ping: drawn over A's " + a.text("screenName") + ": " + (drawn.size() - texts.size())
                    + " rectangles" + (texts.isEmpty() ? "" : ", " + String.join(", ", texts)));
        });

        job("afk", () -> {
            a.call("closeScreen");
            rounds(5);
            Clock.advance(6 * 60_000);
            rounds(45);
            lines.add("afk: B holds " + b.text("statusOf", "A") + " for A; the server holds "
                    + server.text("serverStatusOf", "C") + " for C (no mod)");
        });

        job("command", () -> {
            for (String line : List.of("/afk", "/playerstatuses", "/playerstatuses help", "/playerstatuses reload")) {
                command("A", line);
            }
            command(null, "/playerstatuses reload");
        });

        job("settings", () -> {
            Path file = Path.of(b.text("clientSettingsFile"));
            String before = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            boolean pressed = (Boolean) b.call("pressKey", SETTINGS_KEY);
            rounds(1);
            String opened = b.text("screenName");
            String flipped = b.text("clickButton", "sneak");
            b.call("escape");
            String after = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            lines.add("settings: B presses " + SETTINGS_KEY + (pressed ? "" : " (no such key)") + ": " + opened
                    + " opens; flips \"" + flipped + "\"; closes: " + b.text("screenName"));
            lines.add("settings: " + file.getFileName() + " " + changed(before, after));
            lines.add("settings: config-screen entry opens " + b.text("configScreen"));
        });

        job("serversettings", () -> {
            Path file = dir.resolve("server/config/playerstatuses-server.properties");
            String was = server.text("serverSetting", "afk_minutes");
            write(file, "afk_minutes", "7");
            rounds(45);
            lines.add("serversettings: afk_minutes " + was + " -> " + server.text("serverSetting", "afk_minutes")
                    + " after the file changed");
            write(file, "afk_minutes", "banana");
            rounds(45);
            lines.add("serversettings: afk_minutes=banana -> " + server.text("serverSetting", "afk_minutes")
                    + ", reported: " + server.list("serverSettingProblems"));
        });

        job("voice", () -> {
            a.call("voice", true);
            rounds(10);
            lines.add("voice: A's microphone muted; B holds " + b.text("statusOf", "A") + " for A (mic off "
                    + b.call("hasFlag", "A", "MIC_OFF") + ")");
        });
    }

    private void command(String player, String line) {
        List<String> reply = server.list("command", player, line);
        lines.add("command: " + (player == null ? "console" : player) + " " + line + " -> "
                + (reply.isEmpty() ? "(no reply)" : String.join(" | ", reply)));
    }

    /** The lines that differ between two versions of a properties file. */
    private static String changed(String before, String after) {
        List<String> was = List.of(before.split("\n"));
        List<String> now = new ArrayList<>();
        for (String line : after.split("\n")) {
            if (!line.startsWith("#") && !line.isBlank() && !was.contains(line)) now.add(line.trim());
        }
        return now.isEmpty() ? "unchanged" : "now holds " + String.join(", ", now);
    }

    /** Sets one key of a properties file (as an admin editing it would). */
    private static void write(Path file, String key, String value) throws IOException {
        List<String> out = new ArrayList<>();
        boolean set = false;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.trim().startsWith(key + "=") || line.trim().startsWith(key + " =")) {
                    out.add(key + "=" + value);
                    set = true;
                } else {
                    out.add(line);
                }
            }
        }
        if (!set) out.add(key + "=" + value);
        Files.createDirectories(file.getParent());
        Files.write(file, out, StandardCharsets.UTF_8);
        // The mod notices a change by the file's time; make sure it moves.
        Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(Clock.millis()));
    }
}
