/*
 * Runs the server half of the status system on top of a StatusServer core that starts lazily. The
 * core's relay validates client messages; a player's first accepted message triggers a full sync,
 * and holographic interaction requests are queued. Each server tick feeds player poses and open
 * menus to the detector and advances the relay. It then sends changed statuses, projections and
 * queued events to players with the mod before VanillaBridge runs. left and stop queue or clear
 * state that the next tick consumes.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.MenuActivities;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Bridges {@link StatusServer} to the NeoForge server: client messages, server-side detection,
 * periodic config reload, sync on join and broadcast on departure. Sending a packet stays with
 * the loader through the {@link PacketSender} port; the core decides what goes to whom.
 */
public final class ServerSide {
    /**
     * Every 40th tick, two seconds at 20 ticks per second, the config is checked for changes and
     * state of offline players is purged.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /** Sending port: the loader wraps the bytes in its payload and sends them. */
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /** Players who left with a visible status; broadcast as NONE on the next tick. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players who left with a projection; cleared on the next tick. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated holographic events pending emission in the next tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    // Entity's Level field, found by reflection on first use.
    private static volatile Field entityLevelField;
    /**
     * Set after the first lookup even when no field matched, so Entity's fields are scanned only
     * once. If no field matched, entityLevel then keeps returning null.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    /**
     * Null until useSender runs; every send path checks it, so nothing is sent before then.
     */
    private static PacketSender sender;
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** Core singleton, lazily started with the configuration from {@link #init}. */
    public static synchronized StatusServer core() {
        // started is set before start runs, so start is never attempted twice. Without a config
        // directory, the core is returned without start ever being called.
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses-server.properties"));
        }
        return CORE;
    }

    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** Message from a client; the first accepted one marks the mod as present and triggers a full sync. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        // A null player or null data is ignored.
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();

        // Kind 5: holographic interaction request.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event event = relay.validateInteract(id, data, now);
            if (event != null) PENDING_EVENTS.add(event);
            return;
        }

        // hasMod is read before the relay handles the message, so firstTime reflects the state
        // before this message. If the relay rejects the message, no sync is sent.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) return;
        if (firstTime && sender != null) {
            // Full sync of active statuses and projections, split into several packets.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            // Statuses are sent first, then projections, each split by StatusMessages.
            for (byte[] packet : StatusMessages.statusesSplit(active)) sender.send(player, packet);
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) sender.send(player, packet);
        }
    }

    /** Server tick: detection + relay + broadcast of changes + periodic reload/purge. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            if (p.isPassenger()) {
                // Passenger: only the head rotation counts.
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }

            // Open container menu.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            // After pose and menu input are fed, the detector updates the player's status using
            // the current settings.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // The relay ticks only after every player was fed, so this tick's detections are included
        // in takeChangedEntries.
        relay.tick(now);

        // Changed statuses plus departures.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Departures are appended as NONE after the real changes and are removed as they are read.
        // An id added concurrently is picked up either now or on the next tick.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // The packet list is built once and sent to every player with the mod; nothing is built
        // when no one is online.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (!relay.hasMod(p.getUUID())) continue;
                for (byte[] packet : packets) sender.send(p, packet);
            }
        }

        // Holographic projections: broadcast changes and departures to players with the mod.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID left = it.next();
            // EMPTY is sent only when the relay reports no current projection for that id, so a
            // projection set again since the departure is not overwritten.
            if (relay.currentProjection(left).isNone()) projUpdates.add(new StatusMessages.ProjectionEntry(left, HoloState.Projection.EMPTY));
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (!relay.hasMod(p.getUUID())) continue;
                for (byte[] packet : projPackets) sender.send(p, packet);
            }
        }

        // Validated holographic events: sent to actor, target and players with the mod near the target.
        HoloState.Event ev;
        // The queue is drained every tick even without a sender, so events are never kept for a
        // later tick.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) continue;
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // An event is dropped when either player is offline or spectating, or when the target
            // is invisible.
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator() || target.isInvisible()) continue;
            Level targetLevel = entityLevel(target);
            // Both players must share the same level object; a null level, from a missing field,
            // drops the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.getX() - target.getX(), ady = actor.getY() - target.getY(), adz = actor.getZ() - target.getZ();
            // 36.0 is 6 blocks squared. An actor offset 5 blocks on each of two axes gives 50 > 36
            // and is rejected.
            if (adx * adx + ady * ady + adz * adz > 36.0) continue;
            // Knocking needs the target to still be AFK or show the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) continue;
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) continue;
                // Actor and target get the event whenever they have the mod. Other viewers must be
                // in the target's level and within 24 blocks, that is 576 squared.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) continue;
                    double vdx = viewer.getX() - target.getX(), vdy = viewer.getY() - target.getY(), vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 24.0 * 24.0) continue;
                }
                sender.send(viewer, packet);
            }
        }

        // Runs after all broadcasts and uses the same timestamp.
        VanillaBridge.tick(server, core, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Purges relay and detector entries for ids that are no longer in the player list.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /** Player left: purge its state and queue departure broadcasts for what was shown. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // A departure is queued only when something visible was shown. This is checked before
        // relay.remove erases the player's entry.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** Server stopping: drops all per-player state. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is always false empties the detector and the relay.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * Reads the player's level through the first field declared on Entity whose type is exactly
     * Level. Returns null when no such field exists or the read is refused.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) return null;
        if (!entityLevelResolved) {
            for (Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        Field f = entityLevelField;
        if (f == null) return null;
        try {
            return (Level) f.get(player);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
