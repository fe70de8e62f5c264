/*
 * Connects server events to the shared StatusServer core and its relay. init and useSender supply
 * the config directory and the packet channel, and core() starts the core lazily on first use.
 * onClientMessage and left() only queue work or adjust relay state. tick() turns detector readings
 * and queued items into batched status, projection and event packets for players that hold the
 * mod, then runs VanillaBridge and the periodic reload. stop() drops all queued and per-player
 * state.
 */
package com.peltatix.playerstatuses.b.mc1_17.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_17.MenuActivities;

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
 * The server half on 1.17.1: owns one {@link StatusServer}.
 */
public final class ServerSide {
    /** Sends one payload to one player. */
    public interface PacketSender {
        void send(class_3222 destination, byte[] payload);
    }

    /** 2 s at 20 TPS. */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Disconnects whose status was not NONE; the next tick drains them into NONE entries for the
     * status broadcast.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Disconnects awaiting a projection clear broadcast in the next tick's batch. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated mod-to-mod events awaiting broadcast in the next tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /** Cached entity level field for range/world checks. */
    private static volatile Field entityLevelField;
    /**
     * Set once entityLevel has scanned, whether or not a field was found, so later calls skip the
     * scan.
     */
    private static volatile boolean entityLevelResolved;
    /**
     * If this is still null at the first core() call, CORE.start is skipped and never runs later,
     * because started is already true.
     */
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counter that spaces out the config reload and the online-state sweep.
     */
    private static int ticks;

    private ServerSide() {
    }

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * Synchronized so only one caller runs CORE.start. init must run before the first call,
     * StatusCommand.register included, or the properties file is never used.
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

    /**
     * Feed an inbound player packet. Interaction events are validated and queued; the
     * first accepted message from a player backfills all active statuses and projections.
     */
    public static void onClientMessage(class_3222 player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Mod-to-mod events are relayed ephemerally, never stored or acked.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Sampled before the relay handles this message, so the backfill is sent only when hasMod
        // was false beforehand and the message was then accepted.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        if (firstTime && sender != null) {
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /** Per tick: detection polling, relay expiry, one batched broadcast of changes, config hot-reload. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        // One player-list snapshot serves detection, every broadcast and the event relay in this
        // tick.
        List<class_3222> players = server.method_3760().method_14571();

        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // method_5765 chooses the detector input: when it is true only the two rotation values
            // are passed, otherwise the position is passed as well.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(),
                        p.method_36454(), p.method_36455(), relay, now);
            }
            // Vanilla container session has no close hook: per-tick assignment IS the close detection.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Expiry runs after all of this tick's detector updates and before the changed entries are
        // taken.
        relay.tick(now);

        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Leavers are appended as NONE entries after the relay's own changes. The set is emptied
        // even when nothing is sent because the sender is unset or nobody is online.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Projection changes, plus empty projections for players who left.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> projIt = LEFT_PROJECTIONS.iterator();
        while (projIt.hasNext()) {
            UUID leftId = projIt.next();
            // An EMPTY entry is added only while the relay reports no projection for the id; the
            // id leaves the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            projIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Relay validated mod-to-mod events to mod-holding recipients in range.
        HoloState.Event ev;
        // The queue is drained every tick; with no sender, events are polled and discarded.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Events are dropped when the actor or target is no longer found by UUID, or when the
            // method_7325 or method_5767 checks hold.
            if (actor == null || target == null
                    || actor.method_7325() || target.method_7325() || target.method_5767()) {
                continue;
            }
            class_1937 targetLevel = entityLevel(target);
            // Both must share a level. A null level, which entityLevel returns when it cannot
            // resolve one, also drops the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // The squared distance is compared against 36, which is 6 squared. Offsets of 4 and 5
            // blocks give 16 + 25 = 41, so such an event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                // Actor must be within 6 blocks of the target.
                continue;
            }
            // An AFK knock only applies to a target that is AFK or shows the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Actor and target always receive the event when they hold the mod, regardless of
                // level or distance.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                // A viewer whose level cannot be read yields null here and is skipped, because
                // targetLevel is non-null.
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                // Same squared test as for the actor, against 576, which is 24 squared.
                double vdx = viewer.method_23317() - target.method_23317();
                double vdy = viewer.method_23318() - target.method_23318();
                double vdz = viewer.method_23321() - target.method_23321();
                // Bystanders within 24 blocks of the target.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        // Vanilla side effects for players without the mod.
        VanillaBridge.tick(server, core, now);

        // Runs on ticks 40, 80, 120 and so on.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Backstop for a missed disconnect: drop relay + detector state of anyone offline.
            relay.retainOnline(playerId -> server.method_3760().method_14602(playerId) != null);
            DETECTOR.retainOnline(playerId -> server.method_3760().method_14602(playerId) != null);
        }
    }

    /** Called when a player disconnects. */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        // Detector and tab-list caches are dropped at once, while the clear broadcasts wait for
        // the next tick.
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        // Status and projection are checked before relay.remove at the end, so the checks see the
        // player's state as it was before removal.
        StatusRelay relay = core().relay();
        // Queue clear broadcasts for the next tick's flush.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /**
     * started and ticks are not reset, so a later core() call returns the already started core.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that rejects every id clears all detector and relay state.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Read a player's entity-level field, resolved once via reflection (obf-mapping-independent). */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Takes the first field declared on class_1297 whose type is class_1937. The result,
            // null included, is used for all later calls.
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
        if (f == null) {
            return null;
        }
        try {
            return (class_1937) f.get(player);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
