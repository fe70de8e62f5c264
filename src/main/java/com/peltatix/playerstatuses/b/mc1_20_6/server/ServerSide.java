/*
 * Connects the server to a shared detector and status relay. Each tick it feeds every player's
 * pose and open menu in, then sends batched status, projection and interaction packets to the
 * players the relay marks as modded. Client messages and departures only touch the relay or the
 * concurrent queue and sets, which tick drains on its next call. The core is started lazily by the
 * first core() call, so init must run first, and nothing is sent until useSender supplies a
 * sender.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_20_6.MenuActivities;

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

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerSide {

    /** Re-check the server properties file for edits every 40 ticks (about two seconds). */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single shared core whose relay holds statuses, projections and mod flags; it is only started
     * through core().
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /** Players who left while still showing a status; broadcast NONE on the next server tick. */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    /** Players who left while owning a projection; broadcast an empty projection on the next server tick. */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    /** Validated holo interactions to broadcast, filled by onClientMessage, drained on the server tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<HoloState.Event>();

    /** Lazily resolved world field of class_1297, found by type so its name does not matter. */
    private static volatile Field entityLevelField;
    /**
     * Set after the one field scan whether or not a match was found, so a missing field is not
     * searched for again.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    private static PacketSender sender;
    /**
     * Read and written only inside the synchronized core(); stop() does not reset it, so start
     * runs at most once.
     */
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /**
     * If configDir is still null here, started is set anyway and the properties file is never
     * loaded, even if init is called later.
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

    /**
     * A byte payload arrived from a player. Always validate server-side.
     *
     * <p>Interaction messages (kind 5) are validated here and queued for broadcast on the
     * server tick; any other kind goes to the relay.
     */
    public static void onClientMessage(class_3222 player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5 interactions never reach relay.onClientMessage; a rejected one (null event) is
        // dropped silently, and an accepted one waits for the tick to check worlds and distances.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Read before the relay handles the message, so only the first accepted message from a
        // player the relay did not yet know as modded triggers the catch-up below.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        // The newcomer alone gets every active status and projection, split into as many packets
        // as StatusMessages needs, so it does not have to wait for later changes.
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

    /** Called every server tick: detection, expiry, offline sync and hot reload. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // When method_5765 holds, only the head angles are passed on; otherwise the full
            // position and angles are.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(),
                        p.method_36455(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Runs after every player's detector update, so the changes from this tick are in place
        // before they are taken below.
        relay.tick(now);

        // Changed statuses plus a NONE entry for each player queued by left(); the departure set
        // is emptied as it is read.
        List<StatusMessages.Entry> updates = new ArrayList<StatusMessages.Entry>(relay.takeChangedEntries(now));
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Only players the relay marks as modded get the packets, and the same split packet list
        // is reused for each of them.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Drain projection (holo) changes: one broadcast batch per tick, plus departure hides.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<StatusMessages.ProjectionEntry>(
                relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it1 = LEFT_PROJECTIONS.iterator(); it1.hasNext(); ) {
            UUID leftId = it1.next();
            // A hide is added only while the relay reports no projection for that id; the id
            // leaves the set either way.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it1.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Drain validated holo interactions: the actor must be in the target's world within
        // 6 blocks; delivered to both of them and to modded viewers within 24 blocks.
        HoloState.Event ev;
        // The queue is always fully drained, so events that fail a check or arrive while sender is
        // null are discarded, not retried.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            // Both players are looked up again by UUID at tick time, since either may have left
            // after the event was queued.
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            if (actor == null || target == null || actor.method_7325() || target.method_7325()
                    || target.method_5767()) {
                continue;
            }
            // A null level for the target, or an actor in a different level object, drops the
            // event.
            class_1937 targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // Squared distance against 36, i.e. 6 blocks: an offset of (4, 0, 5) gives 16 + 25 =
            // 41 and drops the event, while (3, 2, 4) gives 29 and passes.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;
            }
            // KNOCK_AFK is only delivered while the target is AFK or shows the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Actor and target get the event without the viewer range check, but only if they
                // are modded.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) {
                    continue;
                }
                double vdx = viewer.method_23317() - target.method_23317();
                double vdy = viewer.method_23318() - target.method_23318();
                double vdz = viewer.method_23321() - target.method_23321();
                // 576 is 24 squared: a viewer offset of (20, 0, 13) gives 400 + 169 = 569 and
                // receives it, while (20, 0, 14) gives 596 and does not.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
                    sender.send(viewer, packet);
                }
            }
        }

        VanillaBridge.tick(server, core, now);

        // Every 40th call the properties file is re-read if it changed, and the relay and detector
        // drop every id whose UUID lookup finds no online player.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /**
     * The status and projection checks read the relay before relay.remove(id) at the end, so their
     * order matters; the broadcasts themselves happen on the next tick.
     */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            // Showing a status: have it cleared for the remaining players next tick.
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            // Projecting a holo: have it hidden for the remaining players next tick.
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Forget volatile tracking so nothing leaks across a server stop or into the next one. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // An always-false predicate empties the detector and the relay; started and ticks are left
        // as they are, so core() will not start CORE again.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * Resolve a player's world reflectively: the field is located once by its type
     * ({@link class_1937}) on {@link class_1297}, so the match is not name-based.
     * Failure degrades to "not in range" rather than crash.
     */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Takes the first declared field of type class_1937 on class_1297 itself, not on its
            // superclasses, and makes it accessible.
            for (Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        // With no matching field every call returns null, so every queued interaction is dropped
        // at the level check.
        Field f = entityLevelField;
        if (f == null) {
            return null;
        }
        try {
            return (class_1937) f.get(player);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /** Function that writes a payload to a player. */
    public interface PacketSender {
        void send(class_3222 player, byte[] data);
    }
}
