/*
 * Adapts the shared StatusServer core to a Forge server. Client messages enter through
 * onClientMessage and logouts through left; tick drives everything else. Each tick it runs passive
 * detection for online players, broadcasts changed statuses and shelter projections to mod users,
 * delivers queued holo events, and periodically reloads and prunes. The concurrent sets and queue
 * are filled by left and onClientMessage and drained only in tick. init and useSender must run
 * before the first core() or tick call: the core starts once, and sends are skipped while no
 * sender is set.
 */
package com.peltatix.playerstatuses.b.forge_1_19.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_19.MenuActivities;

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

public final class ServerSide {

    /**
     * Supplied by the loader layer through useSender; each call delivers one already encoded
     * packet to one player.
     */
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /**
     * Started lazily by core() and never restarted; stop() empties its relay but leaves it
     * started.
     */
    private static final StatusServer CORE = new StatusServer();
    /** Passive auto-status detector. */
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Ids of players who logged out while holding a non-empty status; the next tick turns them
     * into clear entries.
     */
    private static final Set<UUID> LEFT_PLAYERS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** HOLO: holo-ping events received from clients, broadcast from the tick (server thread). */
    private static final Queue<HoloState.Event> PENDING_EVENTS =
            new ConcurrentLinkedQueue<>();
    /** Players whose shelter projection must be cleared next flush (logged out with one). */
    private static final Set<UUID> LEFT_PROJECTIONS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** How often (ticks) the tick loop re-stats the properties file and retains online players. */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static Path configDir;
    /**
     * Stays null until useSender is called; every send site checks for null and skips sending.
     */
    private static PacketSender sender;
    private static boolean started;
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
     * The first call sets started even when configDir is still null, in which case CORE is never
     * started; init therefore has to come before the first call.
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
        // Wall-clock milliseconds, the same time base that tick passes to the relay.
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.m_20148_();
        // HOLO: kind 5 is an interaction event — validated by the relay and queued for
        // broadcast on the server thread (tick below); other kinds go to the relay.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before the relay handles the message, so only the first accepted message from a
        // player yields the full snapshot. A rejected message sends nothing.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        if (firstTime && sender != null) {
            // Send the current statuses and projections so the new player sees them immediately.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            // The split may produce several packets, each sent in order to this one player.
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
        // The same list serves detection, broadcasting and holo delivery, so every part of one
        // tick sees the same set of players.
        List<ServerPlayer> players = server.m_6846_().m_11314_();

        // Passive detection for every online player.
        for (ServerPlayer p : players) {
            UUID id = p.m_20148_();
            if (p.m_20159_()) {
                // While riding, only the head rotation is tracked.
                DETECTOR.onHeadPose(id, p.m_146908_(), p.m_146909_(), relay, now);
            } else {
                DETECTOR.onPose(id, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        p.m_146908_(), p.m_146909_(), relay, now);
            }
            // The open container is reported every tick, not only when it changes.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.f_36096_, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Runs after every detector update of this tick and before the changed entries are taken
        // below.
        relay.tick(now);

        // Changed entries from the relay are broadcast to mod users.
        List<StatusMessages.Entry> updates =
                new ArrayList<>(relay.takeChangedEntries(now));
        // Players who left still held a status — broadcast an explicit clear so no client
        // keeps showing them.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        // Each id is removed as it is read, so its clear goes out once; an id added during the
        // drain may be handled in this tick or the next.
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Sends only when there is something to send, a sender exists and someone is online;
        // players the relay does not list as mod users never get these packets.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.m_20148_())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }
        // Shelter projections: changed entries are broadcast, and shelters of players who
        // logged out get an explicit clear.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        // A clear is added only when the relay no longer holds a projection for the id; the id
        // leaves the set either way.
        Iterator<UUID> itProj = LEFT_PROJECTIONS.iterator();
        while (itProj.hasNext()) {
            UUID leftId = itProj.next();
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, HoloState.Projection.EMPTY));
            }
            itProj.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.m_20148_())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // HOLO interaction events: re-validate at delivery time — both players online, not
        // spectators, target not invisible, same level, within 6 blocks — then send to both
        // participants and to mod users within 24 blocks of the target.
        HoloState.Event event;
        // The queue is always drained, so events are discarded rather than kept while no sender is
        // set.
        while ((event = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.m_6846_().m_11259_(event.sender());
            ServerPlayer target = server.m_6846_().m_11259_(event.target());
            if (actor == null || target == null || actor.m_5833_() || target.m_5833_()
                    || target.m_20145_()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            // Levels are compared by identity; a null level for the target drops the event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.m_20185_() - target.m_20185_();
            double ady = actor.m_20186_() - target.m_20186_();
            double adz = actor.m_20189_() - target.m_20189_();
            // Squared distance is compared against 36.0 = 6 * 6. For example, offsets of 4, 0 and
            // 5 give 41, so the event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // AFK knocks only while the target is AFK or shows an idle card.
            if (event.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(event.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(event.target()).layout()
                            != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(event);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.m_20148_();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // The actor and the target receive the event wherever they stand, skipping the
                // level and range checks.
                if (vid.equals(event.target()) || vid.equals(event.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                double vdx = viewer.m_20185_() - target.m_20185_();
                double vdy = viewer.m_20186_() - target.m_20186_();
                double vdz = viewer.m_20189_() - target.m_20189_();
                // 24.0 * 24.0 = 576. A viewer 20 blocks away along one axis gives 400 and receives
                // the event.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 24.0 * 24.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        // Runs after this tick's broadcasts, with the same core and timestamp.
        VanillaBridge.tick(server, core, now);

        // On every 40th call, the properties are reloaded if they changed, and relay and detector
        // state is dropped for ids that are no longer online.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.m_6846_().m_11259_(id) != null);
            DETECTOR.retainOnline(id -> server.m_6846_().m_11259_(id) != null);
        }
    }

    /**
     * Reads a player's level through the first {@link Level}-typed field declared on
     * {@link Entity}, looked up once by reflection.
     */
    private static volatile Field entityLevelField;
    /**
     * Set after the search even when no field matched, so the search is not repeated.
     */
    private static volatile boolean entityLevelResolved;

    /**
     * If Entity declares no Level field, this returns null for every player, and tick then drops
     * every holo event at its level check. The first lookup is not synchronized, so concurrent
     * first calls just repeat the same search.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) return null;
        if (!entityLevelResolved) {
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
        if (f == null) return null;
        try {
            return (Level) f.get(player);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Detector and bridge state are dropped at once. The status and projection are checked before
     * relay.remove, so the next tick can still broadcast clears for them.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.m_20148_();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Only a non-empty status needs a clear; players without one are not queued.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /**
     * Empties every pending queue and, through predicates that match no id, all relay and detector
     * state. The core stays started, so a later server in the same process reuses it.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }
}
