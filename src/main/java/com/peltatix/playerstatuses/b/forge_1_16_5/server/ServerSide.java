/*
 * Connects server players to the shared StatusServer core. Incoming packets go through
 * onClientMessage into the relay, and tick() drives detection, relay ticking and outbound
 * broadcasts. init() must run before the first core() call, because core() starts the config only
 * once. Sending is skipped while useSender() has not supplied a sender. left() and
 * onClientMessage() only queue work in concurrent collections, which tick() drains, so removals
 * and interact events reach clients on a later tick. stop() empties queues and per-player state,
 * but the core stays started.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.server;

import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side glue. Each client-status message is cached by the mod's own
 * StatusRelay and re-broadcast to modded players. Local statuses are also
 * produced server-side from player poses, riding and open containers, and
 * changes are sent each tick to modded players only.
 *
 * <p>Sending is indirected through {@link PacketSender} so this class does not
 * depend on the network channel.</p>
 */
public final class ServerSide {

    /**
     * tick() counts its calls in ticks; on every 40th call it reloads config and prunes state for
     * offline players.
     */
    private static final int RELOAD_CHECK_TICKS = 40; // ~2s between config reload checks

    /** The platform-neutral status server core: cache, membership, settings, commands. */
    private static final StatusServer CORE = new StatusServer();
    /** The platform-neutral detection state. */
    private static final ServerDetector DETECTOR = new ServerDetector();

    /**
     * UUIDs of players who left while showing a status; left() adds them and the next tick() turns
     * each into a NONE broadcast and removes it. The concurrent set lets left() add ids while
     * tick() iterates, without external locking.
     */
    private static final java.util.Set<java.util.UUID> LEFT_PLAYERS =
        java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Same pattern for projections: filled by left() and drained by tick(). Only ids whose
     * projection is none by then get an EMPTY broadcast.
     */
    private static final java.util.Set<java.util.UUID> LEFT_PROJECTIONS =
        java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Interact events accepted in onClientMessage. tick() polls them and drops any that fail the
     * online, visibility, world, distance or AFK checks.
     */
    private static final java.util.Queue<com.peltatix.playerstatuses.HoloState.Event>
        PENDING_EVENTS = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Sends a packet to one player. */
    public interface PacketSender { void send(ServerPlayerEntity player, byte[] data); }

    private static Path configDir;
    private static PacketSender sender;
    /**
     * Guarded by core()'s lock. It is set on the first call even when configDir is null, so a
     * later init() never starts the config.
     */
    private static boolean started;
    private static int ticks;

    private ServerSide() {}

    /** Capture the config directory. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Wire the sender once the registered network channel exists. */
    public static void useSender(PacketSender newSender) {
        sender = newSender;
    }

    /** The shared cross-platform status server core, started on first use. */
    public static synchronized StatusServer core() {
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** Each player's local pose/timers/open container state. */
    public static ServerDetector detector() { return DETECTOR; }

    /**
     * A status payload came from a modded client. The relay validates it, and a
     * newcomer is seeded with what is already cached.
     */
    public static void onClientMessage(ServerPlayerEntity player, byte[] data) {
        if (player == null || data == null) return;
        // Wall-clock milliseconds; the same now is passed to every relay call for this message.
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        java.util.UUID id = player.func_110124_au();

        // Kind 5 is an interact request, not a status payload: the relay
        // validates it and the accepted event is broadcast on the next tick.
        // The sender is taken from the connection, not from the packet.
        if (com.peltatix.playerstatuses.StatusMessages.peekKind(data) == 5) {
            // A null result means the relay refused the event, and nothing is queued.
            com.peltatix.playerstatuses.HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) PENDING_EVENTS.add(ev); // re-broadcast on the next tick
            return;
        }

        // First accepted packet from this player means it has the mod: seed it
        // with the currently active statuses and projections.
        boolean firstTime = !relay.hasMod(id);
        // Rejected packets return here, and no seed is sent even when firstTime is true.
        if (!relay.onClientMessage(id, data, now)) return; // rejected by the relay
        if (firstTime && sender != null) {
            java.util.List<com.peltatix.playerstatuses.StatusMessages.Entry> active = relay.activeEntries(now);
            // The split helpers can return several packets; all of them go to this one player,
            // statuses first, then projections.
            for (byte[] packet : com.peltatix.playerstatuses.StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            java.util.List<com.peltatix.playerstatuses.StatusMessages.ProjectionEntry> activeProj =
                relay.activeProjections();
            for (byte[] packet : com.peltatix.playerstatuses.StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /**
     * Periodic maintenance: pose/riding/container-based detection via the
     * platform-neutral {@link ServerDetector}, relay ticking, re-broadcasting
     * changed statuses and projections to modded players, delivering accepted
     * interact events, the vanilla tab-list bridge, and config hot-reload.
     */
    public static void tick(MinecraftServer server) {
        // If nothing has called core() yet, this call on the first tick starts the config.
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayerEntity> players = server.func_184103_al().func_181057_v();
        for (ServerPlayerEntity p : players) {
            java.util.UUID id = p.func_110124_au();
            // Riding players go through onHeadPose, which gets no coordinates; other players go
            // through onPose with the three coordinate getters as well.
            if (p.func_184218_aH()) { // riding an entity
                DETECTOR.onHeadPose(id, p.field_70177_z, p.field_70125_A, relay, now);
            } else {
                DETECTOR.onPose(id, p.func_226277_ct_(), p.func_226278_cu_(), p.func_226281_cx_(),
                    p.field_70177_z, p.field_70125_A, relay, now);
            }
            // Activity derived from the player's currently open container
            DETECTOR.setOpenContainer(id,
                com.peltatix.playerstatuses.b.forge_1_16_5.MenuActivities.of(p.field_71070_bA, false), relay, now);
            // Runs after the pose and container inputs, so the settings-based update sees this
            // tick's values.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Ticked after every player's detection and before changed entries are taken, so all of
        // this tick's changes go out in one broadcast.
        relay.tick(now);

        // Re-broadcast every status entry that changed.
        List<com.peltatix.playerstatuses.StatusMessages.Entry> updates = new java.util.ArrayList<>(
            relay.takeChangedEntries(now));
        // Players who left with a visible status get a NONE entry so peers clear it.
        java.util.Iterator<java.util.UUID> it = LEFT_PLAYERS.iterator();
        // Each id is removed as its entry is added, so every departure is announced once. An id
        // that left() adds during this loop may go out now or on the next tick.
        while (it.hasNext()) {
            updates.add(new com.peltatix.playerstatuses.StatusMessages.Entry(
                it.next(), com.peltatix.playerstatuses.PlayerStatus.NONE));
            it.remove();
        }
        // The changed entries and departures are already consumed at this point, so when there is
        // no sender or no player online they are not sent later.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            java.util.List<byte[]> packets = com.peltatix.playerstatuses.StatusMessages.statusesSplit(updates);
            for (ServerPlayerEntity p : players) {
                // Players without the mod are skipped; VanillaBridge.tick below shows them
                // statuses on the tab list.
                if (!relay.hasMod(p.func_110124_au())) continue;
                for (byte[] packet : packets) sender.send(p, packet);
            }
        }

        // Projection deltas go to all modded players; projections of players who
        // left become the empty projection so peers drop them.
        java.util.List<com.peltatix.playerstatuses.StatusMessages.ProjectionEntry> projUpdates =
            new java.util.ArrayList<>(relay.takeChangedProjectionEntries());
        java.util.Iterator<java.util.UUID> itProj = LEFT_PROJECTIONS.iterator();
        while (itProj.hasNext()) {
            java.util.UUID leftId = itProj.next();
            // Ids whose projection is still not none after relay.remove are dropped from the set
            // without any broadcast.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new com.peltatix.playerstatuses.StatusMessages.ProjectionEntry(
                    leftId, com.peltatix.playerstatuses.HoloState.Projection.EMPTY));
            }
            itProj.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            java.util.List<byte[]> projPackets =
                com.peltatix.playerstatuses.StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayerEntity p : players) {
                if (!relay.hasMod(p.func_110124_au())) continue;
                for (byte[] packet : projPackets) sender.send(p, packet);
            }
        }

        // Deliver accepted interact events to the two participants and to modded
        // players in the target's world within 24 blocks of the target.
        com.peltatix.playerstatuses.HoloState.Event ev;
        while ((ev = PENDING_EVENTS.poll()) != null) {
            // Polling continues without a sender, so queued events are discarded rather than kept
            // for later.
            if (sender == null) continue;
            ServerPlayerEntity actor = server.func_184103_al().func_177451_a(ev.sender());
            ServerPlayerEntity target = server.func_184103_al().func_177451_a(ev.target());
            // Drop events with an offline or spectating participant, an invisible
            // target, participants in different worlds or more than 6 blocks apart.
            if (actor == null || target == null || actor.func_175149_v() || target.func_175149_v()
                || target.func_82150_aj()) continue;
            net.minecraft.world.World targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) continue;
            double adx = actor.func_226277_ct_() - target.func_226277_ct_();
            double ady = actor.func_226278_cu_() - target.func_226278_cu_();
            double adz = actor.func_226281_cx_() - target.func_226281_cx_();
            // 36 is 6 squared. For example, offsets of 3,4,5 give 9+16+25 = 50 > 36, so the event
            // is dropped; offsets of 2,3,4 give 29, so it is kept.
            if (adx * adx + ady * ady + adz * adz > 36.0D) continue;
            // Knocking on an AFK player needs the target to be AFK or show the idle card.
            if (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now)
                        .has(com.peltatix.playerstatuses.StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout()
                        != com.peltatix.playerstatuses.HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] packet = com.peltatix.playerstatuses.StatusMessages.holoEvent(ev);
            // Sender and target always receive the packet, since they already passed the world and
            // 6-block checks. Other modded players must share the target's world and be within 24
            // blocks, which means a squared distance of at most 576.
            for (ServerPlayerEntity p : players) {
                java.util.UUID pid = p.func_110124_au();
                if (!relay.hasMod(pid)) continue;
                if (!pid.equals(ev.target()) && !pid.equals(ev.sender())) {
                    // Worlds are compared by reference, the same way as in the actor check above.
                    if (entityLevel(p) != targetLevel) continue;
                    double dx = p.func_226277_ct_() - target.func_226277_ct_();
                    double dy = p.func_226278_cu_() - target.func_226278_cu_();
                    double dz = p.func_226281_cx_() - target.func_226281_cx_();
                    if (dx * dx + dy * dy + dz * dz > 24.0D * 24.0D) continue;
                }
                sender.send(p, packet);
            }
        }

        // Show statuses on the vanilla tab list for players without the mod.
        VanillaBridge.tick(server, core, now);

        // Pre-increment means the first reload check runs on the 40th call, not the first.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            // Drop state for players who are no longer online.
            relay.retainOnline(id -> server.func_184103_al().func_177451_a(id) != null);
            DETECTOR.retainOnline(id -> server.func_184103_al().func_177451_a(id) != null);
        }
    }

    /** A player is disconnecting: drop their state and queue their cleanup for peers. */
    public static void left(ServerPlayerEntity player) {
        java.util.UUID id = player.func_110124_au();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Remember a visible status or projection so the next tick broadcasts its removal.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) LEFT_PLAYERS.add(id);
        if (!relay.currentProjection(id).isNone()) LEFT_PROJECTIONS.add(id);
        relay.remove(id);
    }

    /** Server stopping: clear all pending work, relay and detector state, and tab state. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // An always-false predicate empties both stores through the same retainOnline path that
        // tick() uses for pruning.
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    private static net.minecraft.world.World entityLevel(ServerPlayerEntity player) {
        // The World is used only for reference comparisons in tick().
        return player == null ? null
            : (net.minecraft.world.World) (Object) player.func_71121_q();
    }
}
