/*
 * Bridges the Minecraft server to the core's StatusServer, ServerDetector and StatusRelay. Each
 * server tick seeds the detector with every player's pose and open container, ticks the relay, and
 * broadcasts changed statuses and projections to players the relay knows have the mod. It then
 * checks queued holo events against server positions and worlds, runs the vanilla AFK bridge, and
 * every 40 ticks reloads the config and prunes offline players. Client packets and logouts arrive
 * outside this order, so they park their data in concurrent sets and a queue that the next tick
 * drains. init must run before the first core() call, because the core starts lazily only once.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.MenuActivities;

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

/**
 * Серверное ядро мода для NeoForge: мост Minecraft↔ядро — посев детектора позами и
 * открытыми контейнерами, рассылка статусов и проекций, холо-события, мост с ванильным
 * AFK и горячая перезагрузка конфига.
 */
public final class ServerSide {

    /** Раз в сколько тиков — горячая перезагрузка конфига и чистка по онлайну (~2 с). */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * One core per JVM; its relay holds the per-player statuses and projections that every method
     * here reads and changes.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /** Кому разослать пустой статус на следующем тике (вышел с активным статусом). */
    private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Кому разослать пустую проекцию (вышел с активной). */
    private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Holo events accepted in onClientMessage wait here for the next tick. The concurrent queue
     * lets packet handling add events while the tick polls them.
     */
    private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

    /**
     * Кэш поля {@code Entity} типа {@code Level}, найденного рефлексией по типу. Нужно,
     * чтобы сверять миры цели, автора и зрителей холо-события.
     */
    private static volatile Field entityLevelField;
    /**
     * Set after the Entity field scan has run, even if no Level field was found, so the scan never
     * repeats.
     */
    private static volatile boolean entityLevelResolved;

    /** Папка конфигов (там лежит playerstatuses-server.properties). */
    private static Path configDir;
    /**
     * Stays null until useSender is called. While it is null, no snapshots, updates or holo
     * packets go out, and queued holo events are still drained and discarded.
     */
    private static PacketSender sender;
    /**
     * Guarded by core()'s lock. It becomes true on the first call whether or not the config start
     * ran.
     */
    private static boolean started;
    /**
     * Counts ticks for the periodic work; 40 ticks is about two seconds at the usual 20 ticks per
     * second.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** Запомнить путь конфигов. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Куда слать наши пакеты игроку. */
    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /** Ленивый старт ядра при первом обращении. */
    public static synchronized StatusServer core() {
        // If configDir is still null on the first call, CORE.start is skipped, and it is never
        // retried because started is already true.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses-server.properties"));
            }
        }
        return CORE;
    }

    /** Детектор активностей. */
    public static ServerDetector detector() {
        return DETECTOR;
    }

    /** Наш payload от клиента. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();

        // Холо-событие (вид 5): проверяется реле и рассылается на следующем серверном тике.
        if (StatusMessages.peekKind(data) == 5) {
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
            return;
        }

        // Read before onClientMessage can record the player, so the full snapshot is sent only on
        // the first accepted message.
        boolean firstTime = !relay.hasMod(id);
        if (!relay.onClientMessage(id, data, now)) {
            return; // сообщение не принято реле
        }
        if (firstTime && sender != null) {
            // Новичку — весь активный снимок статусов и проекций.
            List<StatusMessages.Entry> active = relay.activeEntries(now);
            // The split helpers may return several packets; each one is sent, in order, to the
            // newcomer alone.
            for (byte[] packet : StatusMessages.statusesSplit(active)) {
                sender.send(player, packet);
            }
            List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
            for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
                sender.send(player, packet);
            }
        }
    }

    /** Серверный тик (вызывает {@code PlayerStatusesNeoForge}). */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        // 0) Посев детектора позой и открытым контейнером до updatePlayer.
        // Пассажир даёт только поворот головы, остальные — полную позу.
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            // A rider's position follows the vehicle, so only head yaw and pitch are fed; other
            // players feed full position and rotation.
            if (p.isPassenger()) {
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
            }
            // Pose and container go in before updatePlayer, so its decision uses this tick's
            // values.
            DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }

        // 1) Тик реле.
        relay.tick(now);

        // 2) Разослать изменившиеся / погасшие статусы mod-игрокам.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        // Each departed player gets one NONE entry and then leaves the set. These entries are
        // appended after the relay's own changes and go out in the same broadcast.
        for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE)); // гасим у выбывших
            it.remove();
        }
        // The packets are built once and reused for every receiver, and only players the relay
        // marks as having the mod receive them.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) {
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }

        // 3) То же для проекций.
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
            UUID leftId = it.next();
            // An empty projection is added only while the relay shows none for that UUID, so a
            // projection that exists again by this tick is not cleared.
            if (relay.currentProjection(leftId).isNone()) {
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

        // 4) Холо-события: проверка по серверным позициям и мирам участников.
        HoloState.Event ev;
        // The queue is drained completely each tick; any check below that fails drops the event
        // for good, with no retry.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // A missing or spectating actor or target, or an invisible target, cancels the event.
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator() || target.isInvisible()) {
                continue;
            }
            // A null world, which happens when no Level field was found, cancels every event.
            Level targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Squared distance is compared with 36, so no square root is needed. An offset of 4,
            // 3, 3 gives 34 and passes; 6, 1, 0 gives 37 and is dropped.
            if (adx * adx + ady * ady + adz * adz > 6.0 * 6.0) {
                continue;
            }
            // A knock on an AFK player goes out only if the server still sees the target with the
            // AFK flag or an idle-card projection. Otherwise the target's state changed after the
            // relay validated the event.
            if (ev.action() == HoloState.Action.KNOCK_AFK
                    && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                    && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue; // окно гонки: target уже не idle-AFK на сервере
            }

            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Target and sender always receive the event if they have the mod. Other viewers
                // must be in the target's world and within a squared distance of 576 (24 blocks).
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 24.0 * 24.0) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }

        // 5) Мост с ванильным AFK.
        VanillaBridge.tick(server, core, now);

        // 6) Периодика: горячая перезагрузка конфига и чистка снимков по онлайну.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            // The counter is incremented before the test, so the first check falls on tick 40,
            // then 80, and so on.
            core.reloadIfChanged();
            // The live player list decides who counts as online, and entries for every other UUID
            // are dropped.
            relay.retainOnline(playerId -> server.getPlayerList().getPlayer(playerId) != null);
            DETECTOR.retainOnline(playerId -> server.getPlayerList().getPlayer(playerId) != null);
        }
    }

    /** Игрок вышел: детектор, реле (пустой статус отложить на след. тик) и vanilla-мост. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Status and projection are read before relay.remove erases them. The clearing broadcast
        // is queued instead of sent here, so it goes out with the next tick's updates.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Остановка сервера: сброс per-server состояния ядра. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that rejects every UUID empties the detector here and the relay on the next
        // line.
        DETECTOR.retainOnline(id -> false); // чистим снимки детектора
        core().relay().retainOnline(id -> false); // очищаем реле
        VanillaBridge.clearAll();
    }

    /** Мир сущности через кэш рефлексивного поля {@code Entity} типа {@code Level}. */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // The field is found by type, not by name: the first declared Entity field whose type
            // is exactly Level is used.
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
        // If no field matched, the cache stays null and every lookup returns null.
        if (f == null) {
            return null;
        }
        try {
            return (Level) f.get(player);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Как послать наш пакет игроку. */
    public interface PacketSender {
        /**
         * Called only after sender has been checked for null; the NeoForge wiring supplies an
         * implementation that skips players without the channel.
         */
        void send(ServerPlayer player, byte[] data);
    }
}
