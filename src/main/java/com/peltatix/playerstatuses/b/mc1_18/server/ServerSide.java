/*
 * Connects the version-independent status core to the running server. Payloads from players enter
 * through onClientMessage, which either queues validated interaction events or lets the relay
 * record the message and sends a player newly known to have the mod every current status and
 * projection. Each tick() samples all online players into the detector, broadcasts changed
 * statuses and projections to mod players, delivers queued interactions to viewers near the
 * target, refreshes the vanilla tab list, and every 40 ticks reloads config and prunes offline
 * state. left() defers "clear" broadcasts to the next tick through two concurrent sets; init()
 * must run before the first core() call for the config to be read.
 */
package com.peltatix.playerstatuses.b.mc1_18.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_18.MenuActivities;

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
 * Version-specific server side: receives mod messages, runs activity detection and
 * broadcasts statuses, projections and interaction events to players with the mod.
 * {@link StatusServer}/{@link StatusRelay}/{@link ServerDetector} hold the version-independent logic.
 */
public final class ServerSide {

    /** Sends a raw payload to one player. */
    public interface PacketSender {
        void send(class_3222 player, byte[] payload);
    }

    /** Every 40 ticks the core checks the config file for changes. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single shared core for the process; stop() clears its relay state but never replaces it.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /** Offline players who still have statuses — "clear" messages will be broadcast on the next tick. **/
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Offline players who still have active projections — "clear" will be broadcast on the next tick. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Interaction events validated by the receiving thread, broadcast by tick via the main thread. **/
    private static final Queue<HoloState.Event> PENDING_EVENTS =
            new ConcurrentLinkedQueue<>();
    /** Cached reflective handle to the entity's world field. */
    private static volatile Field entityLevelField;
    /**
     * Set after the first search even when no field matched, so entityLevel then returns null on
     * every call.
     */
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    /**
     * Guarded by the synchronized core(); once true, a later change to configDir is not applied to
     * the core.
     */
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    /** Sets the config directory; the core reads its settings from there on first use. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Sets the closure used to send packets to players. */
    public static void useSender(PacketSender newSender) {
        sender = newSender;
    }

    /**
     * Returns the core, starting it with the server config file on first call.
     */
    public static synchronized StatusServer core() {
        // The flag is set before the null check, so calling core() before init() leaves the core
        // unstarted for good.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** The shared activity detector. */
    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** Handles a mod message received from a player. */
    public static void onClientMessage(class_3222 player, byte[] payload) {
        if (player == null || payload == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5: interaction with another player's projection.
        if (StatusMessages.peekKind(payload) == 5) {
            HoloState.Event ev = relay.validateInteract(id, payload, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before relay.onClientMessage handles the payload, so it tells whether the player
        // was known to have the mod before this message.
        boolean firstTime = !relay.hasMod(id);
        // A false result from the relay ends handling here, so a rejected payload never triggers
        // the snapshot.
        if (!relay.onClientMessage(id, payload, now)) {
            return;
        }
        // A player newly known to have the mod first gets all current statuses.
        if (firstTime && sender != null) {
            // Statuses are split into as many packets as StatusMessages needs and sent in order,
            // followed by the projection packets.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            // And all currently active projections.
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /**
     * Runs once per server tick: detection, broadcasts, interaction events, tab list
     * and the periodic config reload check.
     */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<class_3222> players = server.method_3760().method_14571();
        // 1. Detection: every online player is sampled from the server's view.
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            if (p.method_5765()) {
                // Riding: only the head pose counts.
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455(),
                        relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Called once, after every online player has been sampled and before the changed entries
        // are taken below.
        relay.tick(now);

        // 2. incremental broadcast.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            // Removed as it is read, so each departed player is cleared once; ids added
            // concurrently after this loop wait for the next tick.
            it.remove();
        }
        // Packets are built once and reused for every viewer; players without the mod get nothing
        // here and are served by VanillaBridge instead.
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
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> it1 = LEFT_PROJECTIONS.iterator();
        while (it1.hasNext()) {
            UUID leftId = it1.next();
            // An EMPTY entry is added only while the relay reports no projection for that id; the
            // id leaves the set either way.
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

        // 2.5. Interaction events: the actor must be within 6 blocks of the target in the same world;
        // besides actor and target, mod players within 24 blocks of the target receive them.
        HoloState.Event ev;
        // The queue is drained fully each tick; when no sender is set the events are polled and
        // dropped.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // Offline players, spectators and invisible targets don't take part in interactions.
            if (actor == null || target == null
                    || actor.method_7325() || target.method_7325() || target.method_5767()) {
                continue;
            }
            class_1937 targetLevel = entityLevel(target);
            // Both players must be in the same world object; a null world, for example when
            // entityLevel found no field, drops every event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // 36 is 6 squared, so distance is compared without a square root; offsets 4, 3 and 3
            // give 16+9+9 = 34 and pass, while 5, 3 and 3 give 43 and are dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // Knocking only applies to AFK players or idle cards.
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
                // Actor and target always receive the event when they have the mod; any other
                // viewer must share the target's world and be within 24 blocks.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.method_23317() - target.method_23317();
                    double vdy = viewer.method_23318() - target.method_23318();
                    double vdz = viewer.method_23321() - target.method_23321();
                    // 576 is 24 squared; a viewer 20 blocks away along x and 15 along z gives
                    // 400+225 = 625 and is skipped.
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }

        // 3. Vanilla tab list for players without the mod.
        VanillaBridge.tick(server, core, now);

        // 4. Periodically: config reload check.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Drop state of players who are no longer online.
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** Forgets a disconnected player; "clear" messages go out on the next tick. */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        // Detector and tab-list records are dropped at once; the relay entry is removed only after
        // its status and projection have been read.
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Only players who had a status or projection get a clear broadcast; these checks must
        // come before relay.remove(id) so they see the state at disconnect.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Server stop: clears all state so nothing carries over into the next world. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Reads the entity's world by reflection; the field is found by its type. */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Searches only fields declared on class_1297 and takes the first of type class_1937;
            // setAccessible runs once, when the field is cached.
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
        if (f != null) {
            try {
                // An IllegalAccessException falls through to null, which the interaction checks in
                // tick() treat as a world mismatch.
                return (class_1937) f.get(player);
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }
}
