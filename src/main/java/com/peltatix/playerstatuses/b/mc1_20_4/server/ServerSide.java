/*
 * Connects the shared status core to the running server through static state that every hook
 * shares. Incoming client payloads reach onClientMessage, which either queues validated hologram
 * interactions or feeds the relay and sends newcomers a full snapshot. tick then scans every
 * online player into the detector, broadcasts status and projection diffs plus removals for
 * leavers, and relays queued interactions by distance. Every few seconds it also reloads the
 * config and prunes entries for players who went offline. left records which leavers need removal
 * packets in the next tick, and stop clears everything; init and useSender must come before the
 * first core() call or tick.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.mc1_20_4.MenuActivities;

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
 * Static holder of the server status core, the server-side detector and the
 * packet transport.
 *
 * <p>{@link #onClientMessage} takes payloads of the mod's clients;
 * {@link #tick} runs the scan and pushes diffs; {@link #left} clears
 * state. Packet sending is abstracted behind {@link PacketSender}.</p>
 */
public final class ServerSide {

    /** How often (ticks) the config file is re-checked for external edits. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Created eagerly but started only once, in core(), so the config path can be supplied first.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Leave sets are filled by left() and drained by the next tick(); they are concurrent sets, so
     * removal while iterating is allowed.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated interaction events waiting to be relayed in tick(). */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    /** Entity's level field, looked up by reflection on first use. */
    private static volatile Field entityLevelField;
    /**
     * Set even when no matching field is found, so the reflective search runs at most once.
     */
    private static volatile boolean entityLevelResolved;

    /** Config dir supplied before the first use of the core. */
    private static Path configDir;

    /** Packet transport supplied by the platform entrypoint. */
    private static PacketSender sender;

    /**
     * Guarded by the synchronized core(), so the core is started at most once.
     */
    private static boolean started;
    /**
     * Counts tick() calls, used only to space out the reload and prune work.
     */
    private static int ticks;

    private ServerSide() {}

    /** Records the config directory; the file is opened lazily on first use. */
    public static void init(final Path config) {
        configDir = config;
    }

    /** Supplies the s2c packet transport. */
    public static void useSender(final PacketSender packetSender) {
        sender = packetSender;
    }

    /** The server core singleton, started lazily. */
    public static synchronized StatusServer core() {
        // The first call decides everything: if init has not run by then, start is never called,
        // even if a config directory arrives later.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** The server-side vanilla-signal detector. */
    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** Platform adapters route every incoming c2s payload here (server thread). */
    public static void onClientMessage(final class_3222 player, final byte[] data) {
        // Null input is ignored rather than thrown, so a bad payload cannot break the platform's
        // packet handler.
        if (player == null || data == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        final StatusRelay relay = core().relay();
        final UUID id = player.method_5667();
        // Kind 5: interaction with another player's hologram.
        if (StatusMessages.peekKind(data) == 5) {
            final HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }
        // Must be read before relay.onClientMessage, because after that call hasMod may already
        // report the player as registered.
        final boolean firstTime = !relay.hasMod(id);
        // A false return means the relay rejected the payload, so no snapshot is sent.
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }
        // Without a transport the snapshot is skipped, though the player is still registered by
        // the relay call above.
        if (firstTime && sender != null) {
            // Catch-up: only newly registered players get the full
            // snapshot; regular updates go as diffs in tick().
            final List<StatusMessages.Entry> active = relay.activeEntries(now);
            for (final byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            final List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (final byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /** Server-tick hook: scan, push diffs, periodic hot-reload check. */
    public static void tick(final MinecraftServer server) {
        final StatusServer core = core();
        final StatusRelay relay = core.relay();
        final long now = System.currentTimeMillis();

        // Scan: head pose or full pose for every connected player.
        final List<class_3222> players = server.method_3760().method_14571();
        // Each player is scanned on every tick, so detector state follows movement with a delay of
        // at most one tick.
        for (final class_3222 p : players) {
            final UUID id = p.method_5667();
            if (p.method_5765()) {
                // Mounted: only head rotation is tracked.
                DETECTOR.onHeadPose(id, p.method_36454(), p.method_36455(), relay, now);
            } else {
                DETECTOR.onPose(id, p.method_23317(), p.method_23318(), p.method_23321(),
                        p.method_36454(), p.method_36455(), relay, now);
            }
            // Container activity is read with clientSide=false because this runs on the server.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.field_7512, /*clientSide=*/false), relay, now);
            // Runs after the pose and container updates so it sees this tick's signals.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // Runs before the change sets are taken below, so they include what the relay changes
        // during its tick.
        relay.tick(now);

        // Push: changed statuses and disconnects to every player with the mod.
        final List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Each leaver becomes a NONE entry and is removed right away, so a disconnect is announced
        // exactly once.
        for (final Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Packets are built once and reused for every receiver; players without the mod never get
        // them.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            final List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (final class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (final byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Projection diff broadcast; leavers get an explicit removal.
        final List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        // Drained the same way as LEFT_PLAYERS, but each removal is checked against the relay's
        // current state first.
        for (final Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            final UUID leftId = it.next();
            // Skip the explicit removal if the player has a fresh projection
            // (re-joined before tick drained the leave set).
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            it.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            final List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (final class_3222 p : players) {
                if (relay.hasMod(p.method_5667())) {
                    for (final byte[] packet : projPackets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Interaction relay: queued events go out to mod clients near the target.
        HoloState.Event ev;
        // The queue is always fully drained; without a transport, events are dropped.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            // Both UUIDs are looked up again here, so an event whose actor or target went offline
            // since it was queued gets a null and is skipped.
            final class_3222 actor = server.method_3760().method_14602(ev.sender());
            final class_3222 target = server.method_3760().method_14602(ev.target());
            if (actor == null || target == null || actor.method_7325()
                    || target.method_7325() || target.method_5767()) {
                continue;
            }
            // Both entities must be in the same level.
            final class_1937 targetLevel = entityLevel(target);
            // A null level means the reflective lookup failed; then every event is skipped,
            // because the level check cannot pass.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            final double adx = actor.method_23317() - target.method_23317();
            final double ady = actor.method_23318() - target.method_23318();
            final double adz = actor.method_23321() - target.method_23321();
            // Squared distance avoids a square root: dx=4, dy=2, dz=4 gives 16+4+16=36, which
            // still passes, while dx=5 gives 45 and drops the event.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue;   // actor farther than 6 blocks from the target
            }
            // KNOCK_AFK needs the target to be AFK or show the idle card.
            final boolean allowed = ev.action() != HoloState.Action.KNOCK_AFK
                    || relay.current(ev.target(), now).has(StatusFlag.AFK)
                    || relay.currentProjection(ev.target()).layout() == HoloState.LayoutKind.IDLE_CARD;
            // Only KNOCK_AFK has this extra gate; every other action passes it without conditions.
            if (!allowed) {
                continue;
            }
            final byte[] packet = StatusMessages.holoEvent(ev);
            for (final class_3222 viewer : players) {
                final UUID vid = viewer.method_5667();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Actor and target always get the event when they have the mod, without the level
                // and distance checks.
                if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
                    sender.send(viewer, packet);
                    continue;
                }
                if (entityLevel(viewer) != targetLevel) {
                    continue;   // viewer in another level
                }
                final double vdx = viewer.method_23317() - target.method_23317();
                final double vdy = viewer.method_23318() - target.method_23318();
                final double vdz = viewer.method_23321() - target.method_23321();
                // For example, a viewer 20 blocks off on x and 15 on z gives 400+225=625, above
                // 576, so nothing is sent.
                if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {   // 24 blocks
                    sender.send(viewer, packet);
                }
            }
        }

        // Runs after the mod's own broadcasts, with the same timestamp as the rest of the tick.
        VanillaBridge.tick(server, core, now);

        // With 40 the check runs on ticks 40, 80, 120 and so on, not on every tick.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // The online test is a UUID lookup in the server's player list, so relay and detector
            // entries for disconnected players are dropped here.
            relay.retainOnline(id -> server.method_3760().method_14602(id) != null);
            DETECTOR.retainOnline(id -> server.method_3760().method_14602(id) != null);
        }
    }

    /** Disconnect hook (server thread): forget detector state, vanilla card, relay entry. */
    public static void left(final class_3222 player) {
        final UUID id = player.method_5667();
        // Detector and bridge state are removed without conditions; the relay is queried first for
        // the leave sets.
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        final StatusRelay relay = core().relay();
        // These checks must run before relay.remove(id) while the entry still exists, or no
        // removal would be queued; players whose status was NONE get no packet.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Server stopping: drop all transient state. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that always returns false empties both stores through the same pruning path
        // that tick uses.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Reflected level of the entity; the field is looked up once and cached. */
    private static class_1937 entityLevel(final class_3222 player) {
        // Null returns null, the same result as a failed lookup; callers compare levels by
        // identity.
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Only fields declared directly on class_1297 are searched, and the first one of type
            // class_1937 is taken.
            for (final Field f : class_1297.class.getDeclaredFields()) {
                if (f.getType() == class_1937.class) {
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        // Read once into a local, so the null check and the use below see the same value.
        final Field f = entityLevelField;
        if (f != null) {
            try {
                // An access error falls through to null, as if no level were found.
                return (class_1937) f.get(player);
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /** Platform-supplied s2c packet transport. */
    public interface PacketSender {
        /**
         * Called on the server thread from both onClientMessage and tick.
         */
        void send(class_3222 player, byte[] packet);
    }
}
