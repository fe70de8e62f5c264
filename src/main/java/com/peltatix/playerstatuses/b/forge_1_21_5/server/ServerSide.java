/*
 * Runs the server half: it validates and relays status messages from mod clients, feeds each
 * player's pose and open container to a detector every tick, and pushes changes to every online
 * player that has the mod. The changes are statuses, projection layouts and holo gesture events.
 * State is static and shared between channel work and the server tick. Logouts and gesture events
 * are parked in concurrent collections and drained on the next tick. init must be called before
 * the first core() call, because core() starts the status server only once, using the config path
 * known at that moment.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_21_5.MenuActivities;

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

/** Server logic: message validation, relay, tick loop, periodic config reload. */
public final class ServerSide {
    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /**
     * Every 40th tick, the config file is checked for changes and players who are no longer online
     * are pruned.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Players whose status must be cleared on clients; left fills it and tick drains it.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players who left while they had a projection; tick drains it.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Validated holo gestures waiting to be relayed on the next tick.
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    // Reflective Entity level field, cached in entityLevel().
    private static volatile java.lang.reflect.Field entityLevelField;
    /**
     * Set after the first scan even if no field matched, so the scan is never repeated.
     */
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts tick calls, used against RELOAD_CHECK_TICKS.
     */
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
     * Synchronized so channel work and the tick cannot both start the core; if configDir is null,
     * the flag is still set and the core is returned without being started.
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
        UUID id = player.getUUID();
        // Holo gestures are validated now and relayed on the next tick.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Read before onClientMessage, which may record the mod for this player, so that the first
        // accepted message can be recognised.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) return;
        // A newly seen mod client receives a full snapshot of active statuses and projections,
        // split across as many packets as StatusMessages produces, and only that player receives
        // it.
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
            // Passengers report only their head rotation; others the full pose.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(),
                    p.getYRot(), p.getXRot(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // relay.tick runs after all players are fed and before the changed entries are taken, so
        // this tick's changes go out in this tick's packets.
        relay.tick(now);

        // Relay status changes to the clients that run the mod.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Each departed player becomes a NONE entry so mod clients clear its status; the set is
        // emptied as it is read.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Packets are built once and sent only to players the relay marks as running the mod.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : packets) sender.send(p, packet);
                }
            }
        }

        // Projection layout changes, relayed the same way.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> leftProjIt = LEFT_PROJECTIONS.iterator();
        while (leftProjIt.hasNext()) {
            UUID leftId = leftProjIt.next();
            // If the player has a projection again by this tick, no EMPTY entry is sent for it;
            // the id is removed either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, com.peltatix.playerstatuses.HoloState.Projection.EMPTY));
            }
            leftProjIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : projPackets) sender.send(p, packet);
                }
            }
        }

        // Holo gestures: range is re-checked with live coordinates, then the
        // event goes to the actor, the target and mod clients near the target.
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // Without a sender, events are still drained and discarded, so the queue does not
            // grow.
            if (sender == null) continue;
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            if (actor == null || target == null) continue;
            if (actor.isSpectator() || target.isSpectator() || target.isInvisible()) continue;
            Level targetLevel = entityLevel(target);
            // A null level drops the event; this includes the case where the reflective lookup
            // found no field.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Squared distances avoid a square root; 36.0 is 6 blocks, so an offset of 4,4,2
            // (16+16+4=36) passes while 4,4,3 (41) does not.
            if (adx * adx + ady * ady + adz * adz > 36.0) continue;
            // A KNOCK_AFK event goes out only when the target is AFK or its projection uses the
            // IDLE_CARD layout.
            if (ev.action() == HoloState.Action.KNOCK_AFK && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) continue;
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) continue;
                // The actor and target always receive the event, at any distance; other mod
                // clients must be in the target's level within a squared distance of 576.0, which
                // is 24 blocks.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                } else if (entityLevel(viewer) == targetLevel) {
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz
                            <= 576.0) {
                        sender.send(viewer, packet);
                    }
                }
            }
        }

        // Called after all relay broadcasts for the tick, with the same core and timestamp.
        VanillaBridge.tick(server, core, now);

        // With RELOAD_CHECK_TICKS at 40 this runs on ticks 40, 80, 120 and so on, dropping relay
        // and detector entries for ids no longer in the player list.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(onlineId -> server.getPlayerList().getPlayer(onlineId) != null);
            DETECTOR.retainOnline(onlineId -> server.getPlayerList().getPlayer(onlineId) != null);
        }
    }

    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Only players who had a status are queued for a NONE broadcast, so leaving without a
        // status sends nothing.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        // The relay entry is removed only after the checks above, which read it.
        relay.remove(id);
    }

    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that keeps nothing empties the tracking in both the detector and the relay.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    // Reads the entity's Level field reflectively; the field is looked up once.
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
            }
        }
        return null;
    }
}
