/*
 * Launcher-side part of the stand-in Fabric game (no such class in the real game): one game of a
 * session, run inside its own standin.session.GameLoader, either the dedicated server or one
 * player's client. It does the game's and the loader's part only: it starts the mod as Fabric would
 * (FabricLaunch.start), keeps the world and the players, carries packets between the wire and
 * Fabric API's networking, ticks (firing Fabric's tick events), renders a frame through the
 * renderers the mixins are applied to, and plays the player's input (screens, typing, keys, aim).
 * FabricSession calls it by reflection with JDK types only; what it returns is read from the game's
 * state, which the mod's own code filled in.
 */
package standin.fabric;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusServer;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import standin.session.Versions;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_476;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import standin.session.Wire;
import standin.voicechat.VoiceChatHost;

public final class FabricGame {
    /** The players of a session and where they stand: x, y, z, yaw (B faces A from the front). */
    static final Map<String, double[]> PLAYERS = new LinkedHashMap<>();

    static {
        PLAYERS.put("A", new double[] {0, 64, 0, 0});
        PLAYERS.put("B", new double[] {0, 64, 2.2, 180});
        PLAYERS.put("C", new double[] {2.5, 64, 0, 90});
    }

    /** The light the game passes for the players' entities in this session's frames. */
    static final int ENTITY_LIGHT = 0xA000A0;

    private static String self;
    private static String minecraft;
    private static Path configDir;
    private static MinecraftServer server;
    private static class_3218 serverWorld;
    private static class_310 mc;
    private static class_1007 renderer;
    private static VoiceChatHost voice;

    private FabricGame() {
    }

    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static GameProfile profile(String name) {
        return new GameProfile(id(name), name);
    }

    private static void place(class_1297 entity, String name) {
        double[] p = PLAYERS.get(name);
        entity.method_5814(p[0], p[1], p[2]);
        entity.field_6014 = p[0];
        entity.field_6036 = p[1];
        entity.field_5969 = p[2];
        entity.field_6031 = (float) p[3];
        if (entity instanceof class_1657) {
            ((class_1657) entity).field_6283 = (float) p[3];
            ((class_1657) entity).field_6220 = (float) p[3];
        }
    }

    // ---------------------------------------------------------------- the server

    /** Starts the dedicated server: the loader runs the main entrypoint; the world has no players yet. */
    public static List<String> startServer(String version, String dir) throws Exception {
        self = "server";
        minecraft = version;
        configDir = Paths.get(dir);
        List<String> lines = FabricLaunch.start(version, configDir, false);
        server = new MinecraftServer();
        serverWorld = new class_3218();
        return lines;
    }

    /** A player joins the server; a client with the mod then names its channels over the wire. */
    public static void join(String name) {
        class_3222 player = new class_3222(server, serverWorld, profile(name));
        place(player, name);
        serverWorld.method_8649(player);
        server.method_3760().method_14571().add(player);
        Wire.send("server", name, "minecraft:register", String.join("\0", ServerPlayNetworking.channelNames()).getBytes(StandardCharsets.UTF_8));
    }

    /** One server tick: packets from the clients go to the mod's receivers, queued work runs, entities age, END_SERVER_TICK fires. */
    public static void tickServer() {
        for (Object[] packet : Wire.take("server")) {
            class_3222 player = serverPlayer((String) packet[0]);
            if (player == null) continue;
            if ("minecraft:register".equals(packet[1])) {
                ServerPlayNetworking.declareClientChannelNames(player, names((byte[]) packet[2]));
            } else {
                ServerPlayNetworking.receive(server, player, (String) packet[1], (byte[]) packet[2]);
            }
        }
        server.tick();
        for (class_1297 entity : new ArrayList<>(serverWorld.entities)) entity.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    private static class_3222 serverPlayer(String name) {
        return server.method_3760().method_14602(id(name));
    }

    private static List<String> names(byte[] bytes) {
        return Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\0"));
    }

    /** The game opens or closes a container for a player on the server ("chest" or "none"). */
    public static void serverMenu(String name, String menu) {
        class_3222 player = serverPlayer(name);
        player.field_7512 = "chest".equals(menu) ? chestMenu() : new net.minecraft.class_1723();
    }

    /** A's status as the server's relay holds it. */
    public static String serverStatus(String name) {
        return describe(serverCore().relay().current(id(name), System.currentTimeMillis()));
    }

    private static StatusServer serverCore() {
        try {
            return (StatusServer) Class.forName("com.peltatix.playerstatuses.b." + FabricLaunch.band + ".server.ServerSide")
                    .getMethod("core").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a player without the mod gets about a target: the text displays over it, and its tab name. */
    public static List<String> vanillaView(String viewer, String target) {
        List<String> out = new ArrayList<>();
        class_3222 v = serverPlayer(viewer), t = serverPlayer(target);
        List<Integer> removedForViewer = new ArrayList<>();
        for (class_2596 packet : v.field_13987.packets) {
            if (packet instanceof class_2716) for (int id : ((class_2716) packet).ids) removedForViewer.add(id);
        }
        for (class_1297 e : serverWorld.entities) {
            if (!(e instanceof class_8113.class_8123) || e.method_31481()) continue;
            if (Math.abs(e.method_23317() - t.method_23317()) > 0.01 || Math.abs(e.method_23321() - t.method_23321()) > 0.01) continue;
            if (removedForViewer.contains(e.method_5628())) continue;
            List<String> hiddenFrom = new ArrayList<>();
            for (class_3222 p : server.method_3760().method_14571()) {
                for (class_2596 packet : p.field_13987.packets) {
                    if (packet instanceof class_2716 && Arrays.stream(((class_2716) packet).ids).anyMatch(i -> i == e.method_5628())) {
                        hiddenFrom.add(p.method_5477().getString());
                        break;
                    }
                }
            }
            out.add(String.format("text display over %s \"%s\" at y+%.2f (tags %s, removed for %s)", target,
                    ((class_8113.class_8123) e).text.getString(), e.method_23318() - t.method_23318(), e.commandTags,
                    hiddenFrom.isEmpty() ? "nobody" : String.join(" ", hiddenFrom)));
        }
        if (out.isEmpty()) out.add("no text display over " + target);
        String tab = null;
        for (class_2596 packet : v.field_13987.packets) {
            if (!(packet instanceof class_2703)) continue;
            for (Object entry : ((class_2703) packet).method_46329()) {
                if (entry instanceof class_2703.class_2705 && ((class_2703.class_2705) entry).comp_1107().equals(t.method_5667())) {
                    class_2561 name = ((class_2703.class_2705) entry).comp_1112();
                    tab = name == null ? "(vanilla name)" : name.getString();
                } else if (entry instanceof class_2703.OldEntry && ((class_2703.OldEntry) entry).profile.getId().equals(t.method_5667())) {
                    class_2561 name = ((class_2703.OldEntry) entry).displayName;
                    tab = name == null ? "(vanilla name)" : name.getString();
                }
            }
        }
        out.add(target + "'s tab name " + (tab == null ? "not sent" : "\"" + tab + "\""));
        return out;
    }

    /** A command typed by a player (no operator) or the server console; the replies the source got. */
    public static List<String> command(String who, String line) {
        class_2168 source = "console".equals(who) ? new class_2168(server, null, 4) : new class_2168(server, serverPlayer(who), 0);
        try {
            FabricLaunch.dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.replies.add("error: " + e.getMessage());
        }
        return new ArrayList<>(source.replies);
    }

    /** The server settings as the mod holds them now: one value, and the problems found. */
    public static List<String> serverSetting(String key) {
        StatusServer core = serverCore();
        List<String> out = new ArrayList<>();
        for (com.peltatix.playerstatuses.SettingsFile.Key<?> k : core.settings().keys()) {
            if (k.id().equals(key)) out.add(key + "=" + core.settings().get(k));
        }
        out.addAll(core.settings().problems());
        return out;
    }

    // ---------------------------------------------------------------- a client

    /** Starts a player's client: the loader runs the entrypoints, applies the mixins, the voice chat host loads its plugins; the player joins. */
    public static List<String> startClient(String version, String dir, String name) throws Exception {
        self = name;
        minecraft = version;
        configDir = Paths.get(dir);
        List<String> lines = FabricLaunch.start(version, configDir, true);
        lines.addAll(Injections.apply(FabricLaunch.metadata));
        for (Object entrypoint : FabricLaunch.CREATED) {
            if (entrypoint instanceof VoicechatPlugin) {
                voice = new VoiceChatHost();
                voice.load((VoicechatPlugin) entrypoint);
                voice.connect(true);
            }
        }
        String lang = "assets/" + FabricLaunch.metadata.get("id").getAsString() + "/lang/en_us.json";
        try (java.io.InputStream in = FabricGame.class.getClassLoader().getResourceAsStream(lang)) {
            if (in != null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    net.minecraft.class_5250.TRANSLATIONS.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        mc = new class_310();
        class_638 world = new class_638();
        class_634 connection = new class_634();
        for (String other : PLAYERS.keySet()) {
            class_1657 player = other.equals(name) ? new class_746(world, profile(other)) : new class_742(world, profile(other));
            place(player, other);
            world.method_8649(player);
            connection.playerList.put(id(other), new class_640(profile(other)));
            if (other.equals(name)) mc.field_1724 = (class_746) player;
        }
        mc.field_1687 = world;
        mc.networkHandler = connection;
        renderer = Injections.create(class_1007.class);
        camera();
        Wire.send(name, "server", "minecraft:register", String.join("\0", ClientPlayNetworking.channelNames()).getBytes(StandardCharsets.UTF_8));
        return lines;
    }

    private static void camera() {
        class_746 p = mc.field_1724;
        mc.field_1773.method_19418().setPos(new class_243(p.method_23317(), p.method_23320(), p.method_23321()));
    }

    /** One client tick: packets from the server go to the mod's receivers, queued work runs, END_CLIENT_TICK fires. */
    public static void tickClient() {
        for (Object[] packet : Wire.take(self)) {
            if ("minecraft:register".equals(packet[1])) {
                ClientPlayNetworking.declareServerChannelNames(names((byte[]) packet[2]));
            } else {
                ClientPlayNetworking.receive(mc, (String) packet[1], (byte[]) packet[2]);
            }
        }
        mc.runTasks();
        for (class_1297 entity : new ArrayList<>(mc.field_1687.entities)) entity.tick();
        camera();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** The client is without a world for one tick (between worlds), then back in the same one. */
    public static void worldGap() {
        class_638 world = mc.field_1687;
        mc.field_1687 = null;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        mc.field_1687 = world;
    }

    /** The player opens a screen: "inventory", "chest" or "chat". */
    public static void open(String screen) {
        if ("inventory".equals(screen)) {
            mc.method_1507(new class_490(mc.field_1724));
        } else if ("chest".equals(screen)) {
            class_1707 menu = chestMenu();
            mc.field_1724.field_7512 = menu;
            mc.method_1507(new class_476(menu, class_2561.method_43471("container.chest")));
        } else if ("chat".equals(screen)) {
            mc.method_1507(new class_408(""));
        }
    }

    /** A chest's menu: 27 chest slots (a few holding items) over the player's 36. */
    private static class_1707 chestMenu() {
        class_1707 menu = new class_1707(1);
        class_1792 diamond = new class_1792("item.minecraft.diamond", 64, 0);
        class_1792 bread = new class_1792("item.minecraft.bread", 64, 0);
        for (int i = 0; i < 27; i++) {
            class_1735 slot = menu.method_7621(new class_1735(8 + (i % 9) * 18, 18 + (i / 9) * 18));
            if (i == 0) slot.method_7673(new class_1799(diamond, 12));
            if (i == 4) slot.method_7673(new class_1799(bread, 5));
        }
        for (int i = 0; i < 36; i++) {
            menu.method_7621(new class_1735(8 + (i % 9) * 18, i < 27 ? 84 + (i / 9) * 18 : 142));
        }
        return menu;
    }

    /** The player types into the open chat box. */
    public static void type(String text) {
        ((class_408) mc.field_1755).type(text);
    }

    /** The player closes the open screen (Escape). */
    public static void close() {
        if (mc.field_1755 != null) mc.field_1755.method_25419();
        mc.field_1724.field_7512 = new net.minecraft.class_1723();
    }

    /** The open screen's class and title, or "none". */
    public static String screen() {
        class_437 s = mc.field_1755;
        return s == null ? "none" : s.getClass().getName();
    }

    /** The player presses and releases a key binding the mod registered, by its translation key. */
    public static void press(String key) {
        for (class_304 k : KeyBindingHelper.registered()) {
            if (k.translationKey.equals(key)) {
                k.setPressed(true);
                k.setPressed(false);
            }
        }
    }

    /** The player turns their head. */
    public static void look(float yaw, float pitch) {
        mc.field_1724.field_6031 = yaw;
        mc.field_1724.field_5965 = pitch;
    }

    /** The player's own crosshair: the slot the mod says is aimed at, or -1. */
    public static int aimedSlot() {
        try {
            return (int) clientSide().getMethod("aimedSlot").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> clientSide() throws ClassNotFoundException {
        return Class.forName("com.peltatix.playerstatuses.b." + FabricLaunch.band + ".client.ClientSide");
    }

    private static StatusClient clientCore() {
        try {
            return (StatusClient) clientSide().getMethod("core").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int counter(String method) {
        try {
            return (int) clientSide().getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    static String describe(PlayerStatus status) {
        return status.isNone() ? "none" : status + " \"" + StatusCommands.describe("en_us", status) + "\"";
    }

    /** Another player's status as this client's StatusClient holds it. */
    public static String statusOf(String name) {
        return describe(clientCore().statusOf(id(name), System.currentTimeMillis()));
    }

    /** Another player's projection as this client holds it. */
    public static String projectionOf(String name) {
        StatusClient core = clientCore();
        long now = System.currentTimeMillis();
        HoloState.Projection p = core.projectionOf(id(name), core.statusOf(id(name), now), now);
        if (p.isNone()) return "none";
        List<String> filled = new ArrayList<>();
        for (int i = 0; i < p.slotCount(); i++) if (p.slotState(i) != HoloState.SLOT_EMPTY) filled.add(i + "=" + p.slotState(i));
        return p.layout() + ", " + p.slotCount() + " slots, filled " + (filled.isEmpty() ? "none" : String.join(" ", filled));
    }

    /** The tab list line this client shows for a player. */
    public static String tabName(String name) {
        class_640 info = mc.method_1562().method_2871(id(name));
        class_2561 display = info == null ? null : info.method_2971();
        return display == null ? "(vanilla name)" : "\"" + display.getString() + "\"";
    }

    /** The message shown above the hotbar, or "none". */
    public static String overlay() {
        class_2561 m = mc.field_1705.overlayMessage;
        return m == null ? "none" : "\"" + m.getString() + "\"";
    }

    /**
     * Renders one frame of another player as the game does for this Minecraft: the renderer's
     * render (up to 1.21.1), or extract then render (1.21.2-1.21.8) or submit (1.21.9+). Returns
     * "text ..." lines drawn, then "quads N card, M hologram", "arms right=... left=...", "holo draws N".
     */
    public static List<String> renderPlayer(String name) {
        class_742 player = (class_742) mc.field_1687.method_18470(id(name));
        int from = class_332.log.size();
        int holoBefore = counter("holoDraws");
        class_4587 pose = new class_4587();
        class_243 cam = mc.field_1773.method_19418().method_19326();
        pose.method_22903();
        pose.method_22904(player.method_23317() - cam.field_1352, player.method_23318() - cam.field_1351, player.method_23321() - cam.field_1350);
        String arms;
        if (Versions.compare(minecraft, "1.21.2") < 0) {
            renderer.method_4215(player, player.field_6031, 1f, pose, new class_4597.class_4598(), ENTITY_LIGHT);
            arms = "right=" + renderer.method_4038().field_3395 + " left=" + renderer.method_4038().field_3399;
        } else {
            class_10055 state = new class_10055();
            renderer.method_62604(player, state, 1f);
            state.field_61820 = ENTITY_LIGHT;
            arms = "right=" + state.field_55304 + " left=" + state.field_55306;
            if (Versions.compare(minecraft, "1.21.9") < 0) {
                renderer.method_3936(state, pose, new class_4597.class_4598(), ENTITY_LIGHT);
            } else {
                renderer.method_3936(state, pose, new class_11659(mc.field_1772), mc.field_1773.method_19418());
            }
        }
        pose.method_22909();
        List<String> drawn = new ArrayList<>(class_332.log.subList(from, class_332.log.size()));
        List<String> out = new ArrayList<>();
        int card = 0, holo = 0;
        for (String line : drawn) {
            if (line.startsWith("text ")) out.add(line);
            else if (line.startsWith("vertex") && line.contains("light=" + 0xF000F0)) holo++;
            else if (line.startsWith("vertex")) card++;
        }
        out.add("quads " + card / 4 + " card, " + holo / 4 + " hologram");
        out.add("arms " + arms);
        out.add("holo draws " + (counter("holoDraws") - holoBefore));
        return out;
    }

    /** Renders the open screen as the game does each frame; returns what was drawn ("fill ..." and "text ..."). */
    public static List<String> renderScreen() {
        int from = class_332.log.size();
        class_437 screen = mc.field_1755;
        if (screen != null) {
            if (Versions.compare(minecraft, "1.20") < 0) screen.method_25394(new class_4587(), 0, 0, 1f);
            else screen.method_25394(new class_332(), 0, 0, 1f);
        }
        return new ArrayList<>(class_332.log.subList(from, class_332.log.size()));
    }

    /** The player clicks the first on/off switch of the open screen; returns its label before and after. */
    public static List<String> clickSwitch() {
        for (class_364 child : new ArrayList<>(mc.field_1755.method_25396())) {
            if (!(child instanceof net.minecraft.class_4185)) continue;
            class_339 button = (class_339) child;
            String before = button.method_25369().getString();
            if (!before.contains(": ")) continue;
            button.method_25402(button.field_22760 + 1, button.field_22761 + 1, 0);
            return List.of(before, button.method_25369().getString());
        }
        return List.of();
    }

    /** Mod Menu's config button: the mod's factory builds the screen, which the game opens. */
    public static String openConfigScreen() {
        for (Object entrypoint : FabricLaunch.CREATED) {
            if (entrypoint instanceof ModMenuApi) {
                mc.method_1507((class_437) ((ModMenuApi) entrypoint).getModConfigScreenFactory().create(mc.field_1755));
            }
        }
        return screen();
    }

    /** A file of this game's config directory, or "" when missing. */
    public static String configFile(String file) throws java.io.IOException {
        return read(configDir.resolve(file));
    }

    static String read(Path path) throws java.io.IOException {
        return Files.exists(path) ? Files.readString(path) : "";
    }

    /** Someone edits a file of this game's config directory: key=value set. */
    public static void editConfig(String file, String key, String value) throws java.io.IOException {
        edit(configDir.resolve(file), key, value);
    }

    static void edit(Path path, String key, String value) throws java.io.IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(path));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) {
                lines.set(i, key + "=" + value);
                found = true;
            }
        }
        if (!found) lines.add(key + "=" + value);
        Files.write(path, lines);
        Files.setLastModifiedTime(path, java.nio.file.attribute.FileTime.fromMillis(Files.getLastModifiedTime(path).toMillis() + 2000));
    }

    /** The voice chat host: the player mutes (or unmutes) the microphone. */
    public static void mute(boolean muted) {
        voice.mute(muted);
    }
}
