/*
 * A short session on the stand-in game for one NeoForge band (no such class in the real loader): a
 * server with three players, A and B running the mod in games of their own, C without it. Each game
 * runs in its own standin.session.GameLoader; this class only plays the players' part (opening
 * screens, typing, pressing keys, aiming, standing still), ticks the games in rounds and lets the
 * clock run. Every line printed reads what the mod did inside a game: statuses its cores hold, what a
 * frame drew, packets on C's connection, files on disk. One line per result, each starting with its
 * job id.
 */
package standin.neoforge;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import standin.session.Clock;
import standin.session.GameLoader;
import standin.session.Wire;

public final class NeoForgeSession {
    private static final String[] NAMES = {"A", "B", "C"};
    private static final Map<String, String> IDS = Map.of(
            "A", "00000000-0000-0000-0000-00000000000a",
            "B", "00000000-0000-0000-0000-00000000000b",
            "C", "00000000-0000-0000-0000-00000000000c");

    private final List<String> lines = new ArrayList<>();
    private final Object server;
    private final Object a;
    private final Object b;
    private final Path root;

    private NeoForgeSession(String minecraft, Path root) throws Exception {
        this.root = root;
        Wire.clear();
        server = game("server", minecraft);
        a = game("A", minecraft);
        b = game("B", minecraft);
        for (String name : NAMES) {
            call(server, "join", name, IDS.get(name), !name.equals("C"));
            call(a, "join", name, IDS.get(name), !name.equals("C"));
            call(b, "join", name, IDS.get(name), !name.equals("C"));
        }
        // A faces south (+z), B stands 2.5 blocks in front of A facing it, C a few blocks aside.
        for (Object game : new Object[] {server, a, b}) {
            call(game, "place", "A", 0.5, 64.0, 0.5, 0.0F, 0.0F);
            call(game, "place", "B", 0.5, 64.0, 3.0, 180.0F, 0.0F);
            call(game, "place", "C", 4.5, 64.0, 0.5, 90.0F, 0.0F);
        }
    }

    private Object game(String role, String minecraft) throws Exception {
        GameLoader loader = new GameLoader(role, NeoForgeSession.class.getClassLoader(),
                NeoForgeSession.class, Class.forName("com.peltatix.playerstatuses.BuildInfo"));
        Path dir = Files.createDirectories(root.resolve(role));
        Class<?> type = Class.forName(NeoForgeGame.class.getName(), true, loader);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return type.getConstructor(String.class, String.class, Path.class).newInstance(role, minecraft, dir);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Runs the session for a Minecraft version, with the games' directories under the given one. */
    public static List<String> run(String minecraft, Path dir) throws IOException {
        Path root = Files.createDirectories(dir.resolve("session"));
        try {
            NeoForgeSession session = new NeoForgeSession(minecraft, root);
            session.play();
            return session.lines;
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new IllegalStateException("session on Minecraft " + minecraft + " failed", cause);
        }
    }

    private void print(String job, String text) {
        lines.add(job + ": " + text);
    }

    /** Ticks every game once: A's and B's clients, then the server, each taking its payloads first. */
    private void rounds(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            call(a, "tick");
            call(b, "tick");
            call(server, "tick");
            Clock.advance(50);
        }
    }

    private void play() throws Exception {
        rounds(25);

        // A opens the inventory, then a chest, then types in chat.
        call(a, "openInventory");
        rounds(5);
        print("status", "after A opens the inventory, B holds A: " + call(b, "statusOf", "A"));
        call(a, "closeScreen");
        call(a, "openChest");
        call(server, "serverMenu", "A", true);
        rounds(5);
        print("status", "after A opens a chest, B holds A: " + call(b, "statusOf", "A"));
        print("tablist", "B's tab list shows A as \"" + call(b, "tabName", "A") + "\"");
        for (String line : (List<String>) call(server, "vanillaView", "C", "A")) print("vanilla", "C gets " + line);

        // B's frame, A still at the chest: name tag and card, arm pose, hologram.
        List<String> frame = (List<String>) call(b, "drawPlayer", "A");
        for (String line : frame) {
            if (line.startsWith("arms")) print("armpose", "A at the chest, B's frame sets A's " + line);
        }
        printFrame("nametag", "A at the chest, B's frame draws for A: ", frame);
        printFrame("holo", "A at the chest, B's frame draws for A: ", frame);

        // B aims at the first slot of A's chest projection and presses the ping key.
        double[] slot = slotPoint();
        call(b, "lookAt", slot[0], slot[1], slot[2]);
        rounds(2);
        call(b, "pressKey", "key.playerstatuses.holo_ping");
        rounds(4);
        print("ping", "B aims at A's projection slot 0 and pings: B's own banner \"" + call(b, "overlayMessage") + "\"");
        print("ping", "A's banner \"" + call(a, "overlayMessage") + "\"");
        List<String> fills = new ArrayList<>();
        for (String line : (List<String>) call(a, "drawScreen")) {
            if (line.startsWith("fill")) fills.add(line);
            else print("ping", "A's chest screen draws " + line);
        }
        if (!fills.isEmpty()) print("ping", "A's chest screen draws " + fills.size() + " fills, the first " + fills.get(0));

        call(a, "closeScreen");
        call(server, "serverMenu", "A", false);
        call(b, "lookAt", 0.5, 65.6, 0.5);
        call(a, "chat", "hello there");
        rounds(5);
        print("status", "after A types in chat, B holds A: " + call(b, "statusOf", "A"));
        frame = (List<String>) call(b, "drawPlayer", "A");
        for (String line : frame) {
            if (line.startsWith("arms")) print("armpose", "A typing, B's frame sets A's " + line);
        }
        printFrame("nametag", "A typing, B's frame draws for A: ", frame);
        print("tablist", "B's tab list shows A as \"" + call(b, "tabName", "A") + "\"");
        for (String line : (List<String>) call(server, "vanillaView", "C", "A")) print("vanilla", "C gets " + line);
        call(a, "closeScreen");

        // B is a tick without a level; then A opens the inventory.
        call(b, "worldGap");
        call(a, "openInventory");
        rounds(5);
        print("tablist", "after a tick without a level, B's tab list shows A as \"" + call(b, "tabName", "A") + "\"");
        call(a, "closeScreen");

        // A and C stand still past the AFK time; B keeps looking about.
        rounds(5);
        for (int i = 0; i < 12; i++) {
            Clock.advance(60_000);
            call(b, "lookAt", 0.5, 65.6 + (i % 2) * 0.1, 0.5);
            rounds(3);
        }
        print("afk", "A stood still 12 minutes, B holds A: " + call(b, "statusOf", "A"));
        print("afk", "C stood still 12 minutes, the server holds C: " + call(server, "serverStatusOf", "C"));

        // Commands typed by A, and the reload again from the console.
        for (String command : new String[] {"/afk", "/playerstatuses", "/playerstatuses help", "/playerstatuses reload"}) {
            printReply("A types " + command, (List<String>) call(server, "command", "A", command));
        }
        printReply("the console types /playerstatuses reload", (List<String>) call(server, "command", null, "/playerstatuses reload"));
        rounds(3);

        // B's settings: the key opens the screen, a switch is flipped, the screen closes, the file keeps it.
        Path bFile = root.resolve("B/config/playerstatuses.properties");
        String before = setting(bFile, "hide_when_sneaking");
        call(b, "pressKey", "key.playerstatuses.settings");
        rounds(1);
        print("settings", "B presses the settings key: screen " + call(b, "screen"));
        String label = (String) call(b, "click", labelOf((List<String>) call(b, "widgets")));
        print("settings", "B flips \"" + label + "\"");
        call(b, "closeScreen");
        print("settings", "B closes it: screen " + call(b, "screen") + "; playerstatuses.properties hide_when_sneaking "
                + before + " -> " + setting(bFile, "hide_when_sneaking"));
        print("settings", "B opens the mod's config screen entry: screen " + call(b, "openConfigScreen"));
        call(b, "closeScreen");

        // The server's settings file is edited while it runs; then a bad value is written.
        Path serverFile = root.resolve("server/config/playerstatuses-server.properties");
        edit(serverFile, "afk_minutes", "7");
        rounds(45);
        print("serversettings", "afk_minutes set to 7 in the file; after 45 ticks the server holds " + call(server, "serverSetting", "afk_minutes"));
        edit(serverFile, "afk_minutes", "soon");
        rounds(45);
        print("serversettings", "afk_minutes set to \"soon\"; after 45 ticks the server holds " + call(server, "serverSetting", "afk_minutes"));
        printReply("serversettings", "the console types /playerstatuses reload", (List<String>) call(server, "command", null, "/playerstatuses reload"));

        // The voice chat host in A's game mutes A's microphone.
        Object host = call(a, "voiceHost");
        call(host, "connect", true);
        call(host, "mute", true);
        rounds(5);
        print("voice", "A's microphone muted, B holds A: " + call(b, "statusOf", "A"));
    }

    /** The centre, in the world, of slot 0 of A's chest projection, as A's panel stands (the player aims there). */
    private double[] slotPoint() throws Exception {
        Class<?> geometry = Class.forName("com.peltatix.playerstatuses.HoloGeometry");
        Class<?> layoutKind = Class.forName("com.peltatix.playerstatuses.HoloState$LayoutKind");
        Object basis = geometry.getMethod("basisFor", double.class, double.class, double.class, float.class, boolean.class)
                .invoke(null, 0.5, 64.0, 0.5, 0.0F, false);
        Object rect = geometry.getMethod("slotBounds", layoutKind, int.class)
                .invoke(null, Enum.valueOf((Class) layoutKind, "CONTAINER_27"), 0);
        float px = (rect.getClass().getField("x0").getFloat(rect) + rect.getClass().getField("x1").getFloat(rect)) / 2;
        float py = (rect.getClass().getField("y0").getFloat(rect) + rect.getClass().getField("y1").getFloat(rect)) / 2;
        double scale = geometry.getField("PIXEL_SCALE").getFloat(null);
        double[] c = {d(basis, "cx"), d(basis, "cy"), d(basis, "cz")};
        double[] r = {d(basis, "rx"), d(basis, "ry"), d(basis, "rz")};
        double[] u = {d(basis, "ux"), d(basis, "uy"), d(basis, "uz")};
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) out[i] = c[i] + r[i] * px * scale - u[i] * py * scale;
        return out;
    }

    private static double d(Object o, String field) throws ReflectiveOperationException {
        return o.getClass().getField(field).getDouble(o);
    }

    /** nametag: the texts and the first geometry drawn (the card); holo: the geometry after it and the draw count. */
    private void printFrame(String job, String prefix, List<String> frame) {
        boolean card = false;
        for (String line : frame) {
            if (line.startsWith("arms")) continue;
            boolean quads = line.startsWith("quads");
            boolean cardLine = quads && !card;
            if (quads && !card) card = true;
            boolean holoLine = line.startsWith("holo draws") || (quads && !cardLine);
            if (job.equals("holo") ? holoLine : !holoLine) print(job, prefix + (cardLine ? "card " : "") + line);
        }
    }

    private void printReply(String what, List<String> reply) {
        printReply("command", what, reply);
    }

    private void printReply(String job, String what, List<String> reply) {
        if (reply.isEmpty()) print(job, what + ": (no reply)");
        for (String line : reply) print(job, what + ": " + line);
    }

    /** The first on/off switch of the screen (its label up to the colon). */
    private static String labelOf(List<String> widgets) {
        for (String w : widgets) {
            int colon = w.lastIndexOf(": ");
            String state = colon < 0 ? "" : w.substring(colon + 2).toLowerCase(java.util.Locale.ROOT);
            if (state.equals("on") || state.equals("off") || state.equals("options.on") || state.equals("options.off")) {
                return w.substring(0, colon + 2);
            }
        }
        throw new IllegalStateException("no switch among " + widgets);
    }

    private static String setting(Path file, String key) throws IOException {
        if (!Files.exists(file)) return "(no file)";
        Properties p = new Properties();
        try (var in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        return p.getProperty(key, "(unset)");
    }

    private static void edit(Path file, String key, String value) throws IOException {
        List<String> out = new ArrayList<>();
        boolean done = false;
        for (String line : Files.readAllLines(file)) {
            if (line.trim().startsWith(key + "=") || line.trim().startsWith(key + " =")) {
                out.add(key + "=" + value);
                done = true;
            } else {
                out.add(line);
            }
        }
        if (!done) out.add(key + "=" + value);
        Files.write(file, out);
        // A later modification time, as an editor saving a minute later would leave.
        Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(Clock.millis()));
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(target.getClass().getClassLoader());
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception ex) throw ex;
                throw e;
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + method);
    }
}
