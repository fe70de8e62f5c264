/*
 * Runs the server half of the mod: a lazily started StatusServer core, a ServerDetector that turns
 * player pose and open containers into statuses, and queues for work done on the tick. Client
 * frames either queue a validated interaction event or update the relay, and a player's first
 * accepted frame triggers a full snapshot for that player. Each tick detects, advances the relay,
 * and sends only changed statuses and projections, plus clears for departed players, to every
 * player with the mod. It then relays queued interactions by distance, and every 40 ticks reloads
 * changed config and prunes offline players.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_21_1.MenuActivities;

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
 * Server-side wiring: owns the {@link StatusServer} core, the detector, and the
 * peer relay, and runs the per-tick poll/broadcast/cleanup loop. The loader entry
 * class feeds it packets ({@link #onClientMessage}), loop time ({@link #tick}),
 * disconnects ({@link #left}) and shutdown ({@link #stop}), supplying the actual
 * byte transport through {@link #useSender}.
 */
public final class ServerSide {

    /**
     * At the standard 20 ticks per second, a check every 40 ticks runs every two seconds.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /** Players who left with a non-NONE status; cleared after the resync broadcast. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players who left with a non-empty projection; cleared after the resync broadcast. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated holograph events waiting to be relayed on the next tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    /** Cached Entity level field — resolved once so we don't reflect per event. */
    private static volatile Field entityLevelField;
    /**
     * Set after the first scan even when no Level field was found, so the scan runs only once.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    /**
     * Null until useSender is called; every send site checks it and skips sending while it is
     * unset.
     */
    private static PacketSender sender;
    private static boolean started;
    /**
     * Incremented before the modulo test, so the first reload check happens on the 40th tick.
     */
    private static int ticks;

    private ServerSide() {}

    /** Directory used for the core's configuration file. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Installs the loader-specific packet transport. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** The shared core; starts it (loading config) on first access. */
    public static synchronized StatusServer core() {
        // started is set before start is attempted, so if configDir is still null the core is
        // never started with a config file. init must therefore come before the first core() call.
        // The method is synchronized so that concurrent first calls start the core only once.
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

    /** Ingests a custom payload received from {@code player}. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Using core() here means a client frame arriving before any tick also starts the core.
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // Kind 5 is a social interaction, validated and queued for the next tick.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before the relay processes the frame, so it reflects whether this player counted as
        // modded earlier.
        boolean firstTime = !relay.hasMod(id);
        // Rejected frames end here with no reply.
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        // On the first accepted frame, the player receives every active status and projection,
        // split into as many packets as the split methods produce. This way it sees the current
        // state without waiting for changes.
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

    /** Per-tick work: detect, expire, broadcast changes, clean up. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            // Riding players report only head rotation, not position.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            // Container activity is updated every tick, before updatePlayer is called with the
            // core settings.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // Advances the relay's time-based state after this tick's detector input.
        relay.tick(now);

        // Copied into a new list because entries for departed players are appended below.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            // Each departed player gets one NONE entry and is then dropped from the set, so its
            // clear is sent once.
            it.remove(); // ConcurrentHashMap key-set iterator supports removal
        }
        // Sending needs at least one update, an installed sender and someone online. Only players
        // the relay marks as modded receive packets, and all of them get the same split packets.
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

        // Holographic-projection broadcasts: same delta-only policy as statuses.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> it1 = LEFT_PROJECTIONS.iterator();
        while (it1.hasNext()) {
            UUID leftId = it1.next();
            // Only ids whose projection is still empty get the explicit wire clear.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it1.remove();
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

        // Relay social interactions to the actor, the target and nearby modded viewers.
        HoloState.Event ev;
        // The queue is drained even with no sender, so events never carry over to later ticks.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // The event is dropped if either player is offline or a spectator, or the target is
            // invisible.
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            // Both players must be in the same Level instance. A null level, which occurs whenever
            // no Level field was found, drops the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // The actor must be within 6 blocks of the target, a squared distance of at most 36.
            // An offset of (4, 0, 5) gives 41 and is dropped.
            if (adx * adx + ady * ady + adz * adz > 6.0 * 6.0) {
                continue;
            }
            // KNOCK_AFK is relayed only when the target currently has the AFK flag or is showing
            // the IDLE_CARD layout.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            // One encoded packet is built per event and reused for every viewer.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // The actor and target always receive the event if they are modded, whatever their
                // level or distance.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                double vdx = viewer.getX() - target.getX();
                double vdy = viewer.getY() - target.getY();
                double vdz = viewer.getZ() - target.getZ();
                // Other modded viewers in the target's level receive it within 24 blocks of the
                // target, a squared distance of at most 576.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 24.0 * 24.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        VanillaBridge.tick(server, core, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // The relay and the detector both drop ids that are no longer in the player list.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /**
     * Call when a player disconnects. Drops the player's state and schedules a
     * one-time NONE status / empty projection broadcast for viewers.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Checked before relay.remove drops the player's state. A player with no status or no
        // projection needs no clear for it.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Call on server stop to drop all pending and per-player state. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that rejects every id empties the detector and the relay.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** The player's level, via a cached reflective lookup of Entity's level field. */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Takes the first field declared on Entity whose type is exactly Level and opens it
            // for reflective access.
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
        if (f != null) {
            // A failed read is treated like a missing level and returns null.
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                // fall through
            }
        }
        return null;
    }

    /** Loader-specific transport for status wire frames. */
    public interface PacketSender {

        /** Sends {@code data} (a status wire frame) to {@code player}. */
        void send(ServerPlayer player, byte[] data);
    }
}
