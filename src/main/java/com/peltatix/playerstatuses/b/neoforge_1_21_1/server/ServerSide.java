/*
 * Server half of the status system. It owns a StatusServer that starts lazily, a ServerDetector,
 * and queues of pending work. Every server tick feeds player poses and open menus into the
 * detector, advances the relay, and broadcasts changed statuses, projections and holo events to
 * players that have the mod. Client messages arrive through onClientMessage and logouts through
 * left, and their effects are flushed on the next tick; stop drops everything. All outgoing bytes
 * go through the PacketSender installed by useSender, and nothing is sent while it is null.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.MenuActivities;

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
 * Server-side bridge between the NeoForge event loop and the shared
 * {@link StatusRelay}.
 */
public final class ServerSide {

  /**
   * How often the config file is checked for external changes.
   */
  private static final int RELOAD_CHECK_TICKS = 40;

  /**
   * Shared by every method; core() starts it on first access, not when the class loads.
   */
  private static final StatusServer CORE = new StatusServer();
  private static final ServerDetector DETECTOR = new ServerDetector();
  /**
   * Ids of players who logged out while holding a status; tick sends a NONE entry for each one and
   * removes it from the set.
   */
  private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Ids of players who logged out while projecting; tick sends an empty projection for each one
   * unless the relay already holds a new projection for that id.
   */
  private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());

  public interface PacketSender {

    void send(ServerPlayer player, byte[] data);
  }

  /**
   * Holo interactions accepted in onClientMessage wait here until tick checks level, distance and
   * target state and then broadcasts them.
   */
  private static final Queue<HoloState.Event> PENDING_EVENTS =
      new ConcurrentLinkedQueue<>();

  /**
   * Cached reflective handle on Entity's level field. entityLevelResolved records that the search
   * has run, so a search that found nothing is not repeated, even though the field stays null.
   */
  private static volatile Field entityLevelField;
  private static volatile boolean entityLevelResolved;

  private static Path configDir;
  private static PacketSender sender;
  private static boolean started;
  /**
   * Counts tick calls, so the config reload and the pruning of offline players run once every
   * RELOAD_CHECK_TICKS ticks.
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
   * Synchronized so that only the first caller starts the core. If init was never called, the core
   * is marked as started without loading any settings file, and later calls do not try again.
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
   * Applies a client message; on first contact, sends the new player
   * a bulk snapshot.
   */
  public static void onClientMessage(ServerPlayer player, byte[] data) {
    // A null player or null data is ignored without sending anything.
    if (player == null || data == null) {
      return;
    }
    long now = System.currentTimeMillis();
    StatusRelay relay = core().relay();
    UUID id = player.getUUID();
    // Kind 5: a holo interaction, validated and queued for the next tick.
    if (StatusMessages.peekKind(data) == 5) {
      // validateInteract returns null for an interaction it rejects, and that interaction is
      // dropped; a kind 5 message never reaches the general handler below.
      HoloState.Event ev = relay.validateInteract(id, data, now);
      if (ev != null) {
        PENDING_EVENTS.add(ev);
      }
      return;
    }
    // hasMod is read before the relay applies the message, so the snapshot goes only to a player
    // who was not yet known as having the mod, and only if the relay accepts this message.
    boolean firstTime = !relay.hasMod(id);
    if (!relay.onClientMessage(id, data, now)) {
      return;
    }
    if (firstTime && sender != null) {
      // The snapshot is split into as many packets as StatusMessages needs: statuses first, then
      // projections.
      java.util.List<StatusMessages.Entry> active = relay.activeEntries(now);
      for (byte[] packet : StatusMessages.statusesSplit(active)) {
        sender.send(player, packet);
      }
      java.util.List<StatusMessages.ProjectionEntry> activeProj =
          relay.activeProjections();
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
      // For passengers only the head rotation goes to the detector; for other players it gets
      // position and rotation.
      if (p.isPassenger()) {
        DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
      } else {
        DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(),
            p.getYRot(), p.getXRot(), relay, now);
      }
      DETECTOR.setOpenContainer(id,
          MenuActivities.of(p.containerMenu, false), relay, now);
      DETECTOR.updatePlayer(id, core.settings(), relay, now);
    }

    relay.tick(now);

    // The entries are copied into a new list because logout entries are added to it next.
    List<StatusMessages.Entry> updates =
        new ArrayList<>(relay.takeChangedEntries(now));
    // Each departed id becomes a NONE entry so that clients clear its status; removing it through
    // the iterator means each logout is announced only once.
    for (Iterator<UUID> it = LEFT_PLAYERS.iterator(); it.hasNext(); ) {
      updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
      it.remove();
    }
    // The packets are built once and sent only to online players that the relay reports as having
    // the mod.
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

    List<StatusMessages.ProjectionEntry> projUpdates =
        new ArrayList<>(relay.takeChangedProjectionEntries());
    for (Iterator<UUID> it = LEFT_PROJECTIONS.iterator(); it.hasNext(); ) {
      UUID leftId = it.next();
      // Send an empty projection unless the id has a new one, then forget
      // the id so the set drains.
      if (relay.currentProjection(leftId).isNone()) {
        projUpdates.add(new StatusMessages.ProjectionEntry(
            leftId, HoloState.Projection.EMPTY));
      }
      it.remove();
    }
    if (!projUpdates.isEmpty() && sender != null && !players.isEmpty()) {
      java.util.List<byte[]> projPackets =
          StatusMessages.projectionBroadcastSplit(projUpdates);
      for (ServerPlayer p : players) {
        if (relay.hasMod(p.getUUID())) {
          for (byte[] packet : projPackets) {
            sender.send(p, packet);
          }
        }
      }
    }

    HoloState.Event ev;
    while ((ev = PENDING_EVENTS.poll()) != null) {
      // With no sender the queue is still drained, so events do not pile up across ticks.
      if (sender == null) {
        continue;
      }
      ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
      ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
      // The event is dropped if either party is offline or a spectator, or if the target is
      // invisible.
      if (actor == null || target == null
          || actor.isSpectator() || target.isSpectator()
          || target.isInvisible()) {
        continue;
      }
      // Same level and within 6 blocks of the target.
      Level targetLevel = entityLevel(target);
      if (targetLevel == null || targetLevel != entityLevel(actor)) {
        continue;
      }
      double adx = actor.getX() - target.getX();
      double ady = actor.getY() - target.getY();
      double adz = actor.getZ() - target.getZ();
      // 36.0 is 6 squared; for example, an actor offset by (4, 0, 5) gives 16 + 25 = 41, which is
      // over 36, so the event is dropped.
      if (adx * adx + ady * ady + adz * adz > 36.0) {
        continue;
      }
      // Knocks are only valid against AFK targets or targets showing an
      // idle card. Other actions do not depend on the target's state.
      if (ev.action() == HoloState.Action.KNOCK_AFK
          && !relay.current(ev.target(), now).has(StatusFlag.AFK)
          && relay.currentProjection(ev.target()).layout()
          != HoloState.LayoutKind.IDLE_CARD) {
        continue;
      }
      // The event is encoded once and the same packet is reused for every viewer.
      byte[] packet = StatusMessages.holoEvent(ev);
      for (ServerPlayer viewer : players) {
        UUID vid = viewer.getUUID();
        if (!relay.hasMod(vid)) {
          continue;
        }
        // The event involves the viewer themselves: gate was checked above.
        if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
          sender.send(viewer, packet);
          continue;
        }
        // Bystanders see it only if within 24 blocks of the target in the same level.
        if (entityLevel(viewer) != targetLevel) {
          continue;
        }
        double vdx = viewer.getX() - target.getX();
        double vdy = viewer.getY() - target.getY();
        double vdz = viewer.getZ() - target.getZ();
        // 576.0 is 24 squared; a bystander 20 blocks away horizontally and 10 blocks up gives 400
        // + 100 = 500, which is within range.
        if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
          sender.send(viewer, packet);
        }
      }
    }

    VanillaBridge.tick(server, core, now);

    // With RELOAD_CHECK_TICKS at 40, this runs on ticks 40, 80, 120 and so on. Besides reloading a
    // changed config, it prunes the relay and the detector of ids that are no longer online.
    if (++ticks % RELOAD_CHECK_TICKS == 0) {
      core.reloadIfChanged();
      relay.retainOnline(id1 -> server.getPlayerList().getPlayer(id1) != null);
      DETECTOR.retainOnline(id1 -> server.getPlayerList().getPlayer(id1) != null);
    }
  }

  /**
   * The player's state is dropped from the detector, the bridge and the relay at once, but the
   * clear messages wait for the next tick. Both relay reads happen before relay.remove(id), so
   * they see the player's last status and projection, and an id is queued only when it had one.
   */
  public static void left(ServerPlayer player) {
    UUID id = player.getUUID();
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

  /**
   * Server stopping: drop all per-player state and pending events.
   */
  public static void stop() {
    LEFT_PLAYERS.clear();
    LEFT_PROJECTIONS.clear();
    PENDING_EVENTS.clear();
    // A predicate that is always false drops every tracked id.
    DETECTOR.retainOnline(id -> false);
    core().relay().retainOnline(id -> false);
    VanillaBridge.clearAll();
  }

  /**
   * The player's current level, read reflectively from the first
   * {@link Level}-typed field declared on {@link Entity}; null when it
   * cannot be resolved or read.
   */
  private static Level entityLevel(ServerPlayer player) {
    if (player == null) {
      return null;
    }
    if (!entityLevelResolved) {
      // Only fields declared directly on Entity are scanned; the first one whose type is exactly
      // Level is made accessible and cached.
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
        return null;
      }
    }
    return null;
  }
}
