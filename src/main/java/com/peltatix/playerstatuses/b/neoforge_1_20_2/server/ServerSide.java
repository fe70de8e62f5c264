/*
 * Runs the server side of the status system on a shared StatusServer core and ServerDetector; a
 * PacketSender supplied by the loader is its only way to reach clients. Client payloads enter
 * through onClientMessage: interaction events are validated and queued, and any other payload
 * feeds the relay and, on a player's first message, triggers a full snapshot. Each server tick
 * feeds every player's pose and open menu to the detector and advances the relay. The tick then
 * broadcasts changed statuses and projections plus resets for departed players, and delivers
 * queued interactions that pass level and reach checks. left and stop drop per-player and runtime
 * state, and init and useSender must run before the first core or tick call for config loading and
 * sending to happen.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.MenuActivities;

import java.lang.reflect.Field;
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

/**
 * The server core for NeoForge. Owns the status engine and the activity detector; the loader
 * only supplies a packet sender and calls the event hooks.
 */
public final class ServerSide {
    /**
     * tick reloads the config if it changed and prunes offline players every 40 ticks, which is
     * two seconds at the normal 20 ticks per second.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Departed players whose status was not NONE. left adds them, and the next tick turns each
     * into a NONE entry and removes it through the iterator, which a concurrent set allows while
     * adds may still arrive.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Departed players who had a projection. The next tick drains them into EMPTY projection
     * entries.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated-on-receipt interaction events waiting for the server thread's next tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /** The entity's level field, looked up reflectively on first use. */
    private static volatile Field entityLevelField;
    /**
     * Set once the lookup has run, even when no field was found, so the search is never repeated.
     * In that case the field stays null and entityLevel returns null.
     */
    private static volatile boolean entityLevelResolved;

    private static java.nio.file.Path configDir;
    /**
     * Null until useSender is called. While it is null, nothing is sent and queued interaction
     * events are discarded.
     */
    private static PacketSender sender;
    /**
     * Guarded by core()'s lock. Once it is set, core() never loads the config again.
     */
    private static boolean started;
    /**
     * Counts ticks for the RELOAD_CHECK_TICKS cadence; stop does not reset it.
     */
    private static int ticks;

    private ServerSide() {}

    /** Call once at mod construction with the loader's config directory (FML-specific, so passed in). */
    public static void init(java.nio.file.Path config) {
        configDir = config;
    }

    /** Supplies how Plugin Message packets reach a player's client; the loader implements this. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    // The config is loaded lazily, the first time anything asks for the core.
    public static synchronized StatusServer core() {
        // started is set before configDir is checked. If core() runs before init has supplied a
        // directory, the core is returned unstarted and no later call will start it.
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
     * Feeds a client → server Plugin Message into the core (its kind dispatches between the status
     * hello and the hologram-interaction event) and, on a player's first message, sends the current
     * statuses and projections back to them.
     */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        // A single timestamp serves the whole message, so validation and the snapshot use the same
        // instant.
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // Kind 5: hologram interaction event
        if (StatusMessages.peekKind(data) == 5) {
            // Queued for the server thread's next tick, which checks reach and level before
            // rebroadcasting or dropping it.
            HoloState.Event event = relay.validateInteract(id, data, now);
            // When validateInteract returns null the event is dropped; accepted events wait in
            // PENDING_EVENTS for the next tick.
            if (event != null) {
                PENDING_EVENTS.add(event);
            }
            return;
        }
        // Read before the message is fed to the relay, so it reflects whether the player was known
        // before this message arrived.
        boolean firstTime = !relay.hasMod(id);
        // No snapshot goes out for a message the relay rejects.
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        if (firstTime && sender != null) {
            // The new client receives every active status and every active projection, each split
            // into as many packets as StatusMessages needs, and sent only to this player.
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

    /** Once per server tick: detect activity, broadcast changed statuses and projections, deliver interaction events. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            // Mounted players only feed their head rotation, not their position.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(),
                        p.getYRot(), p.getXRot(), relay, now);
            }
            // The open container menu feeds the activity too.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            // Runs after this tick's pose and menu inputs, so the update works from current data.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // The relay advances only after every player has been fed, and before the changes are
        // collected below.
        relay.tick(now);

        // Copied into a new list because entries for departed players are appended to it.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Packets are built once and sent only to players the relay records as having the mod.
        // Nothing is built when there are no updates, no sender or no players online.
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
        // The changed hologram projections plus subjects who just logged out (projection reset
        // to empty), broadcast the same way.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID leftId = it.next();
            // The EMPTY reset is sent only while the id still has no projection, and the id leaves
            // the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, com.peltatix.playerstatuses.HoloState.Projection.EMPTY));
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
        // Drain the interaction events accepted on the network thread. Each one needs actor and
        // target online, visible, in the same level and within reach; it then goes to both of them
        // and to other mod users in the target's level near the target.
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // Without a sender, each event is still polled and discarded, so the queue does not
            // carry events into later ticks.
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // The event is dropped if the actor or target is offline, either is a spectator, or
            // the target is invisible.
            if (actor == null || target == null || actor.isSpectator()
                    || target.isSpectator() || target.isInvisible()) {
                continue;
            }
            net.minecraft.world.level.Level targetLevel = entityLevel(target);
            // Levels are compared by identity. A null level, which comes from a failed reflective
            // lookup, also drops the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Actor and target must be within 6 blocks, since 36 is 6 squared. For example,
            // offsets of 4, 4 and 2 give 36 and pass, while 4, 4 and 3 give 41 and fail.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // An AFK knock is only delivered when the target is AFK or shows the idle card.
            if (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(com.peltatix.playerstatuses.StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout()
                        != com.peltatix.playerstatuses.HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            // Encoded once and reused for every viewer.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet); // target and actor always receive it
                    continue;
                }
                // Other viewers must be in the target's level and within 24 blocks of the target
                // (576 is 24 squared).
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                double vdx = viewer.getX() - target.getX();
                double vdy = viewer.getY() - target.getY();
                double vdz = viewer.getZ() - target.getZ();
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        VanillaBridge.tick(server, core, now);

        // The pre-increment makes the first check happen on tick 40, then on tick 80, and so on.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Pruning keeps only the ids that getPlayer still finds online.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /** A player disconnected: drop its tracking and queue clearing broadcasts for its status and projection. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Both checks must run before relay.remove at the end of this method. Only an id with a
        // status other than NONE, or with a projection, is queued for a reset broadcast.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Server stopping: drop runtime state. */
    public static void stop() {
        // Clears the departure and event queues, then empties detector and relay tracking by
        // keeping no id. started and the loaded config stay as they are.
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Sends outbound packets to a player; implemented per loader. */
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /** The entity's level via reflection on the first {@code Level} field of {@code Entity}. */
    private static net.minecraft.world.level.Level entityLevel(ServerPlayer player) {
        // Returns null for a null player, when Entity declares no field of type Level, or when
        // reading the field fails.
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Only fields declared directly on Entity are scanned, and the first one whose type is
            // exactly Level is taken; a field typed as a subclass of Level would not match.
            for (Field f : net.minecraft.world.entity.Entity.class.getDeclaredFields()) {
                if (f.getType() == net.minecraft.world.level.Level.class) {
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
            return (net.minecraft.world.level.Level) f.get(player);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
