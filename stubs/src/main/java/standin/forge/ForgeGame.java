/*
 * Launcher-side helper (no such class in Forge): Forge's part of ONE game of a session (the server,
 * or one player's client), loaded in that game's own class loader. It starts the mod as FML would,
 * then carries the channel payloads between the stand-in connection and the shared Wire, fires the
 * tick, render and lifecycle events as Forge would, and reads back what the mod did. The launcher
 * (ForgeSession) calls its static methods through reflection with JDK types only.
 */
package standin.forge;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.brigadier.CommandDispatcher;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;

import org.apache.commons.lang3.tuple.Pair;

import standin.session.Wire;

public final class ForgeGame {
    private static ForgeLaunch launch;
    private static Stage stage;
    private static String me;
    private static String band;
    private static boolean client;
    /** Work handed to the main thread by a channel listener (enqueueWork); run after each delivery. */
    private static final Queue<Runnable> MAIN_THREAD = new ConcurrentLinkedQueue<>();
    /** Packets the client's connection sent (the stand-in connection's sink). */
    private static final Queue<Object> SENT = new ConcurrentLinkedQueue<>();
    private static MinecraftServer server;

    private ForgeGame() {
    }

    // ---- start ----

    /** Starts the mod in this game as FML would; the start lines. me: "server", "A" or "B". */
    public static List<String> boot(String minecraft, String gameDir, String who) {
        me = who;
        client = !who.equals("server");
        launch = new ForgeLaunch(minecraft, Path.of(gameDir), client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        launch.start();
        String first = launch.lines().get(0);
        band = first.substring(first.indexOf("band ") + 5, first.indexOf(','));
        stage = standin.session.Versions.compare(minecraft, "1.17") < 0 ? new McpStage() : new OfficialStage(minecraft);
        return launch.lines();
    }

    /** The server starts with the players online and the mod's commands registered into its dispatcher. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startServer(List<String> players) {
        server = (MinecraftServer) stage.startServer(players);
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(server);
        RegisterCommandsEvent event = new RegisterCommandsEvent((CommandDispatcher) stage.dispatcher());
        MinecraftForge.EVENT_BUS.post(event);
        RegisterCommandsEvent.BUS.post(event);
    }

    public static void startClient(List<String> others) {
        stage.startClient(me, others, SENT::add);
    }

    // ---- one tick ----

    /** Takes what the wire holds for this game, hands it to the channels, then ticks as the game would. */
    public static void tick() {
        for (Object[] packet : Wire.take(me)) {
            receive((String) packet[0], (String) packet[1], (byte[]) packet[2]);
        }
        Runnable work;
        while ((work = MAIN_THREAD.poll()) != null) work.run();
        if (client) {
            stage.runClientTasks();
            stage.clientWorldTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        } else {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            stage.serverTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
        }
        flush();
    }

    /** A payload arrived from the wire: the channel of that name gets it, with its sender on a server. */
    private static void receive(String from, String channel, byte[] bytes) {
        Object sender = client ? null : stage.serverPlayer(from);
        Executor mainThread = MAIN_THREAD::add;
        ByteBuf data = Unpooled.wrappedBuffer(bytes);
        for (var entry : net.minecraftforge.fml.network.NetworkRegistry.channels().entrySet()) {
            if (!entry.getKey().toString().equals(channel)) continue;
            entry.getValue().post(new net.minecraftforge.fml.network.event.EventNetworkChannel.ChannelMessage(
                    new net.minecraft.network.PacketBuffer(data),
                    new net.minecraftforge.fml.network.NetworkEvent.Context(
                            (net.minecraft.entity.player.ServerPlayerEntity) sender, mainThread)));
        }
        for (var entry : net.minecraftforge.fmllegacy.network.NetworkRegistry.channels().entrySet()) {
            if (!entry.getKey().toString().equals(channel)) continue;
            entry.getValue().post(new net.minecraftforge.fmllegacy.network.NetworkEvent(
                    new net.minecraft.network.FriendlyByteBuf(data),
                    new net.minecraftforge.fmllegacy.network.NetworkEvent.Context(
                            (net.minecraft.server.level.ServerPlayer) sender, mainThread)));
        }
        for (var entry : net.minecraftforge.network.NetworkRegistry.channels().entrySet()) {
            if (!entry.getKey().toString().equals(channel)) continue;
            entry.getValue().post(new net.minecraftforge.network.NetworkEvent(
                    new net.minecraft.network.FriendlyByteBuf(data),
                    new net.minecraftforge.network.NetworkEvent.Context(
                            (net.minecraft.server.level.ServerPlayer) sender, mainThread)));
        }
        for (var entry : net.minecraftforge.network.EventNetworkChannel.channels().entrySet()) {
            if (!entry.getKey().equals(channel)) continue;
            entry.getValue().post(new CustomPayloadEvent(new net.minecraft.network.FriendlyByteBuf(data),
                    new CustomPayloadEvent.Context((net.minecraft.server.level.ServerPlayer) sender, client, mainThread)));
        }
    }

    /** Puts on the wire what this game sent: its connection's custom payloads and the distributors' outboxes. */
    private static void flush() {
        Object packet;
        while ((packet = SENT.poll()) != null) {
            if (packet instanceof net.minecraftforge.fml.network.NetworkDirection.Payload p) {
                Wire.send(me, "server", p.channel.toString(), bytes(p.data));
            } else if (packet instanceof net.minecraftforge.fmllegacy.network.NetworkDirection.Payload p) {
                Wire.send(me, "server", p.channel.toString(), bytes(p.data));
            } else if (packet instanceof net.minecraftforge.network.NetworkDirection.Payload p) {
                Wire.send(me, "server", p.channel.toString(), bytes(p.data));
            }
        }
        Pair<?, Object> sent;
        while ((sent = net.minecraftforge.fml.network.PacketDistributor.OUTBOX.poll()) != null) {
            var target = (net.minecraftforge.fml.network.PacketDistributor.PacketTarget) sent.getLeft();
            var p = (net.minecraftforge.fml.network.NetworkDirection.Payload) sent.getRight();
            Wire.send(me, stage.nameOf(target.target), p.channel.toString(), bytes(p.data));
        }
        while ((sent = net.minecraftforge.fmllegacy.network.PacketDistributor.OUTBOX.poll()) != null) {
            var target = (net.minecraftforge.fmllegacy.network.PacketDistributor.PacketTarget) sent.getLeft();
            var p = (net.minecraftforge.fmllegacy.network.NetworkDirection.Payload) sent.getRight();
            Wire.send(me, stage.nameOf(target.target), p.channel.toString(), bytes(p.data));
        }
        while ((sent = net.minecraftforge.network.PacketDistributor.OUTBOX.poll()) != null) {
            var target = (net.minecraftforge.network.PacketDistributor.PacketTarget) sent.getLeft();
            String to = target.distributor == net.minecraftforge.network.PacketDistributor.SERVER
                    ? "server" : stage.nameOf(target.target);
            if (sent.getRight() instanceof net.minecraftforge.network.EventNetworkChannel.Sent s) {
                Wire.send(me, to, String.valueOf(s.channel().getName()), bytes(s.payload()));
            } else if (sent.getRight() instanceof net.minecraftforge.network.NetworkDirection.Payload p) {
                Wire.send(me, to, p.channel.toString(), bytes(p.data));
            }
        }
    }

    private static byte[] bytes(Object buffer) {
        ByteBuf buf = buffer instanceof net.minecraft.network.FriendlyByteBuf f ? f.unwrap()
                : ((net.minecraft.network.PacketBuffer) buffer).unwrap();
        byte[] out = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), out);
        return out;
    }

    /** The client is without a level for one tick (between worlds), then back in the same one. */
    public static void worldGap() {
        stage.levelPresent(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        stage.levelPresent(true);
    }

    // ---- the player's doings ----

    public static void openInventory() {
        stage.openInventory();
    }

    public static void openChest() {
        stage.openChest();
    }

    public static void typeChat(String text) {
        stage.typeChat(text);
    }

    public static void closeScreen() {
        stage.closeScreen();
    }

    public static String screenName() {
        return stage.screenName();
    }

    public static boolean pressKey(String name) {
        return stage.pressKey(name);
    }

    public static String clickButton(String label) {
        return stage.clickButton(label);
    }

    public static void escape() {
        stage.escape();
    }

    // ---- what the mod did ----

    /** The status this client holds for a player. */
    public static String statusOf(String name) {
        StatusClient core = (StatusClient) call("client.ClientSide", "core");
        PlayerStatus status = core.statusOf(uuid(name), standin.session.Clock.millis());
        return status.toString();
    }

    public static boolean hasFlag(String name, String flag) {
        StatusClient core = (StatusClient) call("client.ClientSide", "core");
        return core.statusOf(uuid(name), standin.session.Clock.millis()).has(StatusFlag.valueOf(flag));
    }

    /** The status the server's relay holds for a player. */
    public static String serverStatusOf(String name) {
        StatusServer core = (StatusServer) call("server.ServerSide", "core");
        return core.relay().current(uuid(name), standin.session.Clock.millis()).toString();
    }

    /** A server setting as the server's core holds it, and the problems its file had. */
    public static String serverSetting(String key) {
        StatusServer core = (StatusServer) call("server.ServerSide", "core");
        for (var k : core.settings().keys()) {
            if (k.id().equals(key)) return String.valueOf(core.settings().get(k));
        }
        return "?";
    }

    public static List<String> serverSettingProblems() {
        StatusServer core = (StatusServer) call("server.ServerSide", "core");
        return new ArrayList<>(core.settings().problems());
    }

    public static String clientSettingsFile() {
        StatusClient core = (StatusClient) call("client.ClientSide", "core");
        return String.valueOf(core.settings().path());
    }

    public static List<String> command(String player, String line) {
        return stage.command(player, line);
    }

    public static List<String> vanillaSeenBy(String name, String about) {
        return stage.vanillaSeenBy(name, about);
    }

    public static String tabName(String name) {
        return stage.tabName(name);
    }

    public static List<String> renderNameTag(String name) {
        return stage.renderNameTag(name);
    }

    public static String renderArmPose(String name) {
        return stage.renderArmPose(name);
    }

    public static List<String> renderScreen() {
        return stage.renderScreen();
    }

    public static String overlayMessage() {
        return stage.overlayMessage();
    }

    /** The slot this client aims at on another player's hologram, as the mod found it last tick. */
    public static String aimed() {
        Object target = call("client.ClientSide", "aimedTarget");
        Object slot = call("client.ClientSide", "aimedSlot");
        return (target == null ? "nobody" : nameOfId((UUID) target)) + " slot " + slot;
    }

    /** Turns the local player so its eyes look at a hologram slot of another player (by the hologram's geometry). */
    public static String aimAtSlot(String name, String layout, int slot) {
        double[] place = stage.placeOf(name);
        var basis = com.peltatix.playerstatuses.HoloGeometry.basisFor(place[0], place[1], place[2], (float) place[3], false);
        var rect = com.peltatix.playerstatuses.HoloGeometry.slotBounds(
                com.peltatix.playerstatuses.HoloState.LayoutKind.valueOf(layout), slot);
        if (rect == null) return "no slot " + slot + " in " + layout;
        double px = (rect.x0 + rect.x1) / 2.0 * com.peltatix.playerstatuses.HoloGeometry.PIXEL_SCALE;
        double py = -(rect.y0 + rect.y1) / 2.0 * com.peltatix.playerstatuses.HoloGeometry.PIXEL_SCALE;
        double x = basis.cx + basis.rx * px + basis.ux * py;
        double y = basis.cy + basis.ry * px + basis.uy * py;
        double z = basis.cz + basis.rz * px + basis.uz * py;
        stage.lookAt(x, y, z);
        return String.format("%.2f, %.2f, %.2f", x, y, z);
    }

    /** The voice chat host of this game loads the mod's plugin; then it mutes or unmutes the microphone. */
    private static standin.voicechat.VoiceChatHost voice;

    public static void voice(boolean muted) {
        if (voice == null) {
            voice = new standin.voicechat.VoiceChatHost();
            voice.load(new com.peltatix.playerstatuses.PlayerStatusesVoiceChatPlugin());
            voice.connect(true);
        }
        voice.mute(muted);
    }

    /** The config screen the mod's extension point makes, as the mods list would open it. */
    public static String configScreen() {
        Object screen = launch.configScreen();
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    // ---- helpers ----

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String nameOfId(UUID id) {
        for (String name : List.of("A", "B", "C")) {
            if (uuid(name).equals(id)) return name;
        }
        return id.toString();
    }

    static String band() {
        return band;
    }

    /** Calls a static method of the band's class (e.g. "client.ClientSide", "core"). */
    static Object call(String bandClass, String method) {
        try {
            Class<?> type = Class.forName("com.peltatix.playerstatuses.b." + band + "." + bandClass, true,
                    ForgeGame.class.getClassLoader());
            Method m = type.getMethod(method);
            return m.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(bandClass + "." + method + ": " + e);
        }
    }

    static List<Object> keys() {
        return launch.keys();
    }
}
