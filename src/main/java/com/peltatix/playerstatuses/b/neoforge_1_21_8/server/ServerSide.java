/*
 * Server half of the mod: it relays status and projection bytes between mod clients, feeds each
 * player's pose and open menu to the detector every tick, and broadcasts what changed. Client
 * messages arrive through onClientMessage, while tick does all broadcasting. Tick also flushes
 * players recorded by left and drains the interaction events queued from packets. The lazily
 * started StatusServer returned by core is shared by all of these. Sending goes through the
 * PacketSender set by useSender, and nothing is sent while it is null.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.MenuActivities;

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

/** Server-side orchestration: packet relay, detection and cleanup of players who left. */
public final class ServerSide {
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /**
     * Every 40 server ticks, about two seconds at 20 ticks per second, the config is reloaded and
     * offline players are pruned.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Players who left with a visible status; tick broadcasts a NONE entry for each one and drains
     * the set.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players who left with a projection; tick may send an empty projection for each one and
     * drains the set.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Interaction events awaiting the server tick (validation happens there too). */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Level field of Entity, found by reflection once; entityLevelResolved records that the search
     * ran, even if it found nothing.
     */
    private static volatile Field entityLevelField;
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    private static int ticks;

    private ServerSide() {}

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * The core starts on the first call only and reads playerstatuses-server.properties from the
     * config directory. If init was never called, the core is returned unstarted and later calls
     * do not retry.
     */
    public static synchronized StatusServer core() {
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses-server.properties"));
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
        UUID id = player.getUUID();
        // Message kind 5: interaction packet, validated and queued for the server tick instead of relayed.
        if (StatusMessages.peekKind(data) == 5) {
            // An interaction that fails validation yields null and is dropped.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Checked before the relay handles this message, so firstTime reflects the state before
        // this packet.
        boolean firstTime = !relay.hasMod(id);
        // A message the relay rejects stops here, so a rejected first message triggers no initial
        // state.
        if (!relay.onClientMessage(id, data, now)) return;
        if (firstTime && sender != null) {
            // Newly seen mod client: send the full current state, split into packets.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (byte[] packet : StatusMessages.statusesSplit(active)) sender.send(player, packet);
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
            if (p.isPassenger()) {
                // Passengers only feed their head rotation, not their position.
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            // The menu and the per-player update run for every online player each tick, whether or
            // not that player has the mod.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);
        // Copied into a new list so that NONE entries for departed players can be appended.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // A departed player's NONE entry is sent once, in the same batch as the ordinary changes;
        // the set is emptied as it is read.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // With no sender or nobody online the updates are lost, because the changes and the
        // departure set were already drained.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) for (byte[] packet : packets) sender.send(p, packet);
            }
        }
        // Projection changes, plus clears for players who left, go only to players with the mod.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> leftIt = LEFT_PROJECTIONS.iterator();
        while (leftIt.hasNext()) {
            UUID leftId = leftIt.next();
            // An empty projection is sent only while the relay holds none for that id; the id
            // leaves the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            leftIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : projPackets) sender.send(p, packet);
                }
            }
        }
        // Interaction events: sent to the target, the sender, and mod viewers near the target.
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // Without a sender the queue is still drained, so events do not pile up.
            if (sender == null) continue;
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) continue;
            Level targetLevel = entityLevel(target);
            // Both players must be in the same level object. If the reflective lookup yields null,
            // every event is dropped.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Reject interactions from more than 6 blocks away.
            if (adx * adx + ady * ady + adz * adz > 6D * 6D) continue;
            // An AFK knock only applies to a target that is AFK or shows the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            // The target and the actor get the packet whenever they have the mod. Other mod
            // viewers must share the target's level and be within 24 blocks, compared as squared
            // distance against 576.
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) continue;
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) continue;
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 24D * 24D) continue;
                }
                sender.send(viewer, packet);
            }
        }
        VanillaBridge.tick(server, core, now);
        // For example, ticks 40, 80 and 120 run the check; ticks is never reset, not even by stop.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Both prunings keep only the ids the player list still resolves to an online player.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    /**
     * Only records ids and drops tracked state; the broadcasts happen on the next tick. The status
     * and projection are tested before relay.remove(id), so the departing player's entries are
     * still there to read.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /**
     * Pending departures and events are discarded without sending. retainOnline with an
     * always-false predicate empties the detector and the relay. started stays true, so a later
     * core() call does not start the core again.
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
     * Reads the first Level-typed field declared on Entity through reflection. The search runs
     * only once; if no field is found or access fails, the result is null.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) return null;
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
        java.lang.reflect.Field f = entityLevelField;
        if (f != null) {
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                // Access check failed; fail closed (no cross-level relay).
            }
        }
        return null;
    }
}
