/*
 * Runs the server half of status sharing from loader events. In onClientMessage, holo frames are
 * validated and queued; other frames go to the relay, and a player's first accepted frame earns a
 * full snapshot. Each tick feeds every player's pose and menu to the detector and ticks the relay.
 * It then sends changed statuses and projections, plus clears for leavers, to mod users and
 * delivers queued holo events nearby. Every 40 ticks it reloads config and prunes offline ids.
 * State is static, so init and useSender must precede traffic.
 */
package com.peltatix.playerstatuses.b.forge_1_18.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_18.MenuActivities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Server-side driver: feeds each player's pose/menu state to the detector and relay,
 * forwards a newly-flagged player's full state once, then broadcasts transitions. Knows
 * no loader class so its lifecycle can run from any event bus.
 */
public final class ServerSide {
    /**
     * With one tick call per server tick, 40 means reloading and pruning happen on every 40th
     * call.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /**
     * CORE is not started when the class loads; core() starts it on first use.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    // A disconnect must be broadcast to peers; these ids join the next transition batch as NONE.
    private static final java.util.Set<UUID> LEFT_PLAYERS = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    // The same, for holo projections. A logged-out id stays here until the next tick
    // flushes the projection clear to peers.
    private static final java.util.Set<UUID> LEFT_PROJECTIONS = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Validated holo events from clients, delivered on the next tick.
    private static final java.util.Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    // Cached reflective handle on the first Level-typed field declared by Entity,
    // resolved once rather than pinned to a name.
    private static volatile java.lang.reflect.Field entityLevelField;
    /**
     * Separates "not yet searched" from "searched and found nothing", which a null
     * entityLevelField alone cannot express.
     */
    private static volatile boolean entityLevelResolved;

    private static java.nio.file.Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts tick calls. It is incremented before the modulo, so the first reload check fires on
     * the 40th call, not the first.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** Config to load when the server starts; loading is deferred until core() is first called. */
    public static void init(java.nio.file.Path config) {
        // This only stores the path. If init is never called, core() skips CORE.start entirely.
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /**
     * Synchronized so that CORE is started exactly once even when message handling and ticks race.
     * started is set before start, so a start that throws is never retried.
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

    /** A frame from a connected client; the first accepted frame from a player triggers a state sync. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.m_142081_();
        // Holographic frames (kind 5) are told apart by peeking the kind byte,
        // so a holo frame is never mistaken for a mod-hello.
        if (StatusMessages.peekKind(data) == 5) {
            // A null result means the frame was rejected; it is dropped without any reply.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Sampled before relay.onClientMessage, so the player's first accepted frame can still be
        // recognised after the relay records them.
        boolean firstTime = !relay.hasMod(id);
        // No snapshot is sent when the relay rejects the frame, when the player was already known,
        // or when no transport is installed.
        if (!relay.onClientMessage(id, data, now) || !firstTime || sender == null) {
            return;
        }
        // New mod user: send them the full current state once, split across frames.
        List<StatusMessages.Entry> active = relay.activeEntries(now);
        for (byte[] packet : StatusMessages.statusesSplit(active)) {
            sender.send(player, packet);
        }
        // Same for existing projections: a holo in effect before the
        // login must reach the joiner, not only subsequent transitions.
        List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
        for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
            sender.send(player, packet);
        }
    }

    /** Call once per server tick; runs detection, the relay tick, and change broadcasts. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        // Feed each player's pose and open menu to the detector.
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        for (ServerPlayer p : players) {
            UUID id = p.m_142081_();
            if (p.m_20159_()) {
                // While mounted only the rotation is reported, not the position.
                DETECTOR.onHeadPose(id, p.m_146908_(), p.m_146909_(), relay, now);
            } else {
                DETECTOR.onPose(id, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.f_36096_, false), relay, now);
            // updatePlayer runs after the pose and container inputs for the same tick, so it sees
            // both together.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // The relay is ticked after every player has been fed and before the changed entries are
        // taken for broadcast.
        relay.tick(now);

        // Broadcast status changes, plus NONE for players who left, split across
        // frames and sent to mod users only.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Each left id is removed as it is read, so a leaver is announced as NONE once. Ids that
        // left() adds during this loop may be seen now or on the next tick.
        java.util.Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // The packets are split once and reused for every recipient. If no players remain, the
        // updates are discarded, including leaver ids already removed from LEFT_PLAYERS.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (!relay.hasMod(p.m_142081_())) {
                    continue;
                }
                for (byte[] packet : packets) {
                    sender.send(p, packet);
                }
            }
        }

        // Holographic cards: broadcast only what changed since the last tick, and never
        // to a plain client. An EMPTY entry clears a player who left while projecting.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        java.util.Iterator<UUID> leftProjIt = LEFT_PROJECTIONS.iterator();
        while (leftProjIt.hasNext()) {
            UUID leftId = leftProjIt.next();
            // An EMPTY clear is added only when the relay reports no projection for the id. Either
            // way, the id is removed from the set.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, com.peltatix.playerstatuses.HoloState.Projection.EMPTY));
            }
            leftProjIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (!relay.hasMod(p.m_142081_())) {
                    continue;
                }
                for (byte[] packet : projPackets) {
                    sender.send(p, packet);
                }
            }
        }

        // Player-to-player holo events: only the target, the sender, and mod users
        // near the target receive them.
        com.peltatix.playerstatuses.HoloState.Event ev;
        // The queue is drained completely every tick. Events that fail a check, or arrive with no
        // sender, are discarded rather than kept.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue; // no transport is up, so there is nobody to notify
            }
            // Re-check at delivery time: both online and not spectating, target visible,
            // same level, within 6 blocks. An AFK knock also needs the target to be AFK
            // or showing an idle card.
            ServerPlayer actor = server.m_6846_().m_11259_(ev.sender());
            ServerPlayer target = server.m_6846_().m_11259_(ev.target());
            if (actor == null || target == null || actor.m_5833_()
                    || target.m_5833_() || target.m_20145_()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            // Levels are compared by identity. A failed reflective lookup gives null for the
            // target and skips the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.m_20185_() - target.m_20185_();
            double ady = actor.m_20186_() - target.m_20186_();
            double adz = actor.m_20189_() - target.m_20189_();
            // If the actor is 5 blocks east of the target and 3 above, the sum is 25 + 9 = 34,
            // within 36, so the event passes. At 5 east and 4 above the sum is 41, and the event
            // is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0D
                    || (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                        && !relay.current(ev.target(), now).has(com.peltatix.playerstatuses.StatusFlag.AFK)
                        && relay.currentProjection(ev.target()).layout()
                            != com.peltatix.playerstatuses.HoloState.LayoutKind.IDLE_CARD)) {
                continue;
            }
            // The event is encoded once and sent to every eligible viewer.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.m_142081_();
                if (!relay.hasMod(vid)) {
                    continue; // plain client: no holographic UI to pop up
                }
                // The target and the sender always receive the event, with no distance check of
                // their own.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                } else if (entityLevel(viewer) == targetLevel) {
                    // Same dimension and within 24 blocks of the target: the popup
                    // belongs to the interaction, not to the whole map.
                    double vdx = viewer.m_20185_() - target.m_20185_();
                    double vdy = viewer.m_20186_() - target.m_20186_();
                    double vdz = viewer.m_20189_() - target.m_20189_();
                    // A viewer 20 blocks away horizontally and 10 vertically gives 400 + 100 =
                    // 500, which is at most 576, so that viewer gets the popup.
                    if (vdx * vdx + vdy * vdy + vdz * vdz <= 24.0 * 24.0) {
                        sender.send(viewer, packet);
                    }
                }
            }
        }

        // Called after the mod's own broadcasts, with the same now value.
        VanillaBridge.tick(server, core, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // An id is kept only while m_11259_ still returns a player for it.
            relay.retainOnline(playerId -> server.m_6846_().m_11259_(playerId) != null);
            DETECTOR.retainOnline(playerId -> server.m_6846_().m_11259_(playerId) != null);
        }
    }

    /** Forgets a player who logged out; queues clears for peers if a status or projection was showing. */
    public static void left(ServerPlayer player) {
        UUID id = player.m_142081_();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Both checks run before relay.remove at the end, so a player who was showing a status or
        // projection gets a clear queued for peers.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /**
     * Empties the queues and drops all relay, detector and bridge entries. CORE stays started,
     * because started is never reset.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is always false retains nothing, so every entry is removed.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Reads the entity's level through a one-time reflective resolve of its first Level field. */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Takes the first field of type Level declared directly on Entity, in the order
            // getDeclaredFields returns them, which is unspecified.
            for (java.lang.reflect.Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            // Set even when no field matched, so a failed search is not repeated and every later
            // call returns null. Concurrent first calls may both search, but they pick from the
            // same declared fields.
            entityLevelResolved = true;
        }
        java.lang.reflect.Field f = entityLevelField;
        if (f != null) {
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                // Fall through to null.
            }
        }
        return null;
    }
}
