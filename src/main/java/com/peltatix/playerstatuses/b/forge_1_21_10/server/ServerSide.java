/*
 * Runs the server side of the status protocol on Forge around one lazily started StatusServer and
 * its StatusRelay. Client frames update the relay or queue hologram clicks. Each tick feeds every
 * player's pose and open menu to a ServerDetector, then collects changed statuses and projections
 * and sends them in split packets to every online player the relay marks as having the mod.
 * Departures are stored in sets and announced on the next tick. Queued clicks are checked against
 * live world, distance and visibility before being passed on. Nothing is sent until useSender
 * installs a PacketSender.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.forge_1_21_10.MenuActivities;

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
 * Сервер мода на Forge 1.21.10 — проводник байтов-пакета в {@link StatusRelay}.
 * Доменное поведение живёт в {@link StatusServer}/{@link StatusRelay} общей части;
 * этот класс переводит кадры канала в их методы, а события Forge — в {@code tick}
 * и выход игрока. Ванильная часть — {@link VanillaBridge}.
 */
public final class ServerSide {

    /** Как часто (в тиках) проверять изменение конфига и чистить офлайн-игроков. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Created at class load but started only inside core(), once configDir has been set.
     */
    private static final StatusServer CORE = new StatusServer();
    private static final ServerDetector DETECTOR = new ServerDetector();

    public interface PacketSender {
        /** Отправить байт-пакет конкретному игроку. */
        void send(ServerPlayer player, byte[] packetData);
    }

    /**
     * Players who left with a status other than NONE; the next tick announces NONE for them and
     * empties the set.
     */
    private static final Set<UUID> LEFT_PLAYERS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players who left with a non-empty projection; the next tick checks each one and empties the
     * set.
     */
    private static final Set<UUID> LEFT_PROJECTIONS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Клики по голограмме, принятые из сетевых пакетов; разбираются в тике сервера. */
    private static final Queue<HoloState.Event> PENDING_EVENTS =
            new ConcurrentLinkedQueue<>();
    /** Поле сущности типа {@code Level}, найденное один раз рефлексией. */
    private static volatile Field entityLevelField;
    /**
     * Set after the reflective search has run, whether or not a field was found, so the search is
     * never repeated.
     */
    private static volatile boolean entityLevelResolved;
    private static Path configDir;
    /**
     * Null until useSender is called; while it is null, nothing is sent and queued hologram events
     * are discarded.
     */
    private static PacketSender sender;
    /**
     * Guards the one-time start in core(), and is only read or written under that method's class
     * lock.
     */
    private static boolean started;
    /**
     * Drives the periodic reload and cleanup: with 40, they run on ticks 40, 80, 120 and so on.
     */
    private static int ticks;

    private ServerSide() {
    }

    /** Задать папку файла конфигурации. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Задать отправщик пакетов (мод-файл регистрирует канал и вызывает это). */
    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /** Ядро сервера; при первом обращении запускается с файлом конфигурации. */
    public static synchronized StatusServer core() {
        // The first caller flips started; if configDir was still null at that moment, the core is
        // never started with a file.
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
     * Пакет от игрока: клик по голограмме — в очередь событий, остальное — в реестр.
     * Игроку, впервые приславшему пакет, отправляются текущие статусы и проекции.
     */
    public static void onClientMessage(ServerPlayer player, byte[] data) {
        if (player == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        StatusRelay relay = core().relay();
        UUID id = player.getUUID();
        // вид пакета 5 — клик по голограмме
        if (StatusMessages.peekKind(data) == 5) {
            // validateInteract returns null for a rejected click. An accepted event waits until
            // tick checks it against live player positions.
            HoloState.Event ev = relay.validateInteract(id, data, now);
            if (ev != null) {
                PENDING_EVENTS.add(ev);
            }
        } else {
            // Captured before relay.onClientMessage runs, so it reflects whether the relay knew
            // this player as a mod user before this frame.
            boolean firstTime = !relay.hasMod(id);
            // A frame the relay rejects ends handling here, and no snapshot is sent.
            if (!relay.onClientMessage(id, data, now)) {
                return;
            }
            if (firstTime && sender != null) {
                // A new mod user gets a full snapshot of active statuses and projections, in as
                // many packets as StatusMessages splits them into, rather than waiting for the
                // next change.
                List<StatusMessages.Entry> active = relay.activeEntries(now);
                for (byte[] part : StatusMessages.statusesSplit(active)) {
                    sender.send(player, part);
                }
                List<StatusMessages.ProjectionEntry> activeProj = relay.activeProjections();
                for (byte[] part : StatusMessages.projectionBroadcastSplit(activeProj)) {
                    sender.send(player, part);
                }
            }
        }
    }

    /**
     * Order matters: detector updates reach the relay before relay.tick, changes are taken after
     * it, then hologram events and the vanilla bridge run, and finally the periodic cleanup.
     */
    public static void tick(MinecraftServer server) {
        StatusServer core = core();
        StatusRelay relay = core.relay();
        long now = System.currentTimeMillis();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            // в транспорте учитывается только поворот головы
            if (player.isPassenger()) {
                DETECTOR.onHeadPose(id, player.getYRot(), player.getXRot(), relay, now);
            } else {
                DETECTOR.onPose(id, player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot(), relay, now);
            }
            DETECTOR.setOpenContainer(id, MenuActivities.of(player.containerMenu, false), relay, now);
            DETECTOR.updatePlayer(id, core.settings(), relay, now);
        }
        relay.tick(now);

        // Copied into a mutable list because NONE entries for departed players are appended below.
        List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
        Iterator<UUID> leftIt = LEFT_PLAYERS.iterator();
        while (leftIt.hasNext()) {
            // вышедшим игрокам рассылается NONE
            updates.add(new StatusMessages.Entry(leftIt.next(), PlayerStatus.NONE));
            leftIt.remove();
        }
        // Packets are built once and reused for every recipient, and players the relay does not
        // mark as having the mod get nothing.
        if (!updates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> packets = StatusMessages.statusesSplit(updates);
            for (ServerPlayer player : players) {
                if (relay.hasMod(player.getUUID())) {
                    for (byte[] packetData : packets) {
                        sender.send(player, packetData);
                    }
                }
            }
        }
        List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
        Iterator<UUID> projLeftIt = LEFT_PROJECTIONS.iterator();
        while (projLeftIt.hasNext()) {
            UUID leftId = projLeftIt.next();
            // вышедшему игроку, чья проекция уже пуста, рассылается явный EMPTY
            if (relay.currentProjection(leftId).isNone()) {
                projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
            }
            projLeftIt.remove();
        }
        if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
            List<byte[]> projPackets = StatusMessages.projectionBroadcastSplit(projUpdates);
            for (ServerPlayer player : players) {
                if (relay.hasMod(player.getUUID())) {
                    for (byte[] packetData : projPackets) {
                        sender.send(player, packetData);
                    }
                }
            }
        }

        // События голограммы: дистанцию и мир проверяет сервер, клиентам не доверяем.
        HoloState.Event ev;
        // An event polled while sender is null is discarded, not put back.
        while ((ev = PENDING_EVENTS.poll()) != null) {
            if (sender == null) {
                continue;
            }
            ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
            ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
            // An event is dropped if either player is missing or spectating, or the target is
            // invisible.
            if (actor == null || target == null || actor.isSpectator() || target.isSpectator()
                    || target.isInvisible()) {
                continue;
            }
            Level targetLevel = entityLevel(target);
            // If entityLevel finds no Level field, it returns null here and every event is
            // dropped.
            if (targetLevel == null || targetLevel != entityLevel(actor)) {
                continue;
            }
            double adx = actor.getX() - target.getX();
            double ady = actor.getY() - target.getY();
            double adz = actor.getZ() - target.getZ();
            // не дальше 6 блоков; стучать можно только к AFK-игроку или при IDLE-карточке
            if (adx * adx + ady * ady + adz * adz > 36.0
                    || ev.action() == HoloState.Action.KNOCK_AFK
                            && !relay.current(ev.target(), now).has(StatusFlag.AFK)
                            && relay.currentProjection(ev.target()).layout() != HoloState.LayoutKind.IDLE_CARD) {
                continue;
            }
            byte[] evPacket = StatusMessages.holoEvent(ev);
            for (ServerPlayer viewer : players) {
                UUID vid = viewer.getUUID();
                if (!relay.hasMod(vid)) {
                    continue;
                }
                // остальным зрителям — только в том же мире и в пределах 24 блоков от адресата
                if (!vid.equals(ev.target()) && !vid.equals(ev.sender())) {
                    if (entityLevel(viewer) != targetLevel) {
                        continue;
                    }
                    double vdx = viewer.getX() - target.getX();
                    double vdy = viewer.getY() - target.getY();
                    double vdz = viewer.getZ() - target.getZ();
                    if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
                        sender.send(viewer, evPacket);
                    }
                    continue;
                }
                sender.send(viewer, evPacket);
            }
        }

        // Runs after all status and hologram traffic for this tick.
        VanillaBridge.tick(server, core, now);

        // Besides the reload, players no longer in the player list are pruned from the relay and
        // the detector.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            core.reloadIfChanged();
            relay.retainOnline(uuid -> server.getPlayerList().getPlayer(uuid) != null);
            DETECTOR.retainOnline(uuid -> server.getPlayerList().getPlayer(uuid) != null);
        }
    }

    /**
     * Игрок вышел: запомнить его для рассылки {@code NONE}/пустой проекции в следующем
     * тике и убрать из детектора, ванильного моста и реестра.
     */
    public static void left(ServerPlayer player) {
        UUID id = player.getUUID();
        DETECTOR.remove(id);
        VanillaBridge.removePlayer(id);
        StatusRelay relay = core().relay();
        // Both checks run before relay.remove below, so a departure is recorded only for a player
        // who still had a status or projection.
        if (!relay.current(id, System.currentTimeMillis()).isNone()) {
            LEFT_PLAYERS.add(id);
        }
        if (!relay.currentProjection(id).isNone()) {
            LEFT_PROJECTIONS.add(id);
        }
        relay.remove(id);
    }

    /** Сервер останавливается: очистить все накопленные состояния. */
    public static void stop() {
        LEFT_PLAYERS.clear();
        LEFT_PROJECTIONS.clear();
        PENDING_EVENTS.clear();
        // A predicate that is false for everyone empties the detector and the relay.
        DETECTOR.retainOnline(uuid -> false);
        // Calling core() here starts the core if nothing has started it yet.
        core().relay().retainOnline(uuid -> false);
        VanillaBridge.clearAll();
    }

    /** Мир сущности — через первое поле типа {@code Level} в {@link Entity}. */
    private static Level entityLevel(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (!entityLevelResolved) {
            // Scans only fields declared on Entity itself and takes the first one of type Level.
            for (Field f : Entity.class.getDeclaredFields()) {
                if (f.getType() == Level.class) {
                    // setAccessible lets the field be read below even if it is not public.
                    f.setAccessible(true);
                    entityLevelField = f;
                    break;
                }
            }
            // поиск делается один раз, даже если поле не найдено
            entityLevelResolved = true;
        }
        Field f = entityLevelField;
        if (f != null) {
            try {
                return (Level) f.get(player);
            } catch (IllegalAccessException ignored) {
                // A read failure gives null, which callers treat as no world.
                return null;
            }
        }
        return null;
    }
}
