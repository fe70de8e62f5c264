/*
 * Drives the server half once per tick. It feeds each online player's pose, riding state and open
 * container to the detector, advances the relay, and broadcasts changed statuses and projections
 * to players the relay marks as having the mod. Client messages arrive separately through
 * onClientMessage, which applies them or queues validated holo events; the next tick checks those
 * for world and distance before forwarding them. Disconnects queue cleared entries for the next
 * tick. Every RELOAD_CHECK_TICKS ticks the config is re-read and offline players are pruned.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.MenuActivities;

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
 * Server-side game driver. It owns the single {@link StatusServer} (config and
 * relay), the presence {@link ServerDetector} and the server-only {@link
 * VanillaBridge}, feeds the detector every player's pose and open container
 * each tick, and turns the relay state into packets sent through {@link
 * PacketSender} to players that have the mod.
 */
public final class ServerSide {

    /** Interval, in ticks, between config reload checks and pruning of offline players. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /** The loader's way to push bytes to one player. */
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /** Players whose cleared status is pushed to remaining players on the next tick. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players whose cleared projection is pushed to remaining players on the next tick. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated holo events from clients, forwarded during the next server tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Cache for the reflective world lookup in entityLevel. The resolved flag records that the
     * scan has run, whether or not a field was found.
     */
    private static volatile Field entityLevelField;
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    /**
     * Null until useSender is called, and while it is null every send path is skipped.
     */
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts server ticks for the periodic reload: with RELOAD_CHECK_TICKS at 40, the reload block
     * runs on ticks 40, 80, 120 and so on.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** The loader's config dir; the core starts lazily on first use. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Registers the loader's packet sender. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** The shared core, starting it on first call with the registered config dir. */
    public static synchronized StatusServer core() {
        // started is set even when no config dir was registered, so start is attempted at most
        // once. If the dir is null at that point, the core is returned without start being called.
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
     * Applies one client message and, on a player's first accepted message,
     * sends them the full current statuses and projections.
     */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // Holo interactions (kind 5) are validated and queued for the next server tick.
        if (StatusMessages.peekKind(data) == 5) {
            // Holo messages return here whatever the outcome, so they never count as a player's
            // first message and never trigger the initial snapshot. The concurrent queue lets tick
            // poll while this adds.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before the message is applied, so it shows whether the relay already had this
        // player marked as a mod user.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        // A new mod player gets the full active state, statuses first and then projections, each
        // split into as many packets as StatusMessages produces. Nothing is sent when the relay
        // rejected the message.
        if (firstTime && sender != null) {
            List<StatusMessages.Entry> active =
                    relay.activeEntries(now);
            for (byte[] packet :
                    StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            List<StatusMessages.ProjectionEntry> activeProj =
                    relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /**
     * Per-server-tick driver: feed poses and open containers to the detector,
     * forward the relay's changes to every mod player, push the cleared state
     * of players who just left, forward queued holo events, and periodically
     * reload config and prune.
     */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            if (p.isPassenger()) {
                // While riding, only the head rotation is reported.
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(),
                        p.getYRot(), p.getXRot(), relay, now);
            }
            DETECTOR.setOpenContainer(id,
                    MenuActivities.of(p.containerMenu, false), relay, now);
            // updatePlayer runs after this player's pose and container have been fed, and it uses
            // the live settings.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        relay.tick(now);

        // Changes are taken from the relay, and LEFT_PLAYERS is drained, before the send check.
        // When there is no sender or no one is online, these updates are discarded rather than
        // kept for a later tick.
        List<StatusMessages.Entry> updates =
                new ArrayList<>(relay.takeChangedEntries(now));
        // Each departed player becomes a NONE entry. Removing through the concurrent set's
        // iterator means an id added by left() during this loop is either sent now or kept for the
        // next tick.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(
                    it.next(), PlayerStatus.NONE));
            it.remove();
        }
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets =
                    StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                // The packet list is built once and reused for every player with the mod.
                if (relay.hasMod(p.getUUID())) {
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
            // The empty projection is sent only if the id still has no projection, so a player who
            // rejoined and set a new one is not cleared. The id leaves the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it1.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets =
                    StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Forward queued holo events: sender and target always receive them,
        // other mod players only when in the target's world and within 24 blocks.
        HoloState.Event ev;
        // The queue is drained every tick even without a sender, so events never carry over to a
        // later tick.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            if (actor == null || target == null
                    || actor.isSpectator() || target.isSpectator() || target.isInvisible()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue; // different or unreadable world
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Squared distance avoids a square root. Offsets of 4, 4 and 2 give 36, exactly 6
            // blocks, and pass; offsets of 4, 4 and 3 give 41 and are dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue; // sender farther than 6 blocks from the target
            }
            // AFK knocks only reach targets that are AFK or show an idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                boolean afkActive = relay.current(ev.target(), now).has(StatusFlag.AFK)
                        || relay.currentProjection(ev.target())
                                .layout() == HoloState.LayoutKind.IDLE_CARD;
                if (!afkActive) {
                    continue;
                }
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Sender and target skip the world and range checks but still need the mod. Other
                // viewers are measured from the target, and 576 is 24 squared, so an offset of 20,
                // 10, 10 (sum 600) is excluded.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }

        VanillaBridge.tick(server, core, now);

        // Relay and detector both drop ids the player list no longer resolves, so their per-player
        // state covers only online players.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id1 -> server.getPlayerList().getPlayer(id1) != null);
            DETECTOR.retainOnline(id1 -> server.getPlayerList().getPlayer(id1) != null);
        }
    }

    /** {@code player} disconnected: drop their state and queue their cleared status and projection. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Cleared entries are queued only for players who showed a status or projection. Both
        // checks read the relay before remove() erases the player, which is why remove comes last.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Server stopping: forget everyone. */
    public static void stop() {
        // Pending departures and holo events are discarded without being sent. A predicate that
        // rejects every id empties both the detector and the relay.
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * A player's current world, read reflectively through the first
     * {@link Level}-typed field declared in {@link Entity}, resolved once.
     * Null when it cannot be read.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        // Scans only fields declared directly on Entity and matches the exact type Level, not
        // subclasses. The first match is made accessible and cached.
        if (!entityLevelResolved) {
            for (Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            // Set even when no field matched, so the scan runs only once and every later call
            // returns null.
            entityLevelResolved = true;
        }
        Field f = entityLevelField;
        if (f != null) {
            try {
                // On access failure this returns null, which callers treat as an unreadable world,
                // skipping the event or the viewer.
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }
}
