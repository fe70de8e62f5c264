/*
 * Ties the platform server to the shared status core. onClientMessage takes packets from modded
 * clients, tick runs every server tick, left handles disconnects, and stop clears the session.
 * tick is the only consumer of three hand-off collections: LEFT_PLAYERS and LEFT_PROJECTIONS,
 * filled by left, and PENDING_EVENTS, filled by onClientMessage. Each tick feeds every online
 * player's pose and open container to the detector. It then sends changed statuses, changed
 * projections and checked interaction events, but only to players the relay reports as having the
 * mod. init must run before the first core() call, because the core is started once, with whatever
 * config directory is set at that moment.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_19_4.MenuActivities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The server-side orchestrator. The loader entrypoint forwards init, tick,
 * packet-receive and disconnect calls to this.
 *
 * <p>Session-wide state lives in statics. Packet sending is injected via {@link
 * PacketSender} so this class stays free of any loader networking API.
 */
public final class ServerSide {

    /** Sends one packet to one player. */
    public interface PacketSender {
        /**
         * The whole byte array is one packet for one player. Callers split large payloads with the
         * StatusMessages *Split helpers before sending.
         */
        void send(class_3222 player, byte[] data);
    }

    /** How often (in ticks, 2s @ 20TPS) the config is hot-reloaded and offline players are pruned. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Started at most once, by core(). Everything else reaches it through core() so that the start
     * happens first.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Players whose status was not NONE when they left. The next tick sends each one as a NONE
     * entry to modded clients, then removes it.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players who left while showing a projection. The next tick turns each one into an EMPTY
     * projection broadcast, then removes it.
     */
    private static final Set<java.util.UUID> LEFT_PROJECTIONS = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /** Validated interaction events awaiting broadcast (the tick drains, packet handling adds). */
    private static final java.util.Queue<HoloState.Event> PENDING_EVENTS = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Cached Level-typed field of Entity, found by type. */
    private static volatile java.lang.reflect.Field ENTITY_LEVEL_FIELD;
    /**
     * Set to true even when no Level-typed field exists. In that case entityLevel always returns
     * null, and tick drops every interaction event.
     */
    private static volatile boolean ENTITY_LEVEL_RESOLVED;

    private static java.nio.file.Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts calls to tick; only its value modulo RELOAD_CHECK_TICKS is used.
     */
    private static int ticks;

    private ServerSide() {}

    /** Sets the config directory used when the core starts. */
    public static void init(java.nio.file.Path config) { configDir = config; }

    /**
     * Until a sender is set, no replay or broadcast is sent. tick still consumes the queued clears
     * and events.
     */
    public static void useSender(PacketSender s) { sender = s; }

    /** Lazily starts the core on first use. */
    public static synchronized StatusServer core() {
        if (!started) {
            // The flag is set before start, so start is attempted once only. If configDir is still
            // null here, the core is never started, even if init is called later.
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses-server.properties"));
        }
        return CORE;
    }

    public static ServerDetector detector() { return DETECTOR; }

    /**
     * A packet arrived from a client mod. On a player's first accepted packet, replay
     * the current statuses and projections back to them.
     */
    public static void onClientMessage(class_3222 player, byte[] data) {
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.method_5667();
        // Kind 5 is an interaction: the relay validates it and the event is queued
        // for broadcast on the next tick.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev);
            return;
        }
        // Read before the relay handles the packet. The replay runs only when hasMod was false
        // when the packet arrived and the relay then accepted it.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) return;
        if (firstTime && sender != null) {
            // Replay the current statuses, even when there are none yet.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            // Also replay everyone's current holographic projection.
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
        // The online player list is read once per tick and used for feeding the detector and for
        // every broadcast below.
        List<class_3222> players = server.method_3760().method_14571();

        // Feed pose and open container to the detector; players riding something report head pose only.
        for (class_3222 p : players) {
            java.util.UUID id = p.method_5667();
            if (p.method_5765()) {
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(),
                        p.method_36455(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, false), relay, now);
            // Runs after the pose and container updates, so the detector judges each player on
            // this tick's inputs.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // Runs before the changed entries are taken, so changes made by relay.tick go out in this
        // same tick.
        relay.tick(now);

        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // The left players' NONE entries go after the changed entries. They are removed while
        // iterating, so each clear is queued exactly once.
        for (java.util.Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // With no one online or no sender, the batch is dropped. Clears taken from LEFT_PLAYERS
        // above are not retried.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : packets) sender.send(p, packet);
                }
            }
        }

        // Holographic projections: broadcast each player's changed projection, and an
        // empty one for players who left with one, to every opted-in client.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        for (java.util.Iterator<java.util.UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            java.util.UUID leftId = it.next();
            // The EMPTY clear is added only while the relay shows no projection for that id. If
            // the player has rejoined and set a new projection, that projection is left alone.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(
                        new StatusMessages.ProjectionEntry(leftId, com.peltatix.playerstatuses.HoloState.Projection.EMPTY));
            }
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (byte[] packet : projPackets) sender.send(p, packet);
                }
            }
        }

        // Interaction broadcasts: deliver each event to its participants and to every
        // opted-in viewer near the target, re-checking levels and range here.
        HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // The queue is still drained when there is no sender, so events do not pile up.
            if (sender == null) continue;
            class_3222 actor = server.method_3760().method_14602(ev.sender());
            class_3222 target = server.method_3760().method_14602(ev.target());
            // An event that fails any of these checks is dropped, not requeued.
            if (actor == null || target == null || actor.method_7325() || target.method_7325()
                    || target.method_5767()) continue;
            class_1937 targetLevel = entityLevel(target);
            // Levels are compared by identity. A null level, from an unresolved field, rejects the
            // event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.method_23317() - target.method_23317(), ady = actor.method_23318() - target.method_23318(),
                    adz = actor.method_23321() - target.method_23321();
            // The squared distance is checked against 6² to avoid a square root. For example,
            // offsets of 3, 4 and 5 give 9+16+25 = 50 > 36, so the event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0) continue; // 6 blocks
            // An AFK knock is only broadcast when the target is AFK or shows the idle card.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) continue;
            byte[] packet = StatusMessages.holoEvent(ev);
            for (class_3222 viewer : players) {
                java.util.UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) continue;
                // Participants always receive it; bystanders only in the same level and in range.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    // Bystanders are measured against the target's level and position, not the
                    // actor's.
                    if (entityLevel(viewer) != targetLevel) continue;
                    double vdx = viewer.method_23317() - target.method_23317(), vdy = viewer.method_23318() - target.method_23318(),
                            vdz = viewer.method_23321() - target.method_23321();
                    // The limit is 24² = 576. A bystander 20 blocks straight out gives 400 and
                    // receives the event.
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) continue; // 24 blocks
                }
                sender.send(viewer, packet);
            }
        }

        // Runs after this tick's broadcasts have been sent.
        VanillaBridge.tick(server, core, now);

        // Pre-increment means the first reload and prune come on the 40th tick, then every 40
        // ticks after that.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Ids that the player list can no longer resolve are dropped from the relay, and then
            // from the detector.
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** A player left: stop tracking motion, clear any vanilla bridge, queue final clears, drop state. */
    public static void left(class_3222 player) {
        UUID id = player.method_5667();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // This must come before relay.remove(id); afterwards the relay would report NONE and no
        // clear would be queued.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        // Players who left must not keep a holographic overlay on other clients.
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** Release everything the common side holds (pending clears, tracked players) — vanilla bridge too. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is always false removes every tracked player. started and ticks are
        // left unchanged, so core() will not start the core again.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * The level a player is in, read through the first field of Entity whose type is
     * Level. Identity-comparing the result across two players shows whether they
     * share a level.
     */
    private static class_1937 entityLevel(class_3222 player) {
        if (player == null) return null;
        if (!ENTITY_LEVEL_RESOLVED) {
            // Takes the first Level-typed field in the order getDeclaredFields returns, and only
            // from class_1297 itself.
            for (Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
                    f.setAccessible(true);
                    ENTITY_LEVEL_FIELD = f;
                    break;
                }
            }
            ENTITY_LEVEL_RESOLVED = true;
        }
        Field f = ENTITY_LEVEL_FIELD;
        if (f != null) {
            try { return (class_1937) f.get(player); } catch (IllegalAccessException e) { return null; }
        }
        return null;
    }
}
