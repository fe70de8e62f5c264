/*
 * One game of a session on the stand-in game (no such class in the real game or loader): the server,
 * or one player's client, each in a class loader of its own (standin.session.GameLoader). It starts
 * the mod through NeoForgeLaunch as the loader would, then plays the game's part only: players join,
 * move, open screens and type; ticks fire the loader's tick events; payload bytes go through the
 * registered payload handlers and over standin.session.Wire; a frame fires the loader's render
 * events for each other player with the entity as this client's level holds it, and what is drawn is
 * recorded. NeoForgeSession calls it by reflection with JDK types only.
 */
package standin.neoforge;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexRecorder;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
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
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceLocation;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.ConfigScreenHandler;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.NetworkEvent;
import net.neoforged.neoforge.network.NetworkRegistry;
import net.neoforged.neoforge.network.event.EventNetworkChannel;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.handling.IPlayPayloadHandler;
import net.neoforged.neoforge.network.handling.PlayPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import standin.session.Wire;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class NeoForgeGame {
    static final String CHANNEL = "playerstatuses:status";

    private final String role;
    private final String minecraft;
    private final NeoForgeLaunch launch;
    private final boolean client;
    private final Level world;
    // server
    private MinecraftServer server;
    // client
    private Minecraft mc;
    private ClientPacketListener connection;
    private Screen lastDrawnScreen;

    /** role: "server" or the player's name; gameDir: this game's own directory. */
    public NeoForgeGame(String role, String minecraft, Path gameDir) {
        this.role = role;
        this.minecraft = minecraft;
        this.client = !role.equals("server");
        this.launch = new NeoForgeLaunch(minecraft, gameDir, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        if (client) {
            mc = new Minecraft();
            mc.setHitResult(new HitResult(HitResult.Type.MISS, Vec3.ZERO));
            world = new ClientLevel();
            connection = new ClientPacketListener();
            connection.addChannel(ResourceLocation.parse(CHANNEL));
            connection.setSink(sent -> {
                Object payload = sent instanceof ServerboundCustomPayloadPacket packet ? packet.payload() : sent;
                if (payload instanceof CustomPacketPayload custom) {
                    Wire.send(role, "server", CHANNEL, encode(custom));
                }
            });
        } else {
            server = new MinecraftServer();
            launch.useCommands(server.getCommands().getDispatcher());
            world = new Level();
        }
        launch.start();
        if (!client) ServerLifecycleHooks.setCurrentServer(server);
    }

    private boolean before(String version) {
        return standin.session.Versions.compare(minecraft, version) < 0;
    }

    // ---------------------------------------------------------------- joining

    /** A player joins this game: on the server a connection, on a client an entity and a tab entry. */
    public void join(String name, String uuid, boolean modded) {
        GameProfile profile = new GameProfile(UUID.fromString(uuid), name);
        if (!client) {
            ServerPlayer player = new ServerPlayer(server, world, profile);
            world.addFreshEntity(player);
            server.getPlayerList().add(player);
            if (modded) {
                // The client announced the channel while connecting; the server's payloads travel the wire.
                player.connection.channels().add(ResourceLocation.parse(CHANNEL));
                player.connection.setWire(packet -> {
                    if (packet instanceof ClientboundCustomPayloadPacket custom) {
                        Wire.send("server", name, CHANNEL, encode(custom.payload()));
                    }
                });
            }
            return;
        }
        if (name.equals(role)) {
            LocalPlayer self = new LocalPlayer((ClientLevel) world, profile);
            world.addFreshEntity(self);
            mc.setLevel((ClientLevel) world);
            mc.setPlayer(self);
            mc.setConnection(connection);
        } else {
            world.addFreshEntity(new AbstractClientPlayer((ClientLevel) world, profile));
        }
        connection.addPlayer(profile);
    }

    private Player player(String name) {
        for (Player p : world.players()) {
            if (p.getGameProfile().getName().equals(name)) return p;
        }
        throw new IllegalArgumentException("no player " + name + " in " + role + "'s game");
    }

    /** The game keeps the entity where the player is: position, look and body turn. */
    public void place(String name, double x, double y, double z, float yaw, float pitch) {
        Player p = player(name);
        p.setPos(x, y, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.setYBodyRot(yaw);
        p.yBodyRotO = yaw;
        p.setOldPosAndRot();
    }

    // ---------------------------------------------------------------- payloads

    private PayloadRegistrar.Registration registration() {
        for (PayloadRegistrar.Registration r : launch.registrations()) {
            if (String.valueOf(r.id()).equals(CHANNEL)) return r;
        }
        return null;
    }

    private byte[] encode(CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        PayloadRegistrar.Registration r = registration();
        if (r != null && r.codec() != null) {
            ((net.minecraft.network.codec.StreamCodec) r.codec()).encode(buf, payload);
        } else {
            payload.write(buf);
        }
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** Hands every payload waiting on the wire to the handlers the mod registered. */
    private void receive() {
        for (Object[] packet : Wire.take(role)) {
            String from = (String) packet[0];
            byte[] bytes = (byte[]) packet[2];
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            ServerPlayer sender = client ? null : (ServerPlayer) player(from);
            if (before("1.20.4")) {
                for (EventNetworkChannel channel : NetworkRegistry.channels()) {
                    if (!String.valueOf(channel.getName()).equals(packet[1])) continue;
                    if (client) {
                        channel.dispatch(new NetworkEvent.ClientCustomPayloadEvent(buf, new NetworkEvent.Context(null, mc::execute)));
                    } else {
                        channel.dispatch(new NetworkEvent.ServerCustomPayloadEvent(buf, new NetworkEvent.Context(sender, server::execute)));
                    }
                }
                continue;
            }
            PayloadRegistrar.Registration r = registration();
            if (r == null) continue;
            if (r.codec() != null) {
                Object payload = ((net.minecraft.network.codec.StreamCodec) r.codec()).decode(buf);
                Player me = client ? mc.player : sender;
                PacketFlow flow = client ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND;
                ((IPayloadHandler) r.handler()).handle(payload, new IPayloadContext() {
                    @Override
                    public PacketFlow flow() {
                        return flow;
                    }

                    @Override
                    public Player player() {
                        return me;
                    }
                });
            } else {
                Object payload = r.reader().apply(buf);
                IPlayPayloadHandler handler = client ? r.clientHandler() : r.serverHandler();
                if (handler == null) continue;
                handler.handle(payload, new PlayPayloadContext(Optional.ofNullable(client ? mc.player : sender),
                        client ? mc::execute : server::execute));
            }
        }
    }

    // ---------------------------------------------------------------- ticks

    /** One game tick: payloads received, queued work run, entities ticked, the loader's tick event fired. */
    public void tick() {
        receive();
        if (client) {
            mc.runTasks();
            for (Entity e : new ArrayList<>(world.getAllEntities())) e.tick();
            if (before("1.20.5")) {
                NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            } else {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        } else {
            server.tick();
            for (Entity e : new ArrayList<>(world.getAllEntities())) e.tick();
            if (before("1.20.5")) {
                NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            } else {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            }
        }
    }

    /** The client is without a level for one tick (between worlds), then back in the same one. */
    public void worldGap() {
        mc.setLevel(null);
        if (before("1.20.5")) {
            NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        } else {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        mc.setLevel((ClientLevel) world);
    }

    // ---------------------------------------------------------------- the player's input (client)

    public void openInventory() {
        mc.setScreen(new InventoryScreen(mc.player.inventoryMenu));
    }

    /** Opens a chest of three rows; a few slots hold items. The server opens the same menu. */
    public void openChest() {
        mc.setScreen(new ContainerScreen(chest(), Component.literal("Chest")));
    }

    static ChestMenu chest() {
        ChestMenu menu = new ChestMenu(3);
        menu.slots.get(0).set(new ItemStack(new Item("item.minecraft.diamond", 64, 0), 64));
        menu.slots.get(1).set(new ItemStack(new Item("item.minecraft.bread", 64, 0), 5));
        ItemStack sword = new ItemStack(new Item("item.minecraft.iron_sword", 1, 250), 1);
        sword.setEnchanted(true);
        menu.slots.get(4).set(sword);
        return menu;
    }

    /** Opens chat and types the text into its input box. */
    public void chat(String text) {
        ChatScreen screen = new ChatScreen("");
        mc.setScreen(screen);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof net.minecraft.client.gui.components.EditBox box) box.setValue(text);
        }
    }

    /** Escape: the open screen closes as the game closes it. */
    public void closeScreen() {
        if (mc.screen != null) mc.screen.onClose();
    }

    public String screen() {
        return mc.screen == null ? "none" : mc.screen.getClass().getName();
    }

    /** Presses (and releases) one of the mod's key mappings, by name. */
    public void pressKey(String name) {
        for (KeyMapping key : launch.keyMappings()) {
            if (key.getName().equals(name)) {
                key.setDown(true);
                key.setDown(false);
                return;
            }
        }
        throw new IllegalArgumentException("no key mapping " + name);
    }

    /** Turns the local player to look at a point. */
    public void lookAt(double x, double y, double z) {
        Player self = mc.player;
        double dx = x - self.getX(), dy = y - self.getEyeY(), dz = z - self.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        self.setYRot(yaw);
        self.setXRot(pitch);
        camera();
    }

    /** The game's camera follows the local player's eyes and look. */
    private void camera() {
        Player self = mc.player;
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(self.getX(), self.getEyeY(), self.getZ()));
        mc.gameRenderer.getMainCamera().setRotation(self.getYRot(), self.getXRot());
        mc.getEntityRenderDispatcher().setCameraOrientation(mc.gameRenderer.getMainCamera().rotation());
    }

    /** Clicks, in the open screen, the first widget whose label starts with the text; returns its label after. */
    public String click(String labelStart) {
        for (GuiEventListener child : new ArrayList<>(mc.screen.children())) {
            if (child instanceof AbstractWidget w && w.getMessage().getString().startsWith(labelStart)) {
                mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                return w.getMessage().getString();
            }
        }
        throw new IllegalArgumentException("no widget " + labelStart + " on " + screen());
    }

    /** The labels of the open screen's widgets. */
    public List<String> widgets() {
        List<String> out = new ArrayList<>();
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractWidget w) out.add(w.getMessage().getString());
        }
        return out;
    }

    /** Opens the mod's screen through the loader's config-screen extension point (the mods list's button). */
    public String openConfigScreen() {
        ModContainer container = launch.container();
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class)
                .map(f -> f.createScreen(container, mc.screen))
                .orElseGet(() -> container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class)
                        .map(f -> f.screenFunction().apply(mc, mc.screen)).orElse(null));
        mc.setScreen(screen);
        return screen();
    }

    /** The voice chat mod, installed in this game, hosts the mod's voice chat plugin; returns the host. */
    public Object voiceHost() throws ReflectiveOperationException {
        standin.voicechat.VoiceChatHost host = new standin.voicechat.VoiceChatHost();
        // On NeoForge the host finds plugins by their @ForgeVoicechatPlugin annotation in the mod's jar.
        Class<?> plugin = Class.forName("com.peltatix.playerstatuses.PlayerStatusesVoiceChatPlugin");
        if (!plugin.isAnnotationPresent(de.maxhenkel.voicechat.api.ForgeVoicechatPlugin.class)) {
            throw new IllegalStateException(plugin.getName() + " is not a @ForgeVoicechatPlugin");
        }
        host.load((de.maxhenkel.voicechat.api.VoicechatPlugin) plugin.getConstructor().newInstance());
        return host;
    }

    // ---------------------------------------------------------------- what a client shows

    private Class<?> bandClass(String simple) throws ClassNotFoundException {
        String entry = launch.lines().get(0);
        String band = entry.substring(entry.indexOf("band ") + 5, entry.indexOf(','));
        String pkg = "com.peltatix.playerstatuses.b." + band + ".client.";
        return Class.forName(pkg + simple);
    }

    /** The status the mod's client core holds for a player, as the core states it. */
    public String statusOf(String name) throws ReflectiveOperationException {
        Object core = bandClass("ClientSide").getMethod("core").invoke(null);
        UUID id = player(name).getUUID();
        Method statusOf = core.getClass().getMethod("statusOf", UUID.class, long.class);
        return String.valueOf(statusOf.invoke(core, id, System.currentTimeMillis()));
    }

    /** A player's name in the tab list as this client shows it. */
    public String tabName(String name) {
        PlayerInfo info = connection.getPlayerInfo(player(name).getUUID());
        Component shown = info.getTabListDisplayName();
        return shown == null ? name : shown.getString();
    }

    public String overlayMessage() {
        return mc.gui.overlayMessage == null ? "none" : mc.gui.overlayMessage.getString();
    }

    /** Draws the open screen as the game does each frame; returns what was drawn. */
    public List<String> drawScreen() {
        GuiGraphics graphics = new GuiGraphics();
        int mx = (int) mc.mouseHandler.xpos(), my = (int) mc.mouseHandler.ypos();
        if (before("26")) {
            mc.screen.render(graphics, mx, my, 0.0F);
        } else {
            mc.screen.extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor.of(graphics), mx, my, 0.0F);
        }
        lastDrawnScreen = mc.screen;
        return new ArrayList<>(graphics.drawn);
    }

    /**
     * Draws one frame's worth of another player, as the level renderer does: the loader's render
     * events around the player (and its name tag), with the entity this client's level holds. Returns
     * "text ..." and "quads ..." lines of what was drawn and an "arms ..." line of the pose set.
     */
    public List<String> drawPlayer(String name) {
        Player target = player(name);
        camera();
        List<String> out = new ArrayList<>();
        PoseStack pose = new PoseStack();
        float partialTick = 1.0F;
        int light = 0x00F000F0;
        int fontBefore = mc.font.drawn.size();
        int holoBefore = holoDraws();
        if (before("1.21.2")) {
            PlayerRenderer renderer = new PlayerRenderer(false);
            MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
            NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(target, renderer, null, pose, null, partialTick));
            out.add("arms right " + renderer.getModel().rightArmPose + ", left " + renderer.getModel().leftArmPose);
            NeoForge.EVENT_BUS.post(new RenderNameTagEvent(target, null, pose, buffers, light, partialTick));
            quads(out, buffers.buffers);
        } else if (before("1.21.9")) {
            PlayerRenderState state = new PlayerRenderState();
            extract(target, state);
            state.id = target.getId();
            MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(state, pose, buffers, light));
            out.add("arms right " + state.rightArmPose + ", left " + state.leftArmPose);
            NeoForge.EVENT_BUS.post(new RenderNameTagEvent(target, state, pose, buffers, light, partialTick));
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post(state, pose, buffers, light));
            quads(out, buffers.buffers);
        } else {
            AvatarRenderState state = new AvatarRenderState();
            extract(target, state);
            state.id = target.getId();
            SubmitNodeCollector.Recording collector = new SubmitNodeCollector.Recording();
            NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(target, null, state, pose, collector, partialTick));
            out.add("arms right " + state.rightArmPose + ", left " + state.leftArmPose);
            NeoForge.EVENT_BUS.post(new RenderNameTagEvent.CanRender(target, state, pose, null, light, partialTick));
            NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(target, null, state, pose, collector, partialTick));
            for (String text : collector.texts) out.add(text);
            quads(out, collector.geometry);
        }
        for (String text : mc.font.drawn.subList(fontBefore, mc.font.drawn.size())) out.add(text);
        out.add("holo draws " + (holoDraws() - holoBefore) + " (the band's ClientSide count)");
        return out;
    }

    private int holoDraws() {
        try {
            return (Integer) bandClass("ClientSide").getMethod("holoDraws").invoke(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    private static void quads(List<String> out, List<VertexRecorder> buffers) {
        for (VertexRecorder r : buffers) {
            if (r.vertices.isEmpty()) continue;
            out.add("quads " + r.vertices.size() / 4 + " (" + r.renderType + ")");
        }
    }

    /** What the game's renderer extracts from the entity for one frame. */
    private void extract(Player p, HumanoidRenderState state) {
        state.x = p.getX();
        state.y = p.getY();
        state.z = p.getZ();
        state.ageInTicks = p.tickCount + 1.0F;
        state.boundingBoxWidth = p.getBbWidth();
        state.boundingBoxHeight = p.getBbHeight();
        state.bodyRot = p.yBodyRot;
        state.pose = p.getPose();
        state.isUsingItem = p.isUsingItem();
        state.isFallFlying = p.isFallFlying();
        state.isAutoSpinAttack = p.isAutoSpinAttack();
        state.isVisuallySwimming = p.isVisuallySwimming();
        state.mainArm = p.getMainArm();
        state.nameTag = p.getName();
        state.nameTagAttachment = new Vec3(0.0, p.getBbHeight() + 0.5, 0.0);
    }

    // ---------------------------------------------------------------- the server's part

    /** The server opens a menu for a player (a chest), or, with false, closes it. */
    public void serverMenu(String name, boolean chest) {
        player(name).setContainerMenu(chest ? chest() : null);
    }

    /** A command typed by a player (or, with null, on the console): the lines sent back. */
    public List<String> command(String name, String line) {
        Entity entity = name == null ? null : player(name);
        CommandSourceStack source = new CommandSourceStack(server, entity, name == null ? 4 : 0);
        server.getCommands().performPrefixedCommand(source, line);
        List<String> out = new ArrayList<>();
        for (CommandSourceStack.Message m : source.messages()) {
            out.add((m.failure() ? "[failed] " : "") + m.text().getString());
        }
        return out;
    }

    /**
     * What a player without the mod gets from the server about another: the text displays in the
     * world over that player that were not removed from the viewer's view, and the last tab name sent.
     */
    public List<String> vanillaView(String viewer, String target) {
        ServerPlayer v = (ServerPlayer) player(viewer);
        Player t = player(target);
        List<Integer> removed = new ArrayList<>();
        String tab = "none";
        for (Object packet : v.connection.sent()) {
            if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
                for (int id : remove.getEntityIds()) removed.add(id);
            }
            if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
                for (ClientboundPlayerInfoUpdatePacket.Entry entry : update.entries()) {
                    if (entry.profileId().equals(t.getUUID())) {
                        tab = entry.displayName() == null ? "none" : entry.displayName().getString();
                    }
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (Entity e : world.getAllEntities()) {
            if (e instanceof Display.TextDisplay display && !removed.contains(e.getId())
                    && Math.abs(e.getX() - t.getX()) < 1 && Math.abs(e.getZ() - t.getZ()) < 1 && e.getY() > t.getY()) {
                out.add(String.format("text display over %s: \"%s\" at height %.2f", target,
                        display.getText() == null ? "" : display.getText().getString(), e.getY() - t.getY()));
            }
        }
        out.add("tab name of " + target + ": " + tab);
        return out;
    }

    /** The status the server's relay holds for a player, as the core states it. */
    public String serverStatusOf(String name) throws ReflectiveOperationException {
        Object core = serverCore();
        Object relay = core.getClass().getMethod("relay").invoke(core);
        Method current = relay.getClass().getMethod("current", UUID.class, long.class);
        return String.valueOf(current.invoke(relay, player(name).getUUID(), System.currentTimeMillis()));
    }

    private Object serverCore() throws ReflectiveOperationException {
        String entry = launch.lines().get(0);
        String band = entry.substring(entry.indexOf("band ") + 5, entry.indexOf(','));
        Class<?> side;
        try {
            side = Class.forName("com.peltatix.playerstatuses.b." + band + ".server.ServerSide");
        } catch (ClassNotFoundException e) {
            side = Class.forName("com.peltatix.playerstatuses.b." + band.replace("neoforge", "forge") + ".server.ServerSide");
        }
        return side.getMethod("core").invoke(null);
    }

    /** A server setting as the server's core holds it now, and the problems its last read found. */
    public String serverSetting(String id) throws ReflectiveOperationException {
        Object core = serverCore();
        Object settings = core.getClass().getMethod("settings").invoke(core);
        for (Object key : (List<?>) settings.getClass().getMethod("keys").invoke(settings)) {
            if (key.getClass().getMethod("id").invoke(key).equals(id)) {
                Method get = settings.getClass().getMethod("get", Class.forName("com.peltatix.playerstatuses.SettingsFile$Key"));
                return id + "=" + get.invoke(settings, key) + ", problems " + settings.getClass().getMethod("problems").invoke(settings);
            }
        }
        return id + " unknown";
    }
}
