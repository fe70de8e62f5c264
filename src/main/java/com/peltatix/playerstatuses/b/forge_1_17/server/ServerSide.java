/*
 * Static server half of the mod, driven by PlayerStatusesForge. init and useSender run at
 * construction, onClientMessage runs for each client packet, tick runs at the end of each server
 * tick, left runs on logout and stop runs on shutdown. CORE is started lazily on the first core()
 * call. Logout and holo interactions are recorded in concurrent collections and drained by the
 * next tick, which turns them into broadcasts to modded players. Detection feeds the relay, and
 * each tick sends only what changed.
 */
package com.peltatix.playerstatuses.b.forge_1_17.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_17.MenuActivities;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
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

//Server-side state: handles client messages, runs detection each tick and
//broadcasts status, projection and holo event updates to modded players.
public final class ServerSide {

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * UUIDs of players who left with a non-NONE status; tick sends NONE for each and removes it.
     */
    private static final Set<UUID> LEFT_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Same as LEFT_PLAYERS, for players who left with a projection.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = ConcurrentHashMap.newKeySet();
    /**
     * Interactions that passed validateInteract, waiting for the level and range checks in tick.
     */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    //Entity's Level field, looked up reflectively once.
    private static volatile Field entityLevelField;
    /**
     * Becomes true once the field scan has run, whether or not it found a field, so a failed scan
     * is not repeated.
     */
    private static volatile boolean entityLevelResolved;
    //Config reload and online pruning run every RELOAD_CHECK_TICKS ticks.
    private static final int RELOAD_CHECK_TICKS = 40;

    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    public static void init(Path config) {
        configDir = config;
    }

    //Sets the server -> client packet sender.
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * The first call starts CORE from playerstatuses-server.properties. If init never supplied a
     * directory, CORE is returned unstarted and started stays true, so start is never attempted
     * later.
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
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.m_142081_();
        //Holo interactions are validated by the relay, then queued and
        //range-checked on the next tick.
        if (StatusMessages.peekKind(data) == 5) {
            // A null result drops the interaction and nothing is sent back.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Read before onClientMessage, so it tells whether the relay knew this player as modded
        // before this message.
        boolean firstTime = !relay.hasMod(id);
        // A rejected message ends here, so a player is only greeted with a snapshot once the relay
        // accepts one of its messages.
        if (!relay.onClientMessage(id, data, now)) return;
        if (firstTime && sender != null) {
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            // The snapshot holds all active statuses, then all active projections, each split into
            // as many packets as StatusMessages produces, sent to this player only.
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
        List<ServerPlayer> players = server.m_6846_().m_11314_();

        for (ServerPlayer p : players) {
            UUID id = p.m_142081_();
            //Passengers report only their head rotation; their position
            //follows the vehicle.
            if (p.m_20159_()) {
                DETECTOR.onHeadPose(id, p.m_146908_(), p.m_146909_(), relay, now);
            } else {
                DETECTOR.onPose(id, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        p.m_146908_(), p.m_146909_(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.f_36096_, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Called after every player's detector update, so the changed entries taken below include
        // this tick's detection.
        relay.tick(now);

        //Broadcast changed entries, plus cleared statuses of players who left.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // A UUID added by left() during this loop is either sent now or stays in the set for the
        // next tick.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // With no sender or no players online, the updates are discarded, and the left-player
        // entries were already removed above.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.m_142081_())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID leftId = it.next();
            // Clearing is only broadcast if the relay now reports no projection for that UUID; the
            // UUID is removed either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(
                        leftId, HoloState.Projection.EMPTY));
            }
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.m_142081_())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // Events are still drained without a sender, so the queue cannot grow.
            if (sender == null) continue;
            ServerPlayer actor = server.m_6846_().m_11259_(ev.sender());
            ServerPlayer target = server.m_6846_().m_11259_(ev.target());
            if (actor == null || target == null) continue;
            // The event is dropped when m_5833_() is true for either player or m_20145_() is true
            // for the target.
            if (actor.m_5833_() || target.m_5833_() || target.m_20145_()) continue;
            Level targetLevel = entityLevel(target);
            // Levels are compared by identity. If no Level field was found, every event is dropped
            // here.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.m_20185_() - target.m_20185_();
            double ady = actor.m_20186_() - target.m_20186_();
            double adz = actor.m_20189_() - target.m_20189_();
            // The actor must be within 6 blocks of the target, compared squared against 36. An
            // offset of (3,4,0) gives 25 and passes; (3,4,4) gives 41 and is dropped.
            if (adx * adx + ady * ady + adz * adz > 6 * 6) continue;
            // KNOCK_AFK only goes through when the target has the AFK flag or its projection
            // layout is IDLE_CARD.
            if (ev.action() == HoloState.Action.KNOCK_AFK && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) continue;
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.m_142081_();
                if (!relay.hasMod(vid)) continue;
                // The actor and the target always receive the event if modded. Other viewers need
                // the target's level and must be within 24 blocks, where 576 is the squared limit.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) continue;
                    double vdx = viewer.m_20185_() - target.m_20185_();
                    double vdy = viewer.m_20186_() - target.m_20186_();
                    double vdz = viewer.m_20189_() - target.m_20189_();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 24 * 24) continue;
                }
                sender.send(viewer, packet);
            }
        }

        VanillaBridge.tick(server, core, now);

        // Every 40 ticks the config is reloaded if changed, and relay and detector state is
        // dropped for UUIDs no longer in the player list.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.m_6846_().m_11259_(id) != null);
            DETECTOR.retainOnline(id -> server.m_6846_().m_11259_(id) != null);
        }
    }

    /**
     * Detector and bridge state is removed at once. The relay is queried before removal, so a
     * clearing broadcast is scheduled only when there is something to clear.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.m_142081_();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        //The next tick broadcasts the cleared status and projection.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        // Must come last, because the two checks above read this player's relay entries.
        relay.remove(id);
    }

    /**
     * Drops queued work and all per-player state by retaining no UUIDs. CORE stays started and
     * started stays true, so core() never starts it again.
     */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * Uses the first Level-typed field that getDeclaredFields returns for Entity, found on the
     * first call and cached.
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
     * Set through useSender; PlayerStatusesForge supplies one that sends a play-to-client packet
     * to the given player.
     */
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }
}
