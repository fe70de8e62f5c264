/*
 * Connects the game server to the shared status core. Incoming client payloads go to the relay.
 * Each server tick feeds pose and open-menu readings to the detector, collects changed statuses
 * and projections, and sends them only to players whose client has the mod. Logouts are recorded
 * in sets and cleared on the next tick. Validated holo interactions wait in a queue until the tick
 * re-checks level and distance before fanning them out. The core starts lazily, so init must run
 * before the first core() call or the config file is never loaded.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_21_1.MenuActivities;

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

/** Server glue: joins client packets to the platform-free relay. */
public final class ServerSide {

    /** Sends a framed payload to one player. */
    public interface PacketSender {
        /**
         * Receives packets already built by StatusMessages; nothing here frames them again.
         */
        void send(class_3222 player, byte[] data);
    }

    /**
     * Config reload and offline pruning run every 40 ticks, which is two seconds at the normal 20
     * ticks per second.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The one core shared by every method here; it stays unstarted until core() first runs.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /** Players whose "cleared" broadcast is still owed to the mods. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players whose holoprojection is still owed a clear to the mods. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated interact events, drained and broadcast on the server tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /** The entity's level field, found by its type on first use. */
    private static volatile Field entityLevelField;
    /**
     * Set once the reflective search has run, even if it found nothing, so a missing field is
     * never searched for twice.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    private static PacketSender sender;
    /**
     * Guarded by the synchronized core(); it flips before start is called, so a start that throws
     * is not retried.
     */
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    /** Stores the config folder now; the core itself starts on first use. */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        ServerSide.sender = packetSender;
    }

    /** The core, started lazily once the config folder is known. */
    public static synchronized StatusServer core() {
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** The detector, for callers that don't need the core forced on. */
    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** A framed payload arrived from one player: the hello, a status, or interact. */
    public static void onClientMessage(class_3222 player, byte[] data) {
        // A null player or null data is ignored without any reply.
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5 is a holo interaction.
        if (StatusMessages.peekKind(data) == 5) {
            // Interactions skip the normal message path. A null result means the relay refused it;
            // accepted events wait for tick() to check positions before anything is sent.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before the relay handles the message, so the first accepted message from a client
        // can be told apart from later ones.
        boolean firstTime = !relay.hasMod(id);
        // A refused message sends nothing, not even the snapshot.
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        // On its first accepted message a client gets a full snapshot of current statuses and
        // projections, split into as many packets as needed; later changes reach it as deltas from
        // tick().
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

    /** Runs every server tick: detect activity, then broadcast deltas. */
    public static void tick(MinecraftServer server) {
        // core() also starts the core here if no earlier call did.
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // Only one detector path runs per player: yaw and pitch alone when method_5765 is
            // true, otherwise position plus rotation.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(),
                        p.method_36455(), relay, now);
            }
            DETECTOR.setOpenContainer(id,
                    MenuActivities.of(p.field_7512, false), relay, now);
            // updatePlayer runs after the pose and container inputs for the same player and
            // timestamp.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // The relay ticks once, after every player has been fed and before changes are collected.
        relay.tick(now);

        // Copied into a new list because leave entries are appended next.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Each departed player becomes one NONE entry and is then removed, so its clear goes out
        // on exactly one tick; the set is backed by a ConcurrentHashMap, so removing while
        // iterating does not throw.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Nothing goes out when there are no updates, no sender or no one online; the entries
        // built this tick are not kept for a later one.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                // Only clients with the mod get the packet.
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Swept out before takeChanged above could report them.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> it1 = LEFT_PROJECTIONS.iterator();
        while (it1.hasNext()) {
            UUID leftId = it1.next();
            // A leaver gets an EMPTY projection only if the relay now shows none for that id; in
            // both cases the id leaves the set this tick.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it1.remove();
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

        // Accepted interactions fan out to nearby modded clients, not just the pair.
        HoloState.Event ev;
        // The queue is drained fully every tick; with no sender set, the events are dropped
        // instead of kept.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            // Both players are looked up by UUID again, since either may have logged off after the
            // event was queued.
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Gone, spectating, invisible, or not sharing the target's world: nothing to show.
            if (actor == null || target == null || actor.method_7325() || target.method_7325()
                    || target.method_5767()) {
                continue;
            }
            // Levels are compared by identity; a null level, as when the field lookup failed,
            // drops the event.
            class_1937 targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            // The client accepted something this can't actually do: re-check here.
            double adx = actor.method_23317() - target.method_23317(), ady = actor.method_23318() - target.method_23318(),
                    adz = actor.method_23321() - target.method_23321();
            // 36 is 6 squared, so actor and target must be within 6 blocks; for example, offsets
            // 4, 4 and 2 give 16 + 16 + 4 = 36, which still passes.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // A KNOCK_AFK event goes out only while the target is AFK or its projection uses the
            // IDLE_CARD layout.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout()
                            != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            // The packet is built once, and the same bytes go to every viewer.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // The pair always hear it; anyone else must be in the same level within 24 blocks.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.method_23317() - target.method_23317();
                    double vdy = viewer.method_23318() - target.method_23318();
                    double vdz = viewer.method_23321() - target.method_23321();
                    // 576 is 24 squared; a viewer 20 blocks away across and 13 up gives 400 + 169
                    // = 569 and still receives it.
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }

        // Runs after all mod broadcasts, with the same timestamp.
        VanillaBridge.tick(server, core, now);

        // Reload and pruning share the same 40-tick schedule.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Drop sessions of players who are no longer online.
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** A player logged off: drop their session and schedule the clear broadcast. */
    public static void left(class_3222 player) {
        // Detector and bridge state are dropped first; the visibility checks below must read the
        // relay before relay.remove drops this player's session.
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Only a status or projection that is still shown needs a clear broadcast.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            // The clear itself is sent by the next tick(), not here.
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** The server is shutting down: free everything. */
    public static void stop() {
        // Queued clears and events are thrown away, not broadcast.
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that always returns false drops every tracked id.
        DETECTOR.retainOnline(id -> false);
        // core() starts the core here if it never ran, then its relay is emptied.
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** The level the player stands in, read reflectively from the entity's level field. */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) {
            return null;
        }
        // The first field of type class_1937 found in class_1297's getDeclaredFields order is
        // used. The search runs once and its result is cached, even when it is null.
        if (!entityLevelResolved) {
            for (Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            // The flag is written after the field and both are volatile, so a thread that sees the
            // flag set also sees the field.
            entityLevelResolved = true;
        }
        Field f = entityLevelField;
        if (f != null) {
            try {
                return (class_1937) f.get(player);
            } catch (IllegalAccessException e) {
                // An access failure gives null, which tick() treats as not sharing a level.
                return null;
            }
        }
        return null;
    }
}
