/*
 * Server-side state holder driven entirely through static methods. Client packets enter at
 * onClientMessage: interaction messages are validated and queued, and all other messages update
 * the StatusRelay. Each tick feeds every player's pose and open menu to the ServerDetector,
 * expires state, and broadcasts changed statuses and projections to modded players. The tick also
 * delivers queued interactions to nearby viewers, and every 40 ticks it reloads config and prunes
 * offline players. left records departing players so the next tick can broadcast their cleared
 * state, and stop resets all tracking. init must run before the first core() call, because the
 * core starts with whatever configDir is set at that moment.
 */
package com.peltatix.playerstatuses.b.forge_26.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_26.MenuActivities;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server orchestration: identify modded players, collect state, distribute broadcasts. */
public final class ServerSide {
    /** How often (ticks) to check the server config for changes and prune offline players. */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Departed players who still had a status. The next tick sends NONE for each one and removes
     * it. These are concurrent collections, so additions from outside the tick loop don't clash
     * with its iteration.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Departed players who had a projection. tick sends EMPTY for one only if the relay reports no
     * projection for that id at that time.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Validated interaction events, added by onClientMessage and drained in full on each tick.
     */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /** Cached Level-typed field of Entity, found by reflection. */
    private static volatile java.lang.reflect.Field entityLevelField;
    /**
     * Set after the first scan even when no field matched, so later calls skip the scan and simply
     * return null.
     */
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    /**
     * Set before the start is attempted. If configDir was null on the first core() call, the core
     * is never started with a config file later.
     */
    private static boolean started;
    /**
     * Counts tick calls; with RELOAD_CHECK_TICKS at 40, maintenance runs on calls 40, 80, 120 and
     * so on.
     */
    private static int ticks;

    private ServerSide() {
    }

    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** Starts the core lazily on first use. */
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

    /** A packet from a player; the first accepted one also sends them the current state. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // Kind 5: a hologram interaction
        if (StatusMessages.peekKind(data) == 5) {
            // Interaction packets return here and never count as a player's first message, so they
            // cannot trigger the initial state sync.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);   // broadcast on the next tick
            }
            return;
        }
        // hasMod is read before relay.onClientMessage so the first accepted message can be
        // recognised. If the relay rejects a first message, the next message is still treated as
        // the first.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        if (firstTime && sender != null) {
            // Newcomer sync: all active statuses first, then all current projections, each split
            // into as many packets as StatusMessages produces.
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

    /** Once per server tick: detect, expire, broadcast changes, reload config. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            if (p.isPassenger()) {
                // Riding: only the head rotation is reported, not the position.
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Runs after every player's detector update and before changes are taken, all with the
        // same timestamp.
        relay.tick(now);

        // Copied into a new list so departed players can be appended. Each departed player adds an
        // Entry with PlayerStatus.NONE, which clears that player for every receiving client.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        for (java.util.Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Packets are built once and sent only to players the relay marks as modded. With nobody
        // online, the updates are discarded, since they were already taken from the relay.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        for (java.util.Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            // If the id has a projection again, for example after a rejoin before this tick, no
            // EMPTY is sent. The id is removed from the set either way.
            if (relay.currentProjection(id).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(id, HoloState.Projection.EMPTY));
            }
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        HoloState.Event ev;
        // The queue is drained even when there is no sender, so events never build up across
        // ticks.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) {
                continue;
            }
            // Actor and target must be in the same level.
            net.minecraft.world.level.Level targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX(), ady = actor.getY() - target.getY(), adz = actor.getZ() - target.getZ();
            // The actor must be within 6 blocks of the target. The squared distance is compared
            // with 36, so offsets of (3, 4, 5) give 9 + 16 + 25 = 50 and the event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // Drop an AFK knock the target's current state no longer permits.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Actor and target always receive the event, whatever their level or distance,
                // provided they have the mod.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                double vdx = viewer.getX() - target.getX(), vdy = viewer.getY() - target.getY(), vdz = viewer.getZ() - target.getZ();
                // Other modded viewers must be in the target's level and within 24 blocks of it,
                // checked as a squared distance of at most 576.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 24.0 * 24.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        // Runs after the modded broadcasts each tick, with the same timestamp.
        VanillaBridge.tick(server, core, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Pruning asks the live player list, so only ids of players no longer online are
            // dropped from the relay and the detector.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /** Drop and broadcast a leaving player. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // The clear-out is decided from the relay's state before relay.remove runs below; checking
        // afterwards would miss it.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /**
     * Clears pending broadcasts and events and drops every tracked player by retaining none. The
     * started flag and configDir stay as they were, so the core is not restarted.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** The level an entity is in (used only for the interaction same-level guard). */
    private static net.minecraft.world.level.Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Find the first Level-typed field declared by Entity and make it accessible.
            for (java.lang.reflect.Field f : net.minecraft.world.entity.Entity.class.getDeclaredFields()) {
                if (f.getType() == net.minecraft.world.level.Level.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        // The volatile field is read once into a local, so the null check and the get use the same
        // value.
        java.lang.reflect.Field f = entityLevelField;
        if (f != null) {
            try {
                return (net.minecraft.world.level.Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }
}
