/*
 * Launcher-side part of the stand-in Fabric game (no such class in the real game): one game of a
 * session on Minecraft 26 and later, where Fabric runs the game under its official names. Like
 * FabricGame (the intermediary-name game of the earlier versions) it runs inside its own
 * standin.session.GameLoader as the dedicated server or one player's client, starts the mod as
 * Fabric would (FabricLaunch.start), keeps the world and the players, carries packets between the
 * wire and Fabric API's networking, ticks (firing Fabric's tick events), renders a frame through
 * the renderers the mixins are applied to, and plays the player's input. FabricSession calls it by
 * reflection with the same methods as FabricGame; what it returns is read from the game's state.
 */
package standin.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusServer;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import standin.session.Wire;
import standin.voicechat.VoiceChatHost;

public final class FabricGame26 {
    /** mc26's entry classes run the client side of the NeoForge 26 band and the server side of the Forge 26 band. */
    private static final String CLIENT_SIDE = "com.peltatix.playerstatuses.b.neoforge_26.client.ClientSide";
    private static final String SERVER_SIDE = "com.peltatix.playerstatuses.b.forge_26.server.ServerSide";

    private static String self;
    private static Path configDir;
    private static MinecraftServer server;
    private static Level serverWorld;
    private static Minecraft mc;
    private static ClientPacketListener connection;
    private static AvatarRenderer renderer;
    private static VoiceChatHost voice;

    private FabricGame26() {
    }

    private static void place(Player player, String name) {
        double[] p = FabricGame.PLAYERS.get(name);
        player.setPos(p[0], p[1], p[2]);
        player.setYRot((float) p[3]);
        player.setYBodyRot((float) p[3]);
        player.yBodyRotO = (float) p[3];
        player.setOldPosAndRot();
    }

    private static List<String> names(byte[] bytes) {
        return Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\0"));
    }

    // ---------------------------------------------------------------- the server

    /** Starts the dedicated server: the loader runs the main entrypoint; the world has no players yet. */
    public static List<String> startServer(String version, String dir) throws Exception {
        self = "server";
        configDir = Paths.get(dir);
        List<String> lines = FabricLaunch.start(version, configDir, false);
        server = new MinecraftServer();
        serverWorld = new Level();
        return lines;
    }

    /** A player joins the server; a client with the mod then names its channels over the wire. */
    public static void join(String name) {
        ServerPlayer player = new ServerPlayer(server, serverWorld, FabricGame.profile(name));
        place(player, name);
        serverWorld.addFreshEntity(player);
        server.getPlayerList().add(player);
        Wire.send("server", name, "minecraft:register", String.join("\0", ServerPlayNetworking.channelNames()).getBytes(StandardCharsets.UTF_8));
    }

    /** One server tick: packets from the clients go to the mod's receivers, queued work runs, entities age, END_SERVER_TICK fires. */
    public static void tickServer() {
        for (Object[] packet : Wire.take("server")) {
            ServerPlayer player = serverPlayer((String) packet[0]);
            if (player == null) continue;
            if ("minecraft:register".equals(packet[1])) {
                ServerPlayNetworking.declareClientChannelNames(player, names((byte[]) packet[2]));
            } else {
                ServerPlayNetworking.receive(server, player, (String) packet[1], (byte[]) packet[2]);
            }
        }
        server.tick();
        for (Entity entity : new ArrayList<>(serverWorld.getAllEntities())) entity.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    private static ServerPlayer serverPlayer(String name) {
        return server.getPlayerList().getPlayer(FabricGame.id(name));
    }

    /** The game opens or closes a container for a player on the server ("chest" or "none"). */
    public static void serverMenu(String name, String menu) {
        serverPlayer(name).setContainerMenu("chest".equals(menu) ? chestMenu() : null);
    }

    /** A player's status as the server's relay holds it. */
    public static String serverStatus(String name) {
        return FabricGame.describe(serverCore().relay().current(FabricGame.id(name), System.currentTimeMillis()));
    }

    private static StatusServer serverCore() {
        try {
            return (StatusServer) Class.forName(SERVER_SIDE).getMethod("core").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a player without the mod gets about a target: the text displays over it, and its tab name. */
    public static List<String> vanillaView(String viewer, String target) {
        List<String> out = new ArrayList<>();
        ServerPlayer v = serverPlayer(viewer), t = serverPlayer(target);
        for (Entity e : serverWorld.getAllEntities()) {
            if (!(e instanceof Display.TextDisplay) || e.isRemoved()) continue;
            if (Math.abs(e.getX() - t.getX()) > 0.01 || Math.abs(e.getZ() - t.getZ()) > 0.01) continue;
            if (removedFor(v, e)) continue;
            List<String> hiddenFrom = new ArrayList<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (removedFor(p, e)) hiddenFrom.add(p.getName().getString());
            }
            out.add(String.format("text display over %s \"%s\" at y+%.2f (tags %s, removed for %s)", target,
                    ((Display.TextDisplay) e).getText().getString(), e.getY() - t.getY(), e.getTags(),
                    hiddenFrom.isEmpty() ? "nobody" : String.join(" ", hiddenFrom)));
        }
        if (out.isEmpty()) out.add("no text display over " + target);
        String tab = null;
        for (Object packet : v.connection.sent()) {
            if (!(packet instanceof ClientboundPlayerInfoUpdatePacket)) continue;
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : ((ClientboundPlayerInfoUpdatePacket) packet).entries()) {
                if (entry.profileId().equals(t.getUUID())) {
                    tab = entry.displayName() == null ? "(vanilla name)" : entry.displayName().getString();
                }
            }
        }
        out.add(target + "'s tab name " + (tab == null ? "not sent" : "\"" + tab + "\""));
        return out;
    }

    private static boolean removedFor(ServerPlayer player, Entity entity) {
        for (Object packet : player.connection.sent()) {
            if (packet instanceof ClientboundRemoveEntitiesPacket
                    && Arrays.stream(((ClientboundRemoveEntitiesPacket) packet).getEntityIds()).anyMatch(id -> id == entity.getId())) {
                return true;
            }
        }
        return false;
    }

    /** A command typed by a player (no operator) or the server console; the replies the source got. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> command(String who, String line) {
        boolean console = "console".equals(who);
        CommandSourceStack source = new CommandSourceStack(server, console ? null : serverPlayer(who), console ? 4 : 0);
        List<String> out = new ArrayList<>();
        try {
            ((com.mojang.brigadier.CommandDispatcher) FabricLaunch.dispatcher).execute(line, source);
        } catch (CommandSyntaxException e) {
            out.add("error: " + e.getMessage());
        }
        for (CommandSourceStack.Message m : source.messages()) {
            out.add((m.failure() ? "error: " : "") + m.text().getString());
        }
        return out;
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
        // Fabric API's client callbacks hand the mod the game as class_310, which is the official Minecraft here.
        mc = new class_310();
        mc.setHitResult(new HitResult(HitResult.Type.MISS, Vec3.ZERO));
        ClientLevel world = new ClientLevel();
        connection = new ClientPacketListener();
        for (String other : FabricGame.PLAYERS.keySet()) {
            Player player = other.equals(name) ? new LocalPlayer(world, FabricGame.profile(other))
                    : new AbstractClientPlayer(world, FabricGame.profile(other));
            place(player, other);
            world.addFreshEntity(player);
            connection.addPlayer(FabricGame.profile(other));
            if (other.equals(name)) mc.setPlayer((LocalPlayer) player);
        }
        mc.setLevel(world);
        mc.setConnection(connection);
        renderer = Injections.create(AvatarRenderer.class);
        camera();
        Wire.send(name, "server", "minecraft:register", String.join("\0", ClientPlayNetworking.channelNames()).getBytes(StandardCharsets.UTF_8));
        return lines;
    }

    /** The game's camera follows the local player's eyes and look. */
    private static void camera() {
        Player p = mc.player;
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(p.getX(), p.getEyeY(), p.getZ()));
        mc.gameRenderer.getMainCamera().setRotation(p.getYRot(), p.getXRot());
        mc.getEntityRenderDispatcher().setCameraOrientation(mc.gameRenderer.getMainCamera().rotation());
    }

    /** One client tick: packets from the server go to the mod's receivers, queued work runs, END_CLIENT_TICK fires. */
    public static void tickClient() {
        for (Object[] packet : Wire.take(self)) {
            if ("minecraft:register".equals(packet[1])) {
                ClientPlayNetworking.declareServerChannelNames(names((byte[]) packet[2]));
            } else {
                ClientPlayNetworking.receive((class_310) mc, (String) packet[1], (byte[]) packet[2]);
            }
        }
        mc.runTasks();
        for (Entity entity : new ArrayList<>(mc.level.getAllEntities())) entity.tick();
        camera();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((class_310) mc);
    }

    /** The client is without a world for one tick (between worlds), then back in the same one. */
    public static void worldGap() {
        ClientLevel world = mc.level;
        mc.level = null;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((class_310) mc);
        mc.level = world;
    }

    /** The player opens a screen: "inventory", "chest" or "chat". */
    public static void open(String screen) {
        if ("inventory".equals(screen)) {
            mc.setScreen(new InventoryScreen(mc.player.inventoryMenu));
        } else if ("chest".equals(screen)) {
            ChestMenu menu = chestMenu();
            mc.player.setContainerMenu(menu);
            mc.setScreen(new ContainerScreen(menu, Component.translatable("container.chest")));
        } else if ("chat".equals(screen)) {
            mc.setScreen(new ChatScreen(""));
        }
    }

    /** A chest's menu: 27 chest slots, a few holding items. */
    private static ChestMenu chestMenu() {
        ChestMenu menu = new ChestMenu(3);
        menu.slots.get(0).set(new ItemStack(new Item("item.minecraft.diamond", 64, 0), 12));
        menu.slots.get(4).set(new ItemStack(new Item("item.minecraft.bread", 64, 0), 5));
        return menu;
    }

    /** The player types into the open chat box. */
    public static void type(String text) {
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof EditBox) ((EditBox) child).setValue(text);
        }
    }

    /** The player closes the open screen (Escape). */
    public static void close() {
        if (mc.screen != null) mc.screen.onClose();
        mc.player.setContainerMenu(null);
    }

    /** The open screen's class, or "none". */
    public static String screen() {
        return mc.screen == null ? "none" : mc.screen.getClass().getName();
    }

    /** The player presses and releases a key mapping the mod registered, by its name. */
    public static void press(String key) {
        for (KeyMapping k : KeyMappingHelper.registered()) {
            if (k.getName().equals(key)) {
                k.setDown(true);
                k.setDown(false);
            }
        }
    }

    /** The player turns their head. */
    public static void look(float yaw, float pitch) {
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        camera();
    }

    private static Class<?> clientSide() throws ClassNotFoundException {
        return Class.forName(CLIENT_SIDE);
    }

    /** The player's own crosshair: the slot the mod says is aimed at, or -1. */
    public static int aimedSlot() {
        try {
            return (int) clientSide().getMethod("aimedSlot").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StatusClient clientCore() {
        try {
            return (StatusClient) clientSide().getMethod("core").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int holoDraws() {
        try {
            return (int) clientSide().getMethod("holoDraws").invoke(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /** Another player's status as this client's StatusClient holds it. */
    public static String statusOf(String name) {
        return FabricGame.describe(clientCore().statusOf(FabricGame.id(name), System.currentTimeMillis()));
    }

    /** Another player's projection as this client holds it. */
    public static String projectionOf(String name) {
        StatusClient core = clientCore();
        long now = System.currentTimeMillis();
        HoloState.Projection p = core.projectionOf(FabricGame.id(name), core.statusOf(FabricGame.id(name), now), now);
        if (p.isNone()) return "none";
        List<String> filled = new ArrayList<>();
        for (int i = 0; i < p.slotCount(); i++) if (p.slotState(i) != HoloState.SLOT_EMPTY) filled.add(i + "=" + p.slotState(i));
        return p.layout() + ", " + p.slotCount() + " slots, filled " + (filled.isEmpty() ? "none" : String.join(" ", filled));
    }

    /** The tab list line this client shows for a player. */
    public static String tabName(String name) {
        PlayerInfo info = connection.getPlayerInfo(FabricGame.id(name));
        Component display = info == null ? null : info.getTabListDisplayName();
        return display == null ? "(vanilla name)" : "\"" + display.getString() + "\"";
    }

    /** The message shown above the hotbar, or "none". */
    public static String overlay() {
        Component m = mc.gui.overlayMessage;
        return m == null ? "none" : "\"" + m.getString() + "\"";
    }

    /**
     * Renders one frame of another player as the game does on 26: the avatar renderer extracts the
     * render state from the entity, then submits it with the camera's state. Returns "text ..." lines
     * submitted, then "quads N card, M hologram", "arms right=... left=...", "holo draws N".
     */
    public static List<String> renderPlayer(String name) {
        Player player = mc.level.getPlayerByUUID(FabricGame.id(name));
        camera();
        int fontBefore = mc.font.drawn.size();
        int holoBefore = holoDraws();
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        PoseStack pose = new PoseStack();
        pose.pushPose();
        pose.translate(player.getX() - cam.x, player.getY() - cam.y, player.getZ() - cam.z);
        AvatarRenderState state = new AvatarRenderState();
        renderer.extractRenderState(player, state, 1f);
        state.lightCoords = FabricGame.ENTITY_LIGHT;
        String arms = "right=" + state.rightArmPose + " left=" + state.leftArmPose;
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = cam;
        cameraState.orientation.set(mc.gameRenderer.getMainCamera().rotation());
        SubmitNodeCollector.Recording collector = new SubmitNodeCollector.Recording();
        renderer.submit(state, pose, collector, cameraState);
        pose.popPose();
        List<String> out = new ArrayList<>();
        for (String text : collector.texts) out.add(text.substring(text.indexOf("text ")));
        for (String text : mc.font.drawn.subList(fontBefore, mc.font.drawn.size())) out.add("text " + text);
        int card = 0, holo = 0;
        for (VertexRecorder r : collector.geometry) {
            for (VertexRecorder.Vertex v : r.vertices) {
                if (v.light == 0xF000F0) holo++;
                else card++;
            }
        }
        out.add("quads " + card / 4 + " card, " + holo / 4 + " hologram");
        out.add("arms " + arms);
        out.add("holo draws " + (holoDraws() - holoBefore));
        return out;
    }

    /** Renders the open screen as the game does each frame; returns what was drawn ("fill ..." and "text ..."). */
    public static List<String> renderScreen() {
        GuiGraphics graphics = new GuiGraphics();
        if (mc.screen != null) {
            mc.screen.extractRenderState(GuiGraphicsExtractor.of(graphics), (int) mc.mouseHandler.xpos(), (int) mc.mouseHandler.ypos(), 1f);
        }
        return new ArrayList<>(graphics.drawn);
    }

    /** The player clicks the first on/off switch of the open screen; returns its label before and after. */
    public static List<String> clickSwitch() {
        for (GuiEventListener child : new ArrayList<>(mc.screen.children())) {
            if (!(child instanceof Button)) continue;
            AbstractWidget button = (AbstractWidget) child;
            String before = button.getMessage().getString();
            if (!before.contains(": ")) continue;
            mc.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
            return List.of(before, button.getMessage().getString());
        }
        return List.of();
    }

    /** Mod Menu's config button: the mod's factory builds the screen, which the game opens. */
    public static String openConfigScreen() {
        for (Object entrypoint : FabricLaunch.CREATED) {
            if (entrypoint instanceof ModMenuApi) {
                Screen parent = mc.screen;
                mc.setScreen((Screen) ((ModMenuApi) entrypoint).getModConfigScreenFactory()
                        .create(parent instanceof net.minecraft.class_437 ? (net.minecraft.class_437) parent : null));
            }
        }
        return screen();
    }

    /** A file of this game's config directory, or "" when missing. */
    public static String configFile(String file) throws java.io.IOException {
        return FabricGame.read(configDir.resolve(file));
    }

    /** Someone edits a file of this game's config directory: key=value set. */
    public static void editConfig(String file, String key, String value) throws java.io.IOException {
        FabricGame.edit(configDir.resolve(file), key, value);
    }

    /** The voice chat host: the player mutes (or unmutes) the microphone. */
    public static void mute(boolean muted) {
        voice.mute(muted);
    }
}
