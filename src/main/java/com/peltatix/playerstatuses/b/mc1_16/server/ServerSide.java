/*
 * Glues the common status logic to the game server. Client packets enter through onClientMessage,
 * are passed to the relay, and get a full-state reply on a client's first accepted packet. tick
 * runs once per server tick and feeds each player's pose and open container to the detector. It
 * then lets the relay advance, fans out changed statuses, projections and queued holo events to
 * clients that have the mod, and updates the vanilla tab list. left and stop clear per-player
 * state, and init must run before the first core() call, because that call is where the core
 * starts.
 */
package com.peltatix.playerstatuses.b.mc1_16.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_16.MenuActivities;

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

import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The server-side facade: it routes client packets to the common relay, drives
 * the per-tick detectors and broadcasts what changed.
 *
 * <p>The status core is started lazily on the first call rather than at boot.
 */
public final class ServerSide {
    /** Config reload period, in ticks. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Shared by every entry point through core(), which starts it on first use.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /** Players who left while they had a status, to broadcast the drop. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /** Players who left while they had an object projection. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /** Validated holo events awaiting rebroadcast. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<HoloState.Event>();

    /**
     * Set by init, and read only once, at the first core() call.
     */
    private static Path configDir;
    private static PacketSender sender;
    /**
     * Guarded by the synchronized core(). Once true it stays true, and stop does not reset it.
     */
    private static boolean started;
    /**
     * Counts tick() calls and drives the periodic reload check.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** Where the status server keeps its properties file. */
    public static void init(Path config) {
        configDir = config;
    }

    /** How encoded packets are put on the wire. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** Sends one encoded packet to one player. */
    public interface PacketSender {
        void send(class_3222 player, byte[] data);
    }

    public static synchronized StatusServer core() {
        // started flips before CORE.start is called, so the start is attempted once. If configDir
        // is still null at that moment, the core is never started with a file.
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses-server.properties"));
        }
        return CORE;
    }

    public static ServerDetector detector() {
        return DETECTOR;
    }

    /**
     * A status packet from a client. The first one marks it a client with the
     * mod, so it is answered at once with the whole current state instead of
     * waiting for churn.
     */
    public static void onClientMessage(class_3222 player, byte[] data) {
        // Ignores a missing player or payload.
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5: a holo interaction, validated and queued for the next tick.
        if (StatusMessages.peekKind(data) == 5) {
            // A null result means the interaction was rejected and nothing is queued. The early
            // return keeps interaction packets off the full-state reply path below.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Read before relay.onClientMessage runs, because that call marks the client as having the
        // mod; reading it afterwards would always yield false.
        boolean firstTime = !relay.hasMod(id);
        // A packet the relay rejects ends here, with no reply.
        if (!relay.onClientMessage(id, data, now)) return;
        if (!firstTime || sender == null) return;
        // The full snapshot may not fit in one packet, so the entries and projections are each
        // split into as many packets as needed.
        for (byte[] packet : StatusMessages.statusesSplit(relay.activeEntries(now))) sender.send(player, packet);
        for (byte[] packet : StatusMessages.projectionBroadcastSplit(relay.activeProjections())) sender.send(player, packet);
    }

    /** Re-evaluates and broadcasts what changed. Call once per server tick. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<class_3222> players = server.method_3760().method_14571();

        // All detector input for this tick is fed in before relay.tick, so changes from every
        // player are settled together.
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            if (p.method_5765()) {
                // While riding, only the head rotation is tracked.
                DETECTOR.onHeadPose(id, p.field_6031, p.field_5965, relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(), p.field_6031, p.field_5965, relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);

        // Copied into a new list because left-player drops are appended below.
        List<StatusMessages.Entry> updates = new ArrayList<StatusMessages.Entry>(relay.takeChangedEntries(now));
        // Each departed id becomes a NONE entry and is removed as it is read. An id added by
        // another thread during this loop may be picked up on the next tick instead.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // When no sender or no players are online, the drained drops are not sent anywhere.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (!relay.hasMod(p.method_5667())) continue;
                for (byte[] packet : packets) sender.send(p, packet);
            }
        }

        // Object projections: whatever took or dropped one this tick, plus the
        // clears of players who left. Fanned out to the same mod clients as the
        // status drops, on the same per-tick cadence.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<StatusMessages.ProjectionEntry>(relay.takeChangedProjectionEntries());
        // A clear is added only if the relay holds no projection for that id now. The id is
        // removed either way.
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID left = it.next();
            if (relay.currentProjection(left).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(left, HoloState.Projection.EMPTY));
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

        // Rebroadcast validated interactions to nearby viewers with the mod. A
        // KNOCK_AFK is only passed on while the target is AFK or shows the idle card.
        HoloState.Event ev;
        // Drains the whole queue every tick; with no sender, queued events are discarded.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) continue;
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Dropped if either player is no longer online, or if method_7325 is true for either
            // of them.
            if (actor == null || target == null || actor.method_7325() || target.method_7325()) continue;
            if (target.method_5767()) continue; // nothing to see on the client
            class_1937 targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // Squared distance, so the actor must be within 6 blocks of the target (6 × 6 = 36).
            // Example: an actor 3, 4 and 5 blocks away on the three axes gives 9 + 16 + 25 = 50 >
            // 36, so the event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) continue;
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout()
                            != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) continue;
                // The sender and the target always get the event if they have the mod. Other
                // viewers must be in the target's world and within 24 blocks (24 × 24 = 576).
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) continue;
                    double vdx = viewer.method_23317() - target.method_23317();
                    double vdy = viewer.method_23318() - target.method_23318();
                    double vdz = viewer.method_23321() - target.method_23321();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) continue;
                }
                sender.send(viewer, packet);
            }
        }

        // Runs after the relay has ticked, so the tab list reflects this tick's statuses.
        VanillaBridge.tick(server, core, now);

        // The pre-increment makes this run on ticks 40, 80, 120 and so on. Each time, relay and
        // detector state for ids no longer online is dropped.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** A player left the server: forget everything, and say so when they had a status. */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);

        StatusRelay relay = core().relay();
        // The relay is asked before relay.remove below; after removal the status would already
        // read as none, and no drop would be queued.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** The server is stopping: forget all per-player state so a new world starts clean. */
    public static void stop() {
        // Queued drops and events are discarded rather than sent. The core itself stays started
        // and keeps its settings.
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is always false clears every tracked id.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /// The world the player is in, or null without a player.
    private static class_1937 entityLevel(class_3222 player) {
        // Compared by reference in tick to decide whether two players share a world.
        return player == null ? null : player.method_14220();
    }
}
