/*
 * Runs the server half of the status feature on top of the shared StatusServer core and a
 * ServerDetector. Client bytes enter through onClientMessage, which either queues holo interaction
 * events or feeds the relay and sends a first-time client the full current state. Each server tick
 * feeds player pose and open-menu data to the detector, then flushes changed statuses, changed
 * projections and queued interactions to players who have the mod, and every RELOAD_CHECK_TICKS
 * ticks reloads config and prunes offline players. init and useSender must run before the first
 * message or tick; otherwise the core starts without a config file and nothing is sent.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.server;

import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.MenuActivities;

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

// Server-side bridge to the shared status core; only packet sending is injected.
public final class ServerSide {

  /**
   * Forty ticks, which is every two seconds at the normal rate of 20 ticks a second.
   */
  private static final int RELOAD_CHECK_TICKS = 40;

  /**
   * Process-wide core and detector that outlive any one world, which is why stop() empties them.
   */
  private static final StatusServer CORE = new StatusServer();
  private static final ServerDetector DETECTOR = new ServerDetector();
  // Players who left with an active status; a NONE entry goes out for them on the next tick.
  private static final Set<UUID> LEFT_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
  // Players who left with a projection; an EMPTY projection goes out for them on the next tick.
  private static final Set<UUID> LEFT_PROJECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Filled by onClientMessage and drained in arrival order by tick.
   */
  private static final Queue<HoloState.Event> PENDING_EVENTS = new ConcurrentLinkedQueue<>();

  // Entity's Level field, looked up once by type through reflection.
  private static volatile Field entityLevelField;
  /**
   * Set after the first scan even when no field was found, so a failed scan is not repeated.
   */
  private static volatile boolean entityLevelResolved;
  private static Path configDir;
  private static PacketSender sender;
  /**
   * Read and written only inside the synchronized core().
   */
  private static boolean started;
  private static int ticks;

  private ServerSide() {}

  public static void init(Path config) {
    configDir = config;
  }

  public static void useSender(PacketSender s) {
    sender = s;
  }

  /**
   * Synchronized so that concurrent first callers start the core only once. If init has not
   * supplied a directory, started still becomes true, so a later init never leads to the core
   * being started with a config file.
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

  public static void onClientMessage(ServerPlayer player, byte[] data) {
    // A null player or null data is ignored.
    if (player == null || data == null) {
      return;
    }
    long now = System.currentTimeMillis();
    StatusRelay relay = core().relay();
    UUID id = player.getUUID();
    // Kind 5 is a holo interaction; it is queued and handled in the server tick.
    if (StatusMessages.peekKind(data) == 5) {
      // A null result means validateInteract rejected the message and nothing is queued; the
      // return keeps kind-5 messages out of the normal relay path.
      HoloState.Event ev = relay.validateInteract(id, data, now);
      if (ev != null) {
        PENDING_EVENTS.add(ev);
      }
      return;
    }
    // Read before the relay processes the message, so it reflects whether the player was known to
    // have the mod beforehand.
    boolean firstTime = !relay.hasMod(id);
    // A false return drops the message with no reply.
    if (!relay.onClientMessage(id, data, now)) {
      return;
    }
    if (firstTime && sender != null) {
      // The full snapshot goes only to the newcomer, split into however many packets statusesSplit
      // produces.
      List<StatusMessages.Entry> active = relay.activeEntries(now);
      for (byte[] packet : StatusMessages.statusesSplit(active)) {
        sender.send(player, packet);
      }
      // A newcomer also gets every current projection.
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

    // A passenger's position follows the vehicle, so only head rotation is reported; everyone else
    // reports position and rotation, then the open menu and a settings-based update.
    for (ServerPlayer p : players) {
      UUID id = p.getUUID();
      if (p.isPassenger()) {
        DETECTOR.onHeadPose(id, p.getYRot(), p.getXRot(), relay, now);
      } else {
        DETECTOR.onPose(id, p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), relay, now);
      }
      DETECTOR.setOpenContainer(id, MenuActivities.of(p.containerMenu, false), relay, now);
      DETECTOR.updatePlayer(id, core.settings(), relay, now);
    }
    // relay.tick runs after every player's detector update and before the changed entries are
    // taken.
    relay.tick(now);

    // Only entries that changed since the last flush go out, plus NONE for players who left.
    List<StatusMessages.Entry> updates = new ArrayList<>(relay.takeChangedEntries(now));
    // Draining with it.remove() sends each NONE entry once; an id added while the loop runs goes
    // out now or on the next tick.
    Iterator<UUID> it = LEFT_PLAYERS.iterator();
    while (it.hasNext()) {
      updates.add(new StatusMessages.Entry(it.next(), PlayerStatus.NONE));
      it.remove();
    }
    // The packets are built once and the same arrays go to every modded player; with no one online
    // the updates are discarded, because they were already taken from the relay and the left set.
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

    // Projections are flushed the same way, to players who have the mod.
    List<StatusMessages.ProjectionEntry> projUpdates = new ArrayList<>(relay.takeChangedProjectionEntries());
    Iterator<UUID> it1 = LEFT_PROJECTIONS.iterator();
    while (it1.hasNext()) {
      UUID leftId = it1.next();
      // Only clear it if the relay still has no projection for that player.
      if (relay.currentProjection(leftId).isNone()) {
        projUpdates.add(new StatusMessages.ProjectionEntry(leftId, HoloState.Projection.EMPTY));
      }
      // The id is removed either way, so a player who has a projection again is not cleared on a
      // later tick.
      it1.remove();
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
    // Interaction events go only to the two parties and those close to the target.
    HoloState.Event ev;
    // Every queued event is polled even when sender is null, so no event is carried into a later
    // tick.
    while ((ev = PENDING_EVENTS.poll()) != null) {
      if (sender == null) {
        continue;
      }
      ServerPlayer actor = server.getPlayerList().getPlayer(ev.sender());
      ServerPlayer target = server.getPlayerList().getPlayer(ev.target());
      // Both must be online and not spectating, and the target must be visible.
      if (actor == null || target == null || actor.isSpectator() || target.isSpectator() || target.isInvisible()) {
        continue;
      }
      // Levels are compared by reference; a null level, meaning the field could not be read, drops
      // the event.
      Level targetLevel = entityLevel(target);
      if (targetLevel == null || targetLevel != entityLevel(actor)) {
        continue;
      }
      // The actor must be within 6 blocks of the target.
      double adx = actor.getX() - target.getX();
      double ady = actor.getY() - target.getY();
      double adz = actor.getZ() - target.getZ();
      // Squared distances avoid a square root, and 36 is 6²; an actor 3, 4 and 5 blocks off on the
      // three axes gives 9+16+25=50 and is rejected.
      if (adx * adx + ady * ady + adz * adz > 36.0) {
        continue;
      }
      // KNOCK_AFK needs the target to be AFK or to show the idle card.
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
        // Actor and target receive the event at any distance. Other viewers need the same level
        // and a squared distance of at most 576, which is 24²; an offset of 20, 10 and 10 gives
        // 400+100+100=600 and is not sent.
        if (vid.equals(ev.target()) || vid.equals(ev.sender())) {
          sender.send(viewer, packet);
        } else if (entityLevel(viewer) == targetLevel) {
          // Other viewers within 24 blocks of the target.
          double vdx = viewer.getX() - target.getX();
          double vdy = viewer.getY() - target.getY();
          double vdz = viewer.getZ() - target.getZ();
          if (vdx * vdx + vdy * vdy + vdz * vdz <= 576.0) {
            sender.send(viewer, packet);
          }
        }
      }
    }
    // Runs after all flushes, with the same core and timestamp.
    VanillaBridge.tick(server, core, now);

    // Config reload and offline cleanup run once per RELOAD_CHECK_TICKS, not every tick.
    if (++ticks % RELOAD_CHECK_TICKS == 0) {
      // Offline cleanup keeps only ids the player list still resolves.
      core.reloadIfChanged();
      relay.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
      DETECTOR.retainOnline(id -> server.getPlayerList().getPlayer(id) != null);
    }
  }

  /**
   * Called on logout. Detector and VanillaBridge data are dropped at once, while the relay's
   * status and projection are read first so that the next tick can broadcast clearing entries for
   * this player.
   */
  public static void left(ServerPlayer player) {
    UUID id = player.getUUID();
    DETECTOR.remove(id);
    VanillaBridge.removePlayer(id);
    StatusRelay relay = core().relay();
    if (!relay.current(id, System.currentTimeMillis()).isNone()) {
      LEFT_PLAYERS.add(id);
    }
    // Read before remove() wipes it.
    if (!relay.currentProjection(id).isNone()) {
      LEFT_PROJECTIONS.add(id);
    }
    relay.remove(id);
  }

  public static void stop() {
    LEFT_PLAYERS.clear();
    LEFT_PROJECTIONS.clear();
    PENDING_EVENTS.clear();
    // A test that is always false empties the detector and the relay without needing a player
    // list.
    DETECTOR.retainOnline(id -> false);
    core().relay().retainOnline(id -> false);
    // Static state must not outlive a world in the same process.
    VanillaBridge.clearAll();
  }

  // Reads the player's Level through the first Level-typed field declared on Entity.
  private static Level entityLevel(ServerPlayer player) {
    if (player == null) {
      return null;
    }
    if (!entityLevelResolved) {
      // getDeclaredFields lists only fields declared on Entity itself, and the first one whose
      // type is exactly Level wins; a field typed as a subclass of Level would not match.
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
        // An access failure returns null, which tick treats as a level mismatch.
        return (Level) f.get(player);
      } catch (IllegalAccessException ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * Supplied by the loader entry point; the implementation decides whether a player can receive
   * the packet.
   */
  public interface PacketSender {
    void send(ServerPlayer player, byte[] data);
  }
}
