/*
 * Bridges the game client and a shared StatusClient core: each client tick reports input to the
 * idle tracker, builds and sends the local player's status and holographic projection, and
 * raycasts the look direction into other players' projection boxes to find the hovered slot and
 * send pings or AFK knocks. Renderers call back in through statusToRender, holoToRender,
 * statusForArmPose and the hover/wobble/grow-in queries, which all read the same core state.
 * Server messages are moved onto the client thread before they reach the core. init must run
 * before the first core() call for the config file to load, and useSender must be called before
 * anything can be sent.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.scores.Team;

public final class ClientSide {
  /**
   * Reload check interval. ticks only advances on in-world ticks, so this is 40 ticks spent in a
   * world.
   */
  private static final int RELOAD_CHECK_TICKS = 40;
  /**
   * Single core instance, started lazily by core() on first use.
   */
  private static final StatusClient CORE = new StatusClient();
  /**
   * Draw counters are only incremented by markOverheadDrawn/markHoloDrawn and only read by their
   * getters. Atomic so increments from rendering are counted correctly.
   */
  private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
  private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
  // Player → the box slot currently under the crosshair. Cleared and refilled each tick by
  // updateHoloInteraction; a ConcurrentHashMap so the render side can read it mid-frame.
  private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
  // Knock flood guard: last time we sent a knock to a given target, so we ring at most once
  // per 20s per target.
  private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
  // The player under the crosshair + which slot the ray struck.
  private static UUID aimedTarget;
  /**
   * -1 means no slot is aimed at.
   */
  private static int aimedSlot = -1;
  /**
   * The use key's state on the previous tick, so a right-click only triggers on the press edge and
   * not while it is held.
   */
  private static boolean lastHoloRightClickDown;
  /**
   * Shared across all targets, so slot pings have one global 1.2 s cooldown rather than one per
   * player.
   */
  private static long lastPingSentMs;
  // Per-player start time used as the grow-in clock when no live projection timestamp exists.
  private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
  /**
   * Cached reflective name accessor and the class it was resolved on. A profile of a different
   * class forces a new lookup.
   */
  private static volatile Method profileNameMethod;
  private static volatile Class<?> profileNameOwner;
  /**
   * If this is still null when core() first runs, the core is never started. started is already
   * true by then, so no later call retries.
   */
  private static Path configDir;
  private static PacketSender sender;
  private static KeyMapping settingsKey;
  private static KeyMapping holoPingKey;
  private static boolean started;
  /**
   * Tracks world entry and exit so state is reset exactly once on each transition.
   */
  private static boolean wasInWorld;
  /**
   * The fields below hold last tick's screen, chat text and mouse position. trackInput treats any
   * change in them as activity.
   */
  private static Screen lastScreen;
  private static String lastChatText = "";
  /**
   * NaN means no mouse sample yet, so the first sample cannot count as movement.
   */
  private static double lastMouseX = Double.NaN;
  private static double lastMouseY = Double.NaN;
  private static int ticks;

  private ClientSide() {}

  public static void init(Path config) {
    configDir = config;
  }

  public static void useSender(PacketSender newSender) {
    sender = newSender;
  }

  public static void bindSettingsKey(KeyMapping key) {
    settingsKey = key;
  }

  public static void bindHoloPingKey(KeyMapping key) {
    holoPingKey = key;
  }

  /**
   * Synchronized so concurrent first calls from different threads cannot start the core twice.
   */
  public static synchronized StatusClient core() {
    if (!started) {
      started = true;
      if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
    }
    return CORE;
  }

  /**
   * May be called off the client thread. In that case handling is queued with mc.execute so the
   * core and the sound manager are only touched on the game thread. With no Minecraft instance it
   * runs inline.
   */
  public static void onServerMessage(byte[] data) {
    if (data == null) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc != null && !mc.isSameThread()) {
      mc.execute(() -> handleServerMessage(mc, data));
    } else {
      handleServerMessage(mc, data);
    }
  }

  /**
   * Every message is fed to the core, even before a local player exists (localId null), so state
   * stays current. Only an event aimed at the local player, with pings allowed, shows a banner and
   * plays a sound.
   */
  private static void handleServerMessage(Minecraft mc, byte[] data) {
    long now = System.currentTimeMillis();
    UUID localId = (mc != null && mc.player != null) ? mc.player.getUUID() : null;
    HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
    if (ev == null || mc == null || localId == null) return;
    if (!localId.equals(ev.target()) || mc.level == null) return;
    ClientSettings s = core().settings();
    if (!Boolean.TRUE.equals(s.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
    ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
    if (Boolean.TRUE.equals(s.get(ClientSettings.HOLO_SOUND))
        && mc.getSoundManager() != null) {
      // An AFK knock plays at a lower pitch (1.15) than a slot ping (1.45), both at volume 0.35.
      float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
      mc.getSoundManager().play(
          SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
    }
  }

  /**
   * Drops all hover, aim, cooldown and grow-in state so nothing carries over between worlds.
   */
  private static void resetHoloState() {
    HOVERED_SLOTS.clear();
    LAST_KNOCK_SENT_MS.clear();
    FALLBACK_SHOWN_SINCE.clear();
    aimedTarget = null;
    aimedSlot = -1;
    lastHoloRightClickDown = false;
    lastPingSentMs = 0L;
    HoloCapture.resetPulse();
  }

  public static void tick(Minecraft mc) {
    StatusClient client = core();
    long now = System.currentTimeMillis();
    // Every queued press is consumed. The settings screen only opens when no screen is currently
    // shown.
    while (settingsKey != null && settingsKey.consumeClick()) {
      Screen current = ClientAccess.screen(mc);
      if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
    }
    // Not in a world: reset core, holo and tab-list state once on the transition out, then skip
    // the rest of the tick.
    if (mc.level == null || mc.player == null || mc.getConnection() == null) {
      if (wasInWorld) {
        wasInWorld = false;
        client.reset(now);
        resetHoloState();
        TabListDecorator.clear();
      }
      return;
    }
    // First tick in a world: the same reset, so data from a previous server is never shown.
    if (!wasInWorld) {
      wasInWorld = true;
      client.reset(now);
      resetHoloState();
      TabListDecorator.clear();
    }
    HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
    trackInput(mc, client, now);
    Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
    boolean unfocused = !mc.isWindowActive();
    PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
    // The own status is stored like any other player's, so self-rendering goes through the same
    // lookups.
    client.setStatus(mc.player.getUUID(), own, now);
    // pollSend returns null when nothing needs sending. A packet built with no sender set is
    // dropped.
    byte[] packet = client.pollSend(own, now);
    if (packet != null && sender != null) sender.send(packet);

    // Own projection, only captured when sending projections is enabled.
    boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
    boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
    // When disabled, EMPTY is still stored and polled so a previously sent projection can be
    // withdrawn.
    HoloState.Projection ownProj = sendProj
        ? HoloCapture.capture(mc, own, sendSlots)
        : HoloState.Projection.EMPTY;
    client.setProjection(mc.player.getUUID(), ownProj, now);
    byte[] pProj = client.pollProjectionSend(ownProj, now);
    if (pProj != null && sender != null) sender.send(pProj);
    updateHoloInteraction(mc, client, now);
    TabListDecorator.tick(mc, client, now);
    if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
  }

  /**
   * Per-tick holo look-interaction: clear last tick's hover map, and — when the local player has
   * no screen open, is not a spectator and holo projections are enabled — ray from the eye and
   * record the slot the ray strikes on the nearest player. Also drives the right-click/holo-ping
   * keybind trigger.
   */
  private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
    // Cleared before any early return, so renderers never see a hover older than this tick.
    HOVERED_SLOTS.clear();
    if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
        || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
      // Drain the hotkey while a screen is open / in spectator / projections off, so a stale
      // press can't fire when interaction re-enables.
      while (holoPingKey != null && holoPingKey.consumeClick()) { /* drain */ }
      aimedTarget = null;
      aimedSlot = -1;
      lastHoloRightClickDown = false;
      return;
    }
    double ox = mc.player.getX();
    double oy = mc.player.getEyeY();
    double oz = mc.player.getZ();
    // Unit look direction from yaw/pitch.
    double yaw = Math.toRadians(mc.player.getYRot());
    double pitch = Math.toRadians(mc.player.getXRot());
    double cp = Math.cos(pitch);
    // Standard yaw/pitch to unit vector. Yaw 0, pitch 0 gives (0, 0, 1). Yaw 90° gives (-1, 0, 0).
    // Pitch -90° (looking up) gives dy = 1.
    double dx = -Math.sin(yaw) * cp;
    double dy = -Math.sin(pitch);
    double dz = Math.cos(yaw) * cp;
    // The ray can't reach past a block the crosshair is already on, so a box behind a wall stops
    // highlighting.
    double maxDist = 4.5D;
    if (mc.hitResult != null
        && mc.hitResult.getType() == HitResult.Type.BLOCK) {
      double blockDist = Math.sqrt(
          mc.hitResult.getLocation().distanceToSqr(ox, oy, oz));
      maxDist = Math.min(maxDist, blockDist);
    }
    // Scale the aim to match the resized projection box: dividing origin offset + distance by
    // the scale makes the ray travel through an effectively rescaled, concentric box.
    // Floor the scale at 0.5.
    double iscale = client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0;
    double aimScale = Math.max(0.5D, iscale);
    double bestT = maxDist;
    Player bestTarget = null;
    HoloGeometry.Hit bestHit = null;
    for (Player other : mc.level.players()) {
      if (other == mc.player || other.getUUID().equals(mc.player.getUUID())) continue;
      // Only players whose projection would actually be drawn can be aimed at.
      PlayerStatus st = client.statusOf(other.getUUID(), now);
      HoloState.Projection pr = holoToRender(other, st, now);
      if (pr.isNone()) continue;
      HoloGeometry.Basis b = HoloGeometry.basisFor(
          other.getX(), other.getY(), other.getZ(), other.yBodyRot, other.isDiscrete());
      // Pull the ray origin about the box centre by aimScale. At aimScale 1.0 this is the plain ray.
      double ox2 = b.cx + (ox - b.cx) / aimScale;
      double oy2 = b.cy + (oy - b.cy) / aimScale;
      double oz2 = b.cz + (oz - b.cz) / aimScale;
      HoloGeometry.Hit hit = HoloGeometry.raycast(
          b, ox2, oy2, oz2, dx, dy, dz, pr, maxDist / aimScale);
      if (hit == null) continue;
      double realT = hit.distance * aimScale; // back to world-space distance for nearest-wins
      // Nearest box wins even when its hit has no slot. A nearer slotless hit therefore hides
      // slots on boxes behind it.
      if (realT < bestT && realT <= maxDist) {
        bestT = realT;
        bestHit = hit;
        bestTarget = other;
      }
    }
    if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
      aimedTarget = bestTarget.getUUID();
      aimedSlot = bestHit.hoveredSlot;
      HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
    } else {
      aimedTarget = null;
      aimedSlot = -1;
    }

    // Right-click: a fresh click while aiming at a slot of a target, with nothing in your hand
    // (or sneaking). The dedicated holo-ping keybind fires the same action.
    boolean keyTrig = false;
    while (holoPingKey != null && holoPingKey.consumeClick()) keyTrig = true;
    boolean rDown = mc.options.keyUse.isDown();
    // Right-click only triggers on the press edge, and only with an empty main hand or while
    // sneaking, so normal item use does not ping.
    boolean rightClickTrig = rDown && !lastHoloRightClickDown
        && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
    // Updated before the cooldown returns below, so a press held through a rejected attempt does
    // not retrigger.
    lastHoloRightClickDown = rDown;
    if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
        && bestHit.hoveredSlot >= 0 && sender != null) {
      UUID targetId = bestTarget.getUUID();
      // Slot 60 is the AFK slot: aiming there knocks instead of pinging.
      HoloState.Action sendAction =
          bestHit.hoveredSlot == 60
              ? HoloState.Action.KNOCK_AFK
              : HoloState.Action.PING_SLOT;
      if (sendAction == HoloState.Action.KNOCK_AFK) {
        Long last = LAST_KNOCK_SENT_MS.get(targetId);
        // At most one knock per target every 20 s. If the clock went backwards (now < last), the
        // cooldown is ignored. A rejected attempt sends nothing and shows no message.
        if (last != null && now >= last && now - last < 20_000L) return;
        LAST_KNOCK_SENT_MS.put(targetId, now);
      } else {
        // Example: a ping at 1000 ms blocks pings at 2100 ms; one at 2200 ms is accepted.
        if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) return;
        lastPingSentMs = now;
      }
      // A held-item hint is attached only to slot pings made while sneaking or via the keybind.
      // Knocks and plain right-clicks send an empty key.
      String itemKey = sendAction == HoloState.Action.PING_SLOT
          && (mc.options.keyShift.isDown() || keyTrig)
          ? HoloCapture.heldGhostHint(mc.player) : "";
      sender.send(StatusMessages.holoInteract(
          new HoloState.Interact(targetId, sendAction, bestHit.hoveredSlot, itemKey)));
      String n = bestTarget.getName().getString();
      ClientAccess.showOverlayMessage(mc,
          sendAction == HoloState.Action.KNOCK_AFK
          ? StatusText.holoKnockSent(n)
          : StatusText.holoPingSent(n));
      if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
          && mc.getSoundManager() != null) {
        mc.getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
      }
    }
  }

  /**
   * View rotation goes to the idle tracker every tick. Held movement or action keys, screen
   * changes, chat edits and mouse moves inside a screen also count as input.
   */
  private static void trackInput(Minecraft mc, StatusClient client, long now) {
    client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
    if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
        || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
        || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
      client.idle().input(now);
    }
    Screen screen = ClientAccess.screen(mc);
    // Compared by identity, so opening, closing or swapping a screen counts as activity.
    if (screen != lastScreen) {
      lastScreen = screen;
      client.idle().input(now);
    }
    String chat = ScreenDetector.chatText(screen);
    if (!chat.equals(lastChatText)) {
      lastChatText = chat;
      client.idle().input(now);
    }
    // Mouse movement while a screen is open counts as input.
    double mx = mc.mouseHandler.xpos();
    double my = mc.mouseHandler.ypos();
    // Only tracked while a screen is open, since in-world mouse look already reaches the tracker
    // through look(). Moves under 0.5 are ignored.
    if (screen != null && !Double.isNaN(lastMouseX)
        && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
      client.idle().input(now);
    }
    lastMouseX = mx;
    lastMouseY = my;
  }

  /**
   * Visibility chain for overhead status: known status, team name-tag rule, then the core's check
   * on camera, invisibility, spectator, vehicle, sneaking and squared distance.
   */
  public static PlayerStatus statusToRender(Player target) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
    StatusClient client = core();
    PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
    if (status.isNone()) return PlayerStatus.NONE;
    boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
    if (!self && !isTeamNameVisible(target, mc.player)) return PlayerStatus.NONE;
    boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
    boolean invisible = !self && target.isInvisibleTo(mc.player);
    boolean spectator = target.isSpectator();
    boolean vehicle = target.isVehicle();
    boolean sneaking = target.isDiscrete();
    double distance = target.distanceToSqr(mc.player);
    if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), self, thirdPerson,
        invisible, spectator, vehicle, sneaking, distance)) {
      return PlayerStatus.NONE;
    }
    return status;
  }

  /**
   * Unlike statusToRender, there is no team or hidden-GUI check here. Distance is tested locally
   * against VIEW_DISTANCE.
   */
  public static PlayerStatus statusForArmPose(Player target) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
    StatusClient client = core();
    if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
    // No arm pose for yourself in first person.
    boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
    if (self && mc.options.getCameraType().isFirstPerson()) return PlayerStatus.NONE;
    // No arm pose while invisible/spectating.
    if (!self && target.isInvisibleTo(mc.player) || target.isSpectator()) return PlayerStatus.NONE;
    int viewDistance = client.settings().get(ClientSettings.VIEW_DISTANCE);
    // Squared comparison. For example, a view distance of 32 allows up to 1024.
    if (target.distanceToSqr(mc.player) > (double) viewDistance * viewDistance) return PlayerStatus.NONE;
    return client.statusOf(target.getUUID(), System.currentTimeMillis());
  }

  /**
   * Applies the target team's name-tag visibility. A target without a team is always visible.
   * Example: HIDE_FOR_OTHER_TEAMS with a viewer who has no team gives true.
   */
  public static boolean isTeamNameVisible(Player target, Player viewer) {
    Team targetTeam = target.getTeam();
    if (targetTeam == null) return true;
    Team viewerTeam = viewer != null ? viewer.getTeam() : null;
    Team.Visibility vis = targetTeam.getNameTagVisibility();
    if (vis == Team.Visibility.NEVER) return false;
    if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return viewerTeam == null || targetTeam.isAlliedTo(viewerTeam);
    if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return viewerTeam == null || !targetTeam.isAlliedTo(viewerTeam);
    return true;
  }

  public static void markOverheadDrawn() {
    OVERHEAD_DRAWS.incrementAndGet();
  }

  public static int overheadDraws() {
    return OVERHEAD_DRAWS.get();
  }

  // ===== Holographic projections =====
  //
  // statusToRender's visibility chain, applied to the target's projection.
  public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.level == null || mc.player == null || target == null
        || status == null || status.isNone()) {
      if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
      return HoloState.Projection.EMPTY;
    }
    StatusClient client = core();
    HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
    if (proj.isNone()) {
      FALLBACK_SHOWN_SINCE.remove(target.getUUID());
      return HoloState.Projection.EMPTY;
    }
    boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
    if (!self && !isTeamNameVisible(target, mc.player)) {
      FALLBACK_SHOWN_SINCE.remove(target.getUUID());
      return HoloState.Projection.EMPTY;
    }
    boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
    boolean invisible = !self && target.isInvisibleTo(mc.player);
    boolean spectator = target.isSpectator();
    boolean vehicle = target.isVehicle();
    boolean sneaking = target.isDiscrete();
    double distance = target.distanceToSqr(mc.player);
    if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), self, thirdPerson,
        invisible, spectator, vehicle, sneaking, distance)) {
      FALLBACK_SHOWN_SINCE.remove(target.getUUID());
      return HoloState.Projection.EMPTY;
    }
    return proj;
  }

  /**
   * Time since which {@code playerId}'s projection has been continuously shown — the grow-in
   * clock. Uses StatusClient's live timestamp when available, otherwise a local marker.
   */
  public static long projectionShownSince(UUID playerId, long now) {
    if (playerId == null) return now;
    long since = core().projectionShownSinceMs(playerId, -1L);
    if (since >= 0L) {
      FALLBACK_SHOWN_SINCE.remove(playerId); // live projection wins; clear fallback if set
      return since;
    }
    // No live timestamp: start the local marker at the first call.
    return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
  }

  /** Slot the local ray struck on {@code playerId}'s box last tick, or -1. */
  public static int hoveredSlotFor(UUID playerId) {
    if (playerId == null) return -1;
    Integer s = HOVERED_SLOTS.get(playerId);
    return s == null ? -1 : s.intValue();
  }

  /** The most recent active world event for {@code playerId}, or null. */
  public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
    // The last entry of the core's list is returned as the latest.
    if (playerId == null) return null;
    List<HoloState.Event> evs = core().activeWorldEvents(playerId, now);
    return evs.isEmpty() ? null : evs.get(evs.size() - 1);
  }

  /**
   * Wobble angle (radians) for a player's projection, driven by the most recent active AFK knock;
   * 0 when there is none.
   */
  public static float holoWobbleRad(UUID playerId, long now) {
    // Scans from the end for the newest AFK knock. A creation time in the future is clamped to age
    // 0.
    if (playerId == null) return 0.0f;
    List<HoloState.Event> evs = core().activeWorldEvents(playerId, now);
    for (int i = evs.size() - 1; i >= 0; i--) {
      HoloState.Event e = evs.get(i);
      if (e.action() != HoloState.Action.KNOCK_AFK) continue;
      long age = Math.max(0L, now - e.createdAtMs());
      return HoloGeometry.wobbleAngleRad(age);
    }
    return 0.0f;
  }

  /** Player whose box the local ray struck last tick, or null. */
  public static UUID aimedTarget() { return aimedTarget; }

  /** Box slot the local ray struck on {@link #aimedTarget()} last tick, or -1. */
  public static int aimedSlot() { return aimedSlot; }

  public static void markHoloDrawn() {
    HOLO_DRAWS.incrementAndGet();
  }

  public static int holoDraws() {
    return HOLO_DRAWS.get();
  }

  /**
   * Name lookup order: loaded entity, tab-list display name, profile name, then "?".
   */
  public static String playerName(Minecraft mc, UUID id) {
    if (id == null) return "?";
    if (mc != null && mc.level != null) {
      Player p = mc.level.getPlayerByUUID(id);
      if (p != null) return p.getName().getString();
    }
    // Tab list covers players who aren't currently entity-loaded to this client.
    if (mc != null && mc.getConnection() != null) {
      PlayerInfo info = mc.getConnection().getPlayerInfo(id);
      if (info != null) {
        Component disp = info.getTabListDisplayName();
        if (disp != null && !disp.getString().isEmpty()) return disp.getString();
        Object prof = info.getProfile();
        if (prof != null) {
          String n = readProfileName(prof);
          if (n != null && !n.isEmpty()) return n;
        }
      }
    }
    return "?";
  }

  /** Profile name via `name()` or `getName()`; the accessor is cached per class. */
  private static String readProfileName(Object profile) {
    // Tries name() first, then getName(). A NoSuchMethodException from getName reaches the outer
    // catch and yields null, as does any invocation failure or a non-String result.
    try {
      Class<?> owner = profile.getClass();
      Method method = profileNameMethod;
      if (method == null || profileNameOwner != owner) {
        try {
          method = owner.getMethod("name");
        } catch (NoSuchMethodException ignored) {
          method = owner.getMethod("getName");
        }
        method.setAccessible(true);
        profileNameMethod = method;
        profileNameOwner = owner;
      }
      Object n = method.invoke(profile);
      return n instanceof String ? (String) n : null;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }

  /**
   * Transport used for all outgoing packets, supplied through useSender.
   */
  public interface PacketSender {
    void send(byte[] packet);
  }

}
