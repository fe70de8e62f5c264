/*
 * Runs the server side of the status system from static state. Client packets enter through
 * onClientMessage, and each tick feeds every online player's pose and open menu into the detector,
 * lets the relay settle, then broadcasts changed statuses, changed projections and queued
 * interaction events to players who have the mod. Departures recorded by left are held in sets so
 * the next tick can send clearing entries to those who remain. init and useSender should run
 * before traffic, core starts the StatusServer lazily on first use, and stop empties the queues
 * and forgets every player.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_21_11.MenuActivities;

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

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Version-specific server runtime: owns the {@link StatusServer} core, the
 * {@link ServerDetector}, and the per-tick detect -> relay -> broadcast pump,
 * including the queues of players who left with a status or projection that
 * must be cleared for the remaining players.
 *
 * <p>Packet emission is abstracted behind {@link PacketSender}.
 */
public final class ServerSide {

    /** Abstracts the per-side "send this byte[] as a plugin-channel packet". */
    public interface PacketSender {
        /**
         * Called from the tick and from onClientMessage with one already-split packet per call.
         */
        void send(class_3222 player, byte[] payload);
    }

    /**
     * At the usual 20 ticks per second, 40 ticks means the reload check and offline pruning run
     * about every two seconds.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /**
     * Filled by left and drained by the next tick, which turns each id into a NONE entry; a
     * concurrent set lets the tick remove while iterating without a
     * ConcurrentModificationException.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players who left while projecting; the tick sends an empty projection for each unless a new
     * one exists by then.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated HoloState events awaiting broadcast; drained on the tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    private static volatile Field entityLevelField;
    /**
     * Set even when the scan finds no field, so a failed lookup is not repeated and entityLevel
     * then returns null.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    private static PacketSender sender;
    /**
     * Set before the start attempt, so the core is started at most once; if init has not run by
     * the first core call, no config file is ever loaded.
     */
    private static boolean started;
    /**
     * Counts ticks so the periodic work fires when it reaches a multiple of RELOAD_CHECK_TICKS.
     */
    private static int ticks;

    private ServerSide() {}

    public static void init(Path configDirectory) {
        configDir = configDirectory;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /**
     * Synchronized so that concurrent first callers cannot start the core twice.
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

    /** Handles a message from a client. On the first accepted message from a
     *  player, sends them all active statuses and projections. */
    public static void onClientMessage(class_3222 player, byte[] data) {
        // Null player or null data is ignored.
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5 returns before relay.onClientMessage, so an interaction packet never counts as
        // the player's first accepted message and never triggers the initial sync.
        if (StatusMessages.peekKind(data) == 5) {
            // Interaction: validate now and queue a valid event; it is
            // broadcast on the tick.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            // Events are only queued here; distance, level and AFK checks run on the tick against
            // that tick's player list.
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Sampled before the relay handles this message, so the sync below depends on the state
        // just before it.
        boolean firstTime = !relay.hasMod(id);
        // A rejected message stops here and sends nothing back.
        if (!relay.onClientMessage(id, data, now)) return;
        if (firstTime && sender != null) {
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            // Statuses and projections are each split into possibly several packets and sent to
            // this player alone.
            for (byte[] p : StatusMessages.statusesSplit(active)) {
                sender.send(player, p);
            }
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] p : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, p);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // When method_5765 is true only head rotation is reported; otherwise position and
            // rotation go to the detector.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(),
                        p.method_36454(), p.method_36455(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);
        // Copied into a new list because departed players are appended to it below.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Packets are split once and reused for every recipient; players without the mod get
        // nothing.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] b : packets) sender.send(p, b);
                }
            }
        }
        // Broadcast changed projections to every connected mod player.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> projIt = LEFT_PROJECTIONS.iterator();
        while (projIt.hasNext()) {
            // A player who left while projecting: broadcast an empty projection
            // only if they have no current projection now.
            UUID leftId = projIt.next();
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, HoloState.Projection.EMPTY));
            }
            projIt.remove();
        }
        // Same rule as statuses: sent only when there is something to send, a sender exists and
        // someone is online.
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] b : projPackets) sender.send(p, b);
                }
            }
        }

        // Validated interaction events go to both participants and to other
        // mod players within 24 blocks of the target in the same level.
        HoloState.Event ev;
        // The queue is drained even when sender is null, so those events are dropped rather than
        // kept for later.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) continue;
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Events whose actor or target is offline, or fails the method_7325 or method_5767
            // checks, are dropped silently.
            if (actor == null || target == null || actor.method_7325()
                    || target.method_7325() || target.method_5767()) {
                continue;
            }
            class_1937 targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue; // actor and target must share a level
            }
            // Squared distances avoid a square root: an offset of (3, 4, 4) gives 9 + 16 + 16 =
            // 41, above 36, so the event is dropped even though each axis is under 6.
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            double maxDist = 6.0D; // actor must be within 6 of the target
            if ((adx * adx + ady * ady + adz * adz) > (maxDist * maxDist)) {
                continue; // actor too far from the target
            }
            // A knock only goes through when the target is AFK or is
            // projecting an idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                boolean reliablyAfk = relay.current(ev.target(), now)
                        .has(StatusFlag.AFK)
                        || relay.currentProjection(ev.target()).layout()
                        == HoloState.LayoutKind.IDLE_CARD;
                if (!reliablyAfk) continue;
            }
            // Encoded once and sent unchanged to every viewer who qualifies.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                // Participants receive the event regardless of range;
                // everyone else only within range.
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) continue;
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                // Viewers in another level are skipped; targetLevel is non-null here, so a viewer
                // whose level is null is skipped too.
                if (entityLevel(viewer) != targetLevel) continue; // same level only
                double vdx = viewer.method_23317() - target.method_23317();
                double vdy = viewer.method_23318() - target.method_23318();
                double vdz = viewer.method_23321() - target.method_23321();
                // Range is measured from the target, not the actor, and a viewer exactly 24 blocks
                // away still receives the event.
                if ((vdx * vdx + vdy * vdy + vdz * vdz) <= (24.0D * 24.0D)) {
                    sender.send(viewer, packet);
                }
            }
        }

        VanillaBridge.tick(server, core, now);
        // Every 40th tick the settings are reloaded if changed, and relay and detector drop state
        // for ids the server no longer finds online.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(onlineId -> server.method_3760().method_14602(onlineId) != null);
            DETECTOR.retainOnline(onlineId -> server.method_3760().method_14602(onlineId) != null);
        }
    }

    /**
     * Status and projection are read before relay.remove erases them, since they decide whether
     * the next tick must send clearing entries.
     */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /**
     * started is not reset, so later core calls return the same core without starting it again.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // Retaining nothing removes every tracked player from the detector, and the relay line
        // below does the same.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Reads the entity's level through the first field of that type on the
     *  entity class, found reflectively once and cached. Returns {@code null}
     *  if it cannot be resolved. */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) return null;
        if (!entityLevelResolved) {
            // Only fields declared directly on class_1297 are scanned, and the type must equal
            // class_1937 exactly; the first match is used.
            for (Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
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
            return (class_1937) f.get(player);
        } catch (IllegalAccessException e) {
            // A field that cannot be read yields null, which callers treat as no shared level.
            return null;
        }
    }
}
