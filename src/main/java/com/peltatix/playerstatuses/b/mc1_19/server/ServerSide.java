/*
 * Connects the server's tick loop and packet hooks to the shared StatusServer and ServerDetector.
 * onClientMessage hands most client bytes to the relay and queues validated interaction events in
 * PENDING_EVENTS. left() records departing players in LEFT_PLAYERS and LEFT_PROJECTIONS. tick()
 * then feeds each player's pose into the detector, turns the relay's changed entries and both
 * departure sets into broadcasts for modded players, delivers queued events, and runs
 * VanillaBridge. init() and useSender() must come before traffic: core() reads configDir only on
 * its first call, and every send is skipped while sender is null.
 */
package com.peltatix.playerstatuses.b.mc1_19.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_19.MenuActivities;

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

/**
 * Dedicated-server glue: wires the shared {@link StatusServer} core to
 * Minecraft 1.19.
 *
 * <ul>
 *   <li>incoming client messages: {@link #onClientMessage}</li>
 *   <li>periodic work + reload + emission: {@link #tick}</li>
 *   <li>outgoing packets: a {@link PacketSender} installed via {@link #useSender}</li>
 * </ul>
 */
public final class ServerSide {
    /** Call {@code reloadIfChanged} ~every 2 s at 20 TPS. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * One core for the whole JVM; it is not started here but on the first core() call.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Players that had a non-NONE status when they disconnected, awaiting one
     * reset broadcast to every modded client (so nobody is stuck showing a
     * marker for a player who left). Filled by {@link #left}, drained on the
     * next {@link #tick}.
     */
    private static final Set<UUID> LEFT_PLAYERS =
            Collections.newSetFromMap(
                    new ConcurrentHashMap<UUID, Boolean>());
    /**
     * Players who left while showing a projection; drained by tick() like LEFT_PLAYERS. The
     * concurrent set lets left() add while tick() iterates and removes.
     */
    private static final Set<UUID> LEFT_PROJECTIONS =
            Collections.newSetFromMap(
                    new ConcurrentHashMap<UUID, Boolean>());
    /** Server-validated click interactions queued by {@link #onClientMessage}, handled on the next tick. */
    private static final Queue<HoloState.Event> PENDING_EVENTS =
            new ConcurrentLinkedQueue<HoloState.Event>();
    /** The first {@code class_1937}-typed field declared on {@code class_1297},
     *  found reflectively on first use. */
    private static volatile Field entityLevelField;
    /**
     * Set after the first lookup even when no field matched, so a failed search is not repeated.
     */
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    private static int ticks;

    private ServerSide() {
    }

    /** Where {@code playerstatuses-server.properties} lives (the config dir). */
    public static void init(Path config) {
        configDir = config;
    }

    /** Install the outgoing-packet sender. */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** The shared core, started lazily on first use. */
    public static synchronized StatusServer core() {
        // started is set before start() runs, so if configDir is still null on the first call, the
        // properties file is never loaded later; init() has to come first.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** The shared detection core. */
    public static ServerDetector detector() {
        return DETECTOR;
    }

    /**
     * A packet arrived from a client. Interaction packets are validated by the relay and
     * queued for the next tick; everything else goes to {@link StatusRelay#onClientMessage}.
     * On the first accepted packet from a player, the server also sends that player the
     * statuses and projections currently shown.
     */
    public static void onClientMessage(class_3222 player, byte[] data) {
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5 goes to validateInteract instead of the relay's normal handler. Rejected events
        // (null) are dropped, and accepted ones wait for tick(), which applies the world and range
        // checks.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event event = relay.validateInteract(id, data, now);
            if (event != null) PENDING_EVENTS.add(event);
            return;
        }
        // Read before relay.onClientMessage handles the packet, so it tells whether the player
        // counted as modded before this message.
        boolean firstTime = !relay.hasMod(id);
        // The catch-up runs only when the relay accepted the packet, the player was not modded
        // before, and a sender is installed.
        if (!relay.onClientMessage(id, data, now) || !firstTime || sender == null) return;
        // First modded packet: catch them up on the currently shown statuses + projections.
        List<StatusMessages.Entry> active = relay.activeEntries(now);
        // A long list can split into several packets; each one goes, in order, to this player
        // alone.
        for (byte[] packet : StatusMessages.statusesSplit(active)) sender.send(player, packet);
        List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
        for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
            sender.send(player, packet);
        }
    }

    /**
     * Per server tick: run the detection core over every player, update the relay, and
     * broadcast changed statuses and projections (plus resets for players who left) to all
     * players running the mod. Then deliver validated interaction events to nearby modded
     * players, update the vanilla tab-list labels via {@link VanillaBridge}, and every
     * {@link #RELOAD_CHECK_TICKS} ticks reload the settings if changed and drop state of
     * players no longer online.
     */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        // One snapshot of the online list serves detection, broadcasting and event delivery for
        // this tick.
        List<class_3222> players = server.method_3760().method_14571();

        for (class_3222 p : players) {
            UUID id = p.method_5667();
            // When method_5765() holds, only method_36454 and method_36455 reach onHeadPose;
            // otherwise onPose also gets the three coordinates.
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(),
                        p.method_36454(), p.method_36455(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            // Runs after the pose and container input, so the detector works on this tick's data;
            // relay.tick then runs once for all players.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);

        // Broadcast statuses that changed or expired since the last tick, plus a NONE reset
        // for anyone who logged out while shown.
        List<StatusMessages.Entry> updates = new ArrayList<StatusMessages.Entry>(relay.takeChangedEntries(now));
        // Iterating with remove drains the set; an id that left() adds during the loop may not be
        // seen by this iterator and then waits for the next tick.
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // With nobody online, the drained resets are discarded, since no client is left to show a
        // marker. Players without the mod are skipped.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (!relay.hasMod(p.method_5667())) continue;
                for (byte[] packet : packets) sender.send(p, packet);
            }
        }

        // Same pattern for projections: changed entries, and an empty projection for anyone
        // who logged out showing one.
        List<StatusMessages.ProjectionEntry> projUpdates
                = new ArrayList<StatusMessages.ProjectionEntry>(relay.takeChangedProjectionEntries());
        Iterator<UUID> pit = LEFT_PROJECTIONS.iterator();
        while (pit.hasNext()) {
            UUID leftId = pit.next();
            // The EMPTY entry is added only when the relay now reports no projection for that id;
            // either way the id leaves the set.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            pit.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (!relay.hasMod(p.method_5667())) continue;
                for (byte[] packet : projPackets) sender.send(p, packet);
            }
        }

        // Interaction events: the actor must be within 6 blocks of the target in the same
        // world; viewers other than the two parties must be within 24 blocks of the target.
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // With no sender, queued events are still polled, so they are thrown away rather than
            // kept.
            if (sender == null) continue;
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // An event is dropped when either party is offline, when method_7325() holds for
            // either, or when method_5767() holds for the target.
            if (actor == null || target == null || actor.method_7325() || target.method_7325()
                    || target.method_5767()) continue;
            class_1937 targetLevel = entityLevel(target);
            // A null target world skips the event, since there is no level to compare with.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.method_23317() - target.method_23317();
            double ady = actor.method_23318() - target.method_23318();
            double adz = actor.method_23321() - target.method_23321();
            // Comparing the squared distance with 36 avoids a square root: offsets 4, 0 and 5 give
            // 41 > 36 and the event is dropped, while 3, 0 and 4 give 25 and pass.
            if (adx * adx + ady * ady + adz * adz > 36.0D) continue;
            // KNOCK_AFK goes through only when the target has the AFK flag or its projection uses
            // the IDLE_CARD layout.
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                boolean afk = relay.current(ev.target(), now).has(StatusFlag.AFK);
                boolean glass = relay.currentProjection(ev.target()).layout() == HoloState.LayoutKind.IDLE_CARD;
                if (!afk && !glass) continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) continue;
                // Actor and target get the packet whenever they are modded, with no world or
                // distance check.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) continue;
                double vdx = viewer.method_23317() - target.method_23317();
                double vdy = viewer.method_23318() - target.method_23318();
                double vdz = viewer.method_23321() - target.method_23321();
                // 576 is 24 squared: a viewer 20 blocks off horizontally and 10 up gives 500 and
                // receives it, while 20 and 15 give 625 and it does not.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0D) {
                    sender.send(viewer, packet);
                }
            }
        }

        VanillaBridge.tick(server, core, now);
        // ticks rises once per call, so this block and the next first run on the 40th call and
        // then on every 40th call.
        if (++ticks % RELOAD_CHECK_TICKS == 0) core.reloadIfChanged();
        if (ticks % RELOAD_CHECK_TICKS == 0) {
            // Drops relay and detector state for every id that the player list no longer resolves.
            relay.retainOnline(candidate -> server.method_3760().method_14602(candidate) != null);
            DETECTOR.retainOnline(candidate -> server.method_3760().method_14602(candidate) != null);
        }
    }

    /** A player logged out: drop their detection state, tab-list label bookkeeping,
     *  and their live status. If they currently SHOW one, queue a reset
     *  broadcast (drained next tick) so none of the clients keep the marker. */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Both checks read the relay before relay.remove(id) below, so they see the status and
        // projection the player had while online.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** Server is stopping: drop the left-player queues, pending events, detection state,
     *  relay state, and tab-list label bookkeeping. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that rejects every id empties the detector and the relay through their
        // retain methods.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** World of the player for the interaction range checks, read through
     *  {@link #entityLevelField}. Null when unbound. */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) return null;
        if (!entityLevelResolved) {
            // Takes the first class_1937-typed field declared on class_1297. If none is found,
            // every player yields null and tick() skips every interaction event.
            for (Field field : class_1297.class.getDeclaredFields()) {
                if (field.getType() == class_1937.class) {
                    field.setAccessible(true);
                    entityLevelField = field;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        Field field = entityLevelField;
        if (field != null) {
            try {
                return (class_1937) field.get(player);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }

    /** Sends an outgoing packet to one player. */
    public interface PacketSender {
        void send(class_3222 player, byte[] packet);
    }
}
