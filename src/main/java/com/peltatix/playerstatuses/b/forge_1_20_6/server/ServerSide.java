/*
 * Runs the server half of status sharing. A lazily started StatusServer core holds statuses and
 * projections, ServerDetector derives activity from pose and open menus, and results reach modded
 * clients through an injected PacketSender. Client messages enter through onClientMessage, where
 * hologram interactions are only validated and queued. The tick then detects activity, broadcasts
 * changed statuses, projections and revocations for departed players, delivers queued events and
 * runs VanillaBridge. left and stop fill or clear the shared sets and queue that the next tick
 * drains, and init should precede the first core() call because the core starts only once.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_20_6.MenuActivities;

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
 * Серверная часть: {@link StatusServer} и {@link ServerDetector},
 * обмен пакетами playerstatuses:status с клиентами, у которых есть мод,
 * и мост VanillaBridge для остальных.
 */
public final class ServerSide {
    /** Раз в столько тиков (≈ 2 секунды) — проверка смены правил. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single core shared by commands, the tick and message handling. It is started by core(), not
     * at class load.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    /** Игроки, вышедшие с активным статусом: в следующем тике всем
     *  уходит отзыв. */
    private static final Set<UUID> LEFT_PLAYERS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Players who left while showing a projection. The next tick sends an empty projection for
     * each one whose projection the relay then reports as none.
     */
    private static final Set<UUID> LEFT_PROJECTIONS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** События голограмм, прошедшие validateInteract; доставляются
     *  адресатам в тике сервера. */
    private static final Queue<HoloState.Event> PENDING_EVENTS =
            new ConcurrentLinkedQueue<>();

    /** Кэш поля Entity типа Level — ищется рефлексией по типу,
     *  так как имя зависит от маппингов. */
    private static volatile Field entityLevelField;
    /**
     * Set after the first lookup even when no field matched, so the scan runs once. A null cached
     * field then makes entityLevel return null.
     */
    private static volatile boolean entityLevelResolved;

    private static Path configDir;
    private static PacketSender sender;
    /**
     * Guards the one-time start. It is only read and written inside the synchronized core().
     */
    private static boolean started;
    /**
     * Counts server ticks for the periodic reload check.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** Каталог для серверного properties. */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    /** Ядро с ленивым запуском при первом обращении. */
    public static synchronized StatusServer core() {
        // The first caller starts the core. A config directory set after that first call is never
        // read, because started stays true.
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

    /** Сообщение playerstatuses:status от клиента. */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        // A null player or null data is ignored.
        if (player == null || data == null) {
            return;
        }
        // One timestamp is used for every relay call in this message, so they all agree on expiry.
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // Вид 5 — взаимодействие с голограммой.
        if (StatusMessages.peekKind(data) == 5) {
            // The interaction is only validated here. Distance, level and visibility checks happen
            // in tick against live positions.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev); // тик доставит с проверкой радиуса
            }
            return;
        }
        // Read before relay.onClientMessage, so the snapshot below goes out only on the message
        // that first marks this player as having the mod.
        boolean firstTime = !relay.hasMod(id);
        // No snapshot is sent when the relay rejects the message, when the player was already
        // known, or when no sender is installed.
        if (!relay.onClientMessage(id, data, now) || !firstTime
                || sender == null) {
            return;
        }
        // Клиент впервые сообщил о моде: отдаём ему полный снимок.
        List<StatusMessages.Entry> active = relay.activeEntries(now);
        // The snapshot may span several packets; statusesSplit decides how they are cut.
        for (byte[] packet : StatusMessages.statusesSplit(active)) {
            sender.send(player, packet);
        }
        List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
        for (byte[] packet : StatusMessages.projectionBroadcastSplit(activeProj)) {
            sender.send(player, packet);
        }
    }

    /** Тик сервера: детект обстановки → ядро → рассылка дельты;
     *  затем мост VanillaBridge. */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            if (p.isPassenger()) {
                // Сидит — учитываем только поворот головы.
                DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
            } else {
                // Позиция тела и поворот головы.
                DETECTOR.onPose(id,
                        p.getX(), p.getY(), p.getZ(),
                        p.getYRot(), p.getXRot(),
                        relay, now);
            }
            // Reported every tick, so a closed menu is noticed on the next tick.
            DETECTOR.setOpenContainer(id,
                    MenuActivities.of(p.containerMenu, false),
                    relay, now);
            // Runs after the pose and menu input, so the player is judged on this tick's data.
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        // Просроченное — в дельту, затем в бинарные пакеты.
        relay.tick(now);
        // Copied into a mutable list because revocations for departed players are appended to it.
        List<StatusMessages.Entry> updates =
                new ArrayList<>(relay.takeChangedEntries(now));
        // Ушедшие с активным статусом — отзыв (none уйдёт тем же пакетом).
        Iterator<UUID> it = LEFT_PLAYERS.iterator();
        // The set is drained through the iterator. Ids added concurrently by left() are either
        // sent now or kept for the next tick.
        while (it.hasNext()) {
            updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
            it.remove();
        }
        // Nothing is encoded when there are no updates, no sender or no online players. With
        // nobody online, the drained revocations are simply dropped.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            // Packets are built once and reused for every modded recipient.
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer p : players) {
                if (relay.hasMod(p.getUUID())) { // рассылаем только клиентам с модом
                    for (byte[] packet : packets) {
                        sender.send(p, packet);
                    }
                }
            }
        }
        List<StatusMessages.ProjectionEntry> projUpdates =
                new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> itp = LEFT_PROJECTIONS.iterator();
        while (itp.hasNext()) {
            UUID leftId = itp.next();
            // The id leaves the set whether or not an empty projection is sent.
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            itp.remove();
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
        // События голограмм. Отправитель должен быть не дальше 6 блоков от цели;
        // посторонние зрители получают событие в радиусе 24 блоков (в квадрате — 576).
        HoloState.Event ev;
        // The queue is always drained, even without a sender, so events do not pile up across
        // ticks.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // Events are dropped when either player is offline or spectating, or when the target
            // is invisible.
            if (actor == null || target == null
                    || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) {
                continue;
            }
            // Actor and target must share a level, compared by reference through the reflective
            // accessor. A level that cannot be read drops the event.
            Level targetLevel = entityLevel(target);
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // Uses squared distance to avoid a square root. For example, an actor offset by 3, 4,
            // 0 gives 9 + 16 = 25, which is within 36, so the event passes.
            if (adx * adx + ady * ady + adz * adz > 36.0) {
                continue; // отправитель слишком далеко: событие отбрасываем
            }
            // Стук по AFK доставляется, только пока цель в AFK или
            // показывает IDLE_CARD; иначе тихо отбрасываем.
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // The same now is reused, so AFK is judged at the same instant as the rest of the
                // tick.
                boolean afk = relay.current(ev.target(), now).has(StatusFlag.AFK);
                if (!afk && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                    continue;
                }
            }
            // Encoded once and sent to every eligible viewer.
            byte[] packet = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // Цель и отправитель получают событие всегда.
                boolean exempt = vid.equals(ev.target()) || vid.equals(ev.sender());
                if (!exempt) {
                    // Bystanders in another level are skipped, and so is anyone whose level reads
                    // as null, since null never equals the non-null target level.
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    // For example, a viewer offset by 20, 0, 10 gives 400 + 100 = 500, within 576,
                    // and receives the event. At 20, 0, 15 the sum is 625, so that viewer is
                    // skipped.
                    if (vdx * vdx + vdy * vdy + vdz * vdz > 576.0) {
                        continue;
                    }
                }
                sender.send(viewer, packet);
            }
        }
        // Мост для клиентов без мода.
        VanillaBridge.tick(server, core, now);
        // Every 40th tick (40, 80, …), settings are reloaded if changed, and relay and detector
        // entries for ids no longer online are dropped.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
            DETECTOR.retainOnline(id ->
                    server.getPlayerList().getPlayer(id) != null);
        }
    }

    /** Игрок вышел: активные статус и проекцию отзываем в следующем тике. */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        // Detector and bridge state are cleared first. The relay is queried before relay.remove,
        // because the revocation sets depend on what the player was still showing.
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Остановка сервера. */
    public static void stop() {
        // Clears queued revocations and events and drops every tracked player by retaining none.
        // started is not reset, so a later core() call returns the same core without starting it
        // again.
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        DETECTOR.retainOnline(id -> false);
        core().relay().retainOnline(id -> false);
        VanillaBridge.clearAll();
    }

    /** Отправка сервер → конкретный игрок. */
    public interface PacketSender {
        /**
         * Delivers one encoded packet to one player; the implementation is installed by useSender.
         */
        void send(ServerPlayer player, byte[] data);
    }

    /**
     * Уровень сущности через поле, найденное по типу один раз.
     */
    private static Level entityLevel(ServerPlayer player) {
        // A null player gives null, which callers treat as an unknown level.
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // The first declared field of exact type Level wins. Subclass-typed fields do not
            // match, and superclass fields are not searched.
            for (Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
                    // Made accessible once, before caching, so later reads of a private field
                    // succeed.
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            entityLevelResolved = true;
        }
        Field f = entityLevelField;
        if (f != null) {
            // An IllegalAccessException falls through to null.
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }
}
