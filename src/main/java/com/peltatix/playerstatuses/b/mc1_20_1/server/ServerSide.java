/*
 * Runs the server half of the status feature on shared static state: client packets arrive through
 * onClientMessage, and tick() samples every online player into the detector, advances the relay,
 * and sends status, projection and holo-event packets to players the relay marks as modded. Packet
 * handlers and left() only queue holo events and departures into concurrent collections, which
 * tick() drains, so walking players and sending happen on the tick. init() and useSender() must
 * run before traffic flows, and stop() empties the per-session state.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_20_1.MenuActivities;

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

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * State and event handlers for the server side of the mod: per-tick detection, status and
 * projection broadcasts to modded players, and delivery of queued holo events.
 */
public final class ServerSide {

    /** How many server ticks pass between checks for a changed config on disk. */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /** Players who left with an active status; the next tick broadcasts a cleared entry for them. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Same as {@link #LEFT_PLAYERS} but for projections. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Queued holo events, drained on the server tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    // Cache the level field so a per-event lookup isn't a fresh reflection dance every tick.
    private static volatile java.lang.reflect.Field entityLevelField;
    /**
     * Set once the field scan has run, even when it found nothing, so a missing field is not
     * searched for again.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts calls to tick() to pace the periodic reload and pruning.
     */
    private static int ticks;

    private ServerSide() {}

    /** Directory {@code playerstatuses-server.properties} should live in. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Sets the sender used for outgoing packets. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * Starts the core on the first call only; started flips even when configDir is still null, so
     * init() has to run before the first core() or the properties file is never loaded.
     */
    public static synchronized StatusServer core() {
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** A client message just landed over the channel. */
    public static void onClientMessage(class_3222 player, byte[] data) {
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        // Holo event packets (kind 5) don't touch the status/handshake paths; they go through
        // the interaction validator instead and stop there.
        UUID id = player.method_5667();
        // Peeking the kind first keeps holo packets away from relay.onClientMessage; a validated
        // event is only queued here, and tick() applies the distance and dimension checks.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Captured before relay.onClientMessage handles the message, so the catch-up below depends
        // on whether the relay knew this player as modded beforehand.
        boolean firstTime = !relay.hasMod(id);
        // A rejected message stops here with nothing sent back.
        if (!relay.onClientMessage(id, data, now)) return;
        // Only a player's first accepted message triggers the full snapshot; later changes reach
        // them through tick()'s delta broadcast. Without a sender nothing is sent, and the
        // snapshot is not retried later.
        if (firstTime && sender != null) {
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            // Also push every active projection to the newcomer.
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // Riding players only report their head rotation; others report the full pose.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(
                        id,
                        p.method_23317(),
                        p.method_23318(),
                        p.method_23321(),
                        p.method_36454(),
                        p.method_36455(),
                        relay,
                        now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);
        // Status delta broadcast.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Departed ids are removed as they are read, so each cleared entry is queued once, even if
        // it then is not sent.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // With no sender or nobody online the batch is dropped, and the departures drained above
        // are not kept for later.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                // Only players the relay knows as modded receive packets; each gets the same
                // pre-split packet list.
                if (!relay.hasMod(p.method_5667())) continue;
                for (byte[] packet : packets) sender.send(p, packet);
            }
        }
        // Projection delta broadcast, same shape as the statuses.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID leftId = it.next();
            // A cleared projection is only added when the relay now holds none for that id; the id
            // leaves the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (!relay.hasMod(p.method_5667())) continue;
                for (byte[] packet : projPackets) sender.send(p, packet);
            }
        }
        // Holo events queued by client packets. Drained on the server tick so the walk and the
        // send happen single-threaded, with the recipients keyed on the same dimension as the
        // target (cross-dim poke is silently dropped).
        HoloState.Event ev;
        // Every queued event is polled even without a sender, so the queue still empties and
        // events are discarded rather than kept.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) continue;
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Drops the event if either player is offline, if method_7325 is true for either, or
            // if method_5767 is true for the target.
            if (actor == null
                    || target == null
                    || actor.method_7325()
                    || target.method_7325()
                    || target.method_5767()) continue;
            class_1937 targetLevel = entityLevel(target);
            // Levels are compared by reference; if the level field cannot be read, targetLevel is
            // null and every event is dropped.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // The actor must be within 6 blocks of the target, compared squared against 36:
            // offsets 4, 0, 5 give 16 + 25 = 41, so that event is dropped.
            if (adx * adx + ady * ady + adz * adz > 6.0 * 6.0) continue;
            // AFK-knock gate: only deliver if the target is AFK or shows the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) continue;
            // Serialized once and reused for every recipient.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                // Only modded players receive the event; the sender and the target always get it,
                // other viewers only when they are nearby in the same dimension.
                if (!relay.hasMod(vid)) continue;
                // The sender and target are sent the event before the distance check, and the
                // continue keeps them from a second send.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) continue;
                double vdx = viewer.method_23317() - target.method_23317();
                double vdy = viewer.method_23318() - target.method_23318();
                double vdz = viewer.method_23321() - target.method_23321();
                // 24-block radius around the target.
                final double radiusSq = 24.0 * 24.0;
                // The squared distance is compared with 576, so a viewer 20 blocks away (400) gets
                // the event and one 25 blocks away (625) does not.
                if (vdx * vdx + vdy * vdy + vdz * vdz > radiusSq) continue;
                sender.send(viewer, packet);
            }
        }
        VanillaBridge.tick(server, core, now);
        // Every 40th tick the config is reloaded if changed, and the relay and detector drop ids
        // no longer found in the player list, catching anything left() did not remove.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** A player left the server. */
    public static void left(class_3222 player) {
        // Status and projection are read before relay.remove, so their state before removal
        // decides whether tick() sends a cleared entry; players with nothing active produce no
        // packet.
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** The server shut down. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that rejects every id empties both the detector and the relay.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Sends a packet to a given player. */
    public interface PacketSender {
        /**
         * Receives packet bytes already split by StatusMessages, one call per packet and
         * recipient.
         */
        void send(class_3222 player, byte[] data);
    }

    /**
     * Walk through {@code Entity}'s declared fields and grab the one whose type is {@code
     * Level}. The resolution is cached on first call.
     */
    private static class_1937 entityLevel(class_3222 player) {
        // Returns null for a null player or when class_1297 declares no field of type class_1937;
        // otherwise the first matching declared field is cached and read for every player.
        if (player == null) return null;
        if (!entityLevelResolved) {
            for (java.lang.reflect.Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        java.lang.reflect.Field f = entityLevelField;
        if (f == null) return null;
        try {
            return (class_1937) f.get(player);
        } catch (IllegalAccessException ignored) {
            // A read failure is reported as null, which the callers treat as an unknown level and
            // skip.
            return null;
        }
    }
}
