/*
 * Launcher-side part of the stand-in Fabric game (no such class in the real game): plays a short
 * session for the band a Minecraft version starts. Three games, each in its own class loader
 * (standin.session.GameLoader) as separate processes would be: the dedicated server, and the clients
 * of players A and B, who run the mod; player C has no mod and is only a connection on the server.
 * Only bytes on standin.session.Wire pass between them, and time passes through standin.session.Clock.
 * Each result line starts with its job id; every value in it is read from a game (FabricGame).
 */
package standin.fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.session.Clock;
import standin.session.GameLoader;
import standin.session.Wire;

public final class FabricSession {
    private FabricSession() {
    }

    /**
     * One game of the session inside its own class loader: FabricGame, or FabricGame26 from
     * Minecraft 26 on, where Fabric runs the game under its official names.
     */
    static final class Game {
        final Class<?> driver;

        Game(String name, String minecraft) throws ClassNotFoundException {
            GameLoader loader = new GameLoader(name, FabricSession.class.getClassLoader(), FabricSession.class,
                    com.peltatix.playerstatuses.BuildInfo.class);
            driver = loader.loadClass(standin.session.Versions.compare(minecraft, "26") < 0 ? FabricGame.class.getName()
                    : FabricGame26.class.getName());
        }

        Object call(String method, Object... args) throws Exception {
            for (Method m : driver.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        return m.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            throw new NoSuchMethodException(method);
        }

        @SuppressWarnings("unchecked")
        List<String> list(String method, Object... args) throws Exception {
            return (List<String>) call(method, args);
        }

        String text(String method, Object... args) throws Exception {
            return String.valueOf(call(method, args));
        }
    }

    private static Game server;
    private static Game a;
    private static Game b;

    /** Server, then A, then B: one tick each, n times; a tick is 50 ms of the session's time. */
    private static void rounds(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Clock.advance(50);
            server.call("tickServer");
            a.call("tickClient");
            b.call("tickClient");
        }
    }

    /** Plays the session for the given Minecraft version; returns one line per result. */
    public static List<String> run(String minecraft) throws Exception {
        List<String> lines = new ArrayList<>();
        Wire.clear();
        Path root = Files.createTempDirectory("standin-fabric-session");
        server = new Game("server", minecraft);
        a = new Game("A", minecraft);
        b = new Game("B", minecraft);
        server.call("startServer", minecraft, Files.createDirectories(root.resolve("server/config")).toString());
        List<String> started = a.list("startClient", minecraft, Files.createDirectories(root.resolve("A/config")).toString(), "A");
        b.call("startClient", minecraft, Files.createDirectories(root.resolve("B/config")).toString(), "B");
        for (String line : started) if (line.startsWith("band: ") || line.startsWith("mixin: ")) lines.add("session " + line);
        for (String name : new String[] {"A", "B", "C"}) server.call("join", name);
        rounds(25);

        // A opens an inventory, then a chest, then types in chat; B's frame draws A each time.
        String[][] steps = {{"inventory", null}, {"chest", null}, {"chat", "hello there"}};
        for (String[] step : steps) {
            a.call("open", step[0]);
            if ("chest".equals(step[0])) server.call("serverMenu", "A", "chest");
            if (step[1] != null) a.call("type", step[1]);
            rounds(5);
            Clock.advance(1000);
            rounds(2);
            lines.add("status: A " + step[0] + " -> B holds A as " + b.text("statusOf", "A"));
            List<String> drawn = b.list("renderPlayer", "A");
            List<String> texts = new ArrayList<>();
            for (String d : drawn) if (d.startsWith("text ")) texts.add(d.substring(5));
            lines.add("nametag: A " + step[0] + " -> B draws " + (texts.isEmpty() ? "no label" : String.join("; ", texts))
                    + ", " + find(drawn, "quads "));
            lines.add("armpose: A " + step[0] + " -> " + find(drawn, "arms ").substring(5));
            if ("chest".equals(step[0])) {
                lines.add("holo: B holds A's projection " + b.text("projectionOf", "A") + "; B's frame: "
                        + find(drawn, "holo draws ") + ", " + find(drawn, "quads "));
                ping(lines);
                server.call("serverMenu", "A", "none");
            }
            if ("chat".equals(step[0])) {
                lines.add("tablist: B's tab list shows A as " + b.text("tabName", "A"));
                for (String v : server.list("vanillaView", "C", "A")) lines.add("vanilla: C gets " + v);
                // B is a tick without a world; then A leaves chat for the inventory.
                b.call("worldGap");
                a.call("close");
                a.call("open", "inventory");
                rounds(5);
                lines.add("tablist: after a tick without a world, B's tab list shows A as " + b.text("tabName", "A"));
            }
            a.call("close");
            rounds(5);
        }

        // The voice chat host mutes A's microphone.
        a.call("mute", true);
        rounds(5);
        lines.add("voice: A's microphone muted -> B holds A as " + b.text("statusOf", "A"));
        a.call("mute", false);
        rounds(5);

        // A and C stand still past the AFK times (client 3 minutes, server 5 minutes).
        Clock.advance(6 * 60_000L);
        rounds(5);
        lines.add("afk: A still for 6 minutes -> B holds A as " + b.text("statusOf", "A"));
        lines.add("afk: C (no mod) still for 6 minutes -> the server holds C as " + server.text("serverStatus", "C"));

        // Commands typed by A (no operator) and by the server console.
        String[][] commands = {{"A", "afk"}, {"A", "playerstatuses"}, {"A", "playerstatuses help"},
                {"A", "playerstatuses reload"}, {"console", "playerstatuses reload"}};
        for (String[] c : commands) {
            lines.add("command: " + c[0] + " /" + c[1] + " -> " + String.join(" | ", server.list("command", c[0], c[1])));
            rounds(1);
        }

        // B's settings: the key opens the screen, one switch is flipped, the screen closes.
        String fileBefore = b.text("configFile", "playerstatuses.properties");
        b.call("press", "key.playerstatuses.settings");
        rounds(1);
        String opened = b.text("screen");
        List<String> flipped = b.list("clickSwitch");
        b.call("close");
        String fileAfter = b.text("configFile", "playerstatuses.properties");
        lines.add("settings: B presses the settings key -> " + opened + " opens; switch "
                + (flipped.isEmpty() ? "none found" : "\"" + flipped.get(0) + "\" -> \"" + flipped.get(1) + "\"")
                + "; closed -> " + b.text("screen") + "; playerstatuses.properties now " + changed(fileBefore, fileAfter));
        lines.add("settings: Mod Menu's config button -> " + b.text("openConfigScreen"));
        b.call("close");

        // The server's settings file is changed, then given a bad value.
        server.call("editConfig", "playerstatuses-server.properties", "afk_minutes", "7");
        rounds(40);
        lines.add("serversettings: afk_minutes=7 written -> the server holds " + String.join("; ", server.list("serverSetting", "afk_minutes")));
        server.call("editConfig", "playerstatuses-server.properties", "afk_minutes", "soon");
        rounds(40);
        lines.add("serversettings: afk_minutes=soon written -> the server holds " + String.join("; ", server.list("serverSetting", "afk_minutes"))
                + "; console /playerstatuses reload -> " + String.join(" | ", server.list("command", "console", "playerstatuses reload")));
        return lines;
    }

    /** B aims at a slot of A's projection and pings it; A gets the banner and the ping over the open chest. */
    private static void ping(List<String> lines) throws Exception {
        int slot = -1;
        float yaw = 0, pitch = 0;
        search:
        for (float p = -10; p <= 50; p += 2) {
            for (float y = 150; y <= 210; y += 2) {
                b.call("look", y, p);
                Clock.advance(50);
                b.call("tickClient");
                slot = (int) b.call("aimedSlot");
                if (slot >= 0) {
                    yaw = y;
                    pitch = p;
                    break search;
                }
            }
        }
        b.call("press", "key.playerstatuses.holo_ping");
        rounds(3);
        List<String> drawn = a.list("renderScreen");
        int fills = 0;
        List<String> texts = new ArrayList<>();
        for (String d : drawn) {
            if (d.startsWith("fill ")) fills++;
            if (d.startsWith("text ")) texts.add(d.substring(5));
        }
        lines.add(String.format("ping: B aims (yaw %.0f, pitch %.0f) at slot %d of A's projection and pings -> B shows %s; "
                + "A's banner %s; over A's chest screen %d rects and %s", yaw, pitch, slot, b.text("overlay"),
                a.text("overlay"), fills, texts.isEmpty() ? "no text" : String.join("; ", texts)));
        b.call("look", 180f, 0f);
    }

    private static String find(List<String> lines, String prefix) {
        for (String line : lines) if (line.startsWith(prefix)) return line;
        return prefix + "?";
    }

    /** The lines of a settings file that the change added. */
    private static String changed(String before, String after) {
        List<String> added = new ArrayList<>();
        List<String> old = List.of(before.split("\n"));
        for (String line : after.split("\n")) if (!line.startsWith("#") && !old.contains(line)) added.add(line);
        return added.isEmpty() ? "unchanged" : "holds " + String.join(", ", added);
    }
}
