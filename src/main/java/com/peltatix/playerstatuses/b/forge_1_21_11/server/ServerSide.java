/*
 * Static server glue around one StatusServer. Client messages enter through onClientMessage, and
 * hologram events are only queued there. tick runs every server tick and feeds each online
 * player's pose and open menu into the detector. It then advances the relay, broadcasts changed
 * statuses and projections to players who use the mod, and delivers queued hologram events after
 * checking them again. Every RELOAD_CHECK_TICKS calls it also reloads settings and prunes offline
 * players. left and stop record leavers for the next broadcast and reset all statics, which an
 * integrated server keeps between sessions. init and useSender must come before the first core()
 * call.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_21_11.MenuActivities;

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

/** Server core: drives one relay and broadcasts through a {@link PacketSender}. */
public final class ServerSide {

    /**
     * At the nominal 20 ticks per second, 40 ticks means a reload check about every two seconds.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();
    /**
     * Leavers whose status was not none; the next tick turns each into a NONE entry and removes it
     * from the set.
     */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Leavers who still had a projection; the next tick sends an empty card for each one unless
     * they have a projection again.
     */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Validated {@link com.peltatix.playerstatuses.HoloState.Event hologram events} queued by {@link #onClientMessage}. */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Cached reflective handle to Entity's Level field; entityLevelResolved records that the
     * search ran, so a failed search is not repeated.
     */
    private static volatile Field entityLevelField;
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    private static PacketSender sender;
    private static boolean started;
    /**
     * Counts tick calls and drives the reload and prune cadence.
     */
    private static int ticks;

    private ServerSide() {
    }

    public interface PacketSender {
        void send(ServerPlayer player, byte[] data);
    }

    /** Stores the config directory; the settings file is loaded lazily on first {@link #core()} access. */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** The shared core, started on first use. Idempotent. */
    public static synchronized StatusServer core() {
        // started is set before start runs, so the file load is attempted at most once. If
        // configDir is still null at the first call, the core runs without its settings file from
        // then on.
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
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();

        // Hologram events (kind 5) are validated and queued for the next tick;
        // they don't go through the relay's message handling.
        if (StatusMessages.peekKind(data) == 5) {
            // validateInteract returns null for rejected events; accepted ones are checked again
            // against live positions in tick.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }

        // Read before the relay handles the message, so it reflects the state before this message.
        boolean firstTime = !relay.hasMod(id);
        // A false result means the relay did not accept the message, so no snapshot is sent.
        if (!relay.onClientMessage(id, data, now)) {
            return;
        }

        // The first accepted message from a player triggers a full snapshot of active statuses and
        // projections, split into as many packets as StatusMessages produces. This lets a newly
        // joined mod user see existing state.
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
            // Passengers report head rotation only; their position is not fed to the detector
            // while riding.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // The relay advances only after every player's input for this tick is fed in, so
        // takeChangedEntries includes those changes.
        relay.tick(now);

        // Copied into a mutable list so leaver entries can be appended.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // For example, if A left while AFK, this tick appends (A, NONE) for every mod player. The
        // set is drained even when nothing is sent below, so leaver entries are dropped when
        // nobody is online.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                // Players who never sent an accepted message are skipped, since hasMod is false
                // for them.
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // Hologram projections: only changed entries broadcast, and a leaver's
        // card is cleared by an explicit empty entry.
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID leftId = it.next();
            if (relay.currentProjection(leftId).isNone()) {
                // Clear the card unless the player has a projection again.
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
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

        // Re-validate proximity at apply time, then send to the actor, the
        // target and nearby mod-players.
        HoloState.Event ev;
        // The queue is drained every tick even without a sender, so it cannot grow without bound.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // An event is dropped if the actor or target is offline or spectating, or if the
            // target is invisible.
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            // Levels are compared by reference. A null level means the reflective lookup failed,
            // which drops every event.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // 36 is 6 squared, so the actor must be within 6 blocks of the target. For example,
            // dx=4, dy=0, dz=5 gives 41, and the event is dropped.
            if (adx * adx + ady * ady + adz * adz > 36.0D) {
                continue;
            }
            // AFK knocking is only meaningful on an AFK player or idle card —
            // re-check server-side, like the distance.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // The actor and the target always get the packet if they have the mod; other mod
                // players must share the level and be within 24 blocks.
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 24.0D * 24.0D) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }
        VanillaBridge.tick(server, core, now);

        // Runs on every 40th call: reload settings, then drop relay and detector state for UUIDs
        // no longer in the player list.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Drop per-player state for players who are no longer online.
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
        }
    }

    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // These checks run before relay.remove, so they see the player's last status and
        // projection.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id); // tick() broadcasts the empty card
        }
        relay.remove(id);
    }

    /** Clears all per-player state when the server stops; integrated servers share the JVM. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is always false removes every entry.
        DETECTOR.retainOnline(id -> false);
        // empty live-set: clear the relay alongside the detector
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /**
     * Returns the first field declared on Entity with type Level. It returns null for a null
     * player, when no such field exists, or when access fails; callers treat null as a level
     * mismatch.
     */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // resolve the private level field of Entity once and cache the Field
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
        if (f != null) {
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }
}
