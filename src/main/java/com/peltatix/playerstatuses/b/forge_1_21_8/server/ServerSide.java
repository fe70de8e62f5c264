/*
 * Reads every online player's pose and open menu into ServerDetector once per server tick, lets
 * the StatusRelay advance, and broadcasts changed statuses and projections to players the relay
 * reports as having the mod. Client messages arrive through onClientMessage on the main thread;
 * holo interactions are queued there and checked against levels and distances on the next tick. A
 * logout records the player's id in the LEFT sets so the next tick can broadcast a cleared entry,
 * and stop wipes all of this state. The core starts lazily on the first call to core(), which
 * needs init to have run.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_21_8.MenuActivities;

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
 * Forge 1.21.8 server-side bridge: feeds player state into the shared {@link StatusServer}
 * core and sends its status, projection and holo event updates to clients running the mod.
 */
public final class ServerSide {

    /**
     * Every 40th call to tick reloads changed settings and prunes relay and detector state for
     * players no longer online.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Ids and events are added by left and onClientMessage and drained by tick.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    private static volatile Field entityLevelField;
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /**
     * Synchronized so only one caller can start the core. started is set even when configDir is
     * still null, so if init has not run before the first call, the core is never started from its
     * properties file.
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

    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // kind 5: holo interaction, handled on the next server tick
        if (StatusMessages.peekKind(data) == 5) {
            // An interaction that fails validation yields null and is dropped; a valid one waits
            // for tick to check levels and distance.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // This is read before the relay handles the message. A player the relay did not yet report
        // as having the mod therefore gets a snapshot of all active statuses and projections once
        // the message is accepted, and the snapshot is sent to that player alone.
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

    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            // Passengers feed only yaw and pitch to the detector; other players also feed their
            // position.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            // The open menu is read from the player's server-side container.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        relay.tick(now);
        // Changed entries are copied into a new list before departed players are appended as NONE
        // entries, and each departed id is removed as it is read, so it is broadcast once.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        Iterator<UUID> leftIt = LEFT_PLAYERS.iterator();
        while (leftIt.hasNext()) {
            updates.add(new StatusMessages.Entry(leftIt.next(), PlayerStatus.NONE));
            leftIt.remove();
        }
        // With no players online, the drained NONE entries are discarded. Packets are split once,
        // and the same arrays go to every player the relay reports as having the mod.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : packets) sender.send(p, packet);
                }
            }
        }
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> projIt = LEFT_PROJECTIONS.iterator();
        while (projIt.hasNext()) {
            UUID leftId = projIt.next();
            // An empty projection is added only while the relay shows none for that id, so a
            // projection that is present again by this tick is left alone; the id leaves the set
            // either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, HoloState.Projection.EMPTY));
            }
            projIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : projPackets) sender.send(p, packet);
                }
            }
        }
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // With no sender, queued events are still polled and so are discarded rather than
            // kept.
            if (sender == null) continue;
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            if (actor == null || target == null || actor.isSpectator()
                    || target.isSpectator() || target.isInvisible()) continue;
            var targetLevel = entityLevel(target);
            // Both players must resolve to the same Level instance; if the reflective lookup found
            // no field, targetLevel is null and every event is skipped.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            // The squared distance is compared without a square root: offsets of 3, 4 and 5 give 9
            // + 16 + 25 = 50, which is above 36, so that event is dropped.
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // the actor must be within 6 blocks of the target
            if (adx * adx + ady * ady + adz * adz > 36.0) continue;
            // A knock is delivered only when the target is flagged AFK or its projection uses the
            // idle card layout.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) continue;
                // Actor and target always receive the event; other viewers must share the target's
                // level and be within a squared distance of 576, that is 24 blocks.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) continue;
                double vdx = viewer.getX() - target.getX();
                double vdy = viewer.getY() - target.getY();
                double vdz = viewer.getZ() - target.getZ();
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 24.0 * 24.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        // vanilla-client compatibility
        VanillaBridge.tick(server, core, now);

        // ticks is incremented before the test, so the first check falls on the 40th call.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /**
     * Status and projection are read before relay.remove, so the LEFT sets collect only ids that
     * had something to clear; the next tick broadcasts those clears.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** The server is stopping: drop all pending and per-player state. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * The level of an entity, read reflectively from the first field of type {@code Level}
     * declared on {@code Entity}; the field is looked up once and cached.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) return null;
        // The resolved flag is set even when no field matches, so the scan is not repeated and
        // later calls return null.
        if (!entityLevelResolved) {
            for (java.lang.reflect.Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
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
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }
}
