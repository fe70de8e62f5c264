/*
 * Runs the client side of a player-status feature as a static facade over one lazily started
 * StatusClient, which game hooks call each tick and while rendering. tick builds the local
 * player's status and holo projection and sends any packet the core hands back through the
 * injected PacketSender. It then updates holo aiming and clicks, and checks for config reloads.
 * Server bytes enter through onServerMessage, are handled on the game thread, and may show a
 * banner and play a sound. The render helpers filter the core's state through team, camera,
 * distance and visibility rules. init should run before the first core() call, because the core
 * starts only once and reads configDir at that moment.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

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

/** Client-side singleton + runtime hooks (Forge 1.19.4). */
public final class ClientSide {

  public interface PacketSender {
    void send(byte[] payload);
  }

  /**
   * Shared core that every method reaches through core(), so that the first access also starts it.
   */
  private static final StatusClient CORE = new StatusClient();
  private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
  private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
  /**
   * Holds at most one entry, for the player whose projection is aimed at this tick, because
   * updateHoloInteraction clears the map every tick.
   */
  private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
  /**
   * Per-target time of the last knock sent, used for the 20-second knock cooldown.
   */
  private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
  /**
   * Per-player time at which the projection was first shown, used only when the core has no live
   * timestamp.
   */
  private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
  /**
   * Reflective lookup cache for readProfileName, valid only while profileNameOwner matches the
   * profile's class.
   */
  private static volatile Method profileNameMethod;
  private static volatile Class<?> profileNameOwner;
  private static Path configDir;
  private static PacketSender sender;
  private static KeyMapping settingsKey;
  private static KeyMapping holoPingKey;
  private static UUID aimedTarget;
  private static int aimedSlot = -1;
  private static boolean lastHoloRightClickDown;
  private static long lastPingSentMs;
  private static boolean started;
  private static boolean wasInWorld;
  private static Screen lastScreen;
  private static String lastChatText = "";
  /**
   * NaN means no cursor sample yet, so the first reading is never counted as input.
   */
  private static double lastMouseX = Double.NaN;
  private static double lastMouseY = Double.NaN;
  private static int ticks;

  /**
   * Config reload is checked on every 40th tick call.
   */
  private static final int RELOAD_CHECK_TICKS = 40;

  private ClientSide() {}

  public static void init(Path config) { configDir = config; }
  public static void useSender(PacketSender s) { sender = s; }
  public static void bindSettingsKey(KeyMapping key) { settingsKey = key; }
  public static void bindHoloPingKey(KeyMapping key) { holoPingKey = key; }

  /**
   * Synchronized so that concurrent first callers start the core at most once. If configDir is
   * still null at that point, the core is never started.
   */
  public static synchronized StatusClient core() {
    if (!started) {
      started = true;
      if (configDir != null)
        CORE.start(configDir.resolve("playerstatuses.properties"));
    }
    return CORE;
  }

  /**
   * When the m_18695_ check fails, handling is queued with mc.execute so the core and UI run on
   * the game thread. Otherwise it runs inline. Null payloads are dropped.
   */
  public static void onServerMessage(byte[] data) {
    if (data == null) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc != null && !mc.m_18695_()) {
      mc.execute(() -> handleServerMessage(mc, data));
    } else {
      handleServerMessage(mc, data);
    }
  }

  private static void handleServerMessage(Minecraft mc, byte[] data) {
    long now = System.currentTimeMillis();
    UUID localId = (mc != null && mc.f_91074_ != null) ? mc.f_91074_.m_20148_() : null;
    HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
    // Only events addressed to the local player lead to feedback. Every message still updates the
    // core before this point.
    if (ev == null || mc == null || localId == null || !localId.equals(ev.target())) return;
    if (mc.f_91073_ == null) return;
    ClientSettings settings = core().settings();
    if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
    ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
    if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
        && mc.m_91106_() != null) {
      // A knock uses a lower pitch (1.15) than other actions (1.45), so the two sound different.
      float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
      mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
          SoundEvents.f_11871_, pitch, 0.35f));
    }
  }

  /**
   * Clears every piece of holo interaction state, including both cooldowns, so nothing carries
   * over between world sessions.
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
    // The loop drains every queued press of the settings key. The settings screen opens only if no
    // other screen is showing.
    while (settingsKey != null && settingsKey.m_90859_()) {
      Screen current = ClientAccess.screen(mc);
      if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
    }
    // Both the leave and the enter transition reset the core, holo state and tab decorations, so a
    // new world never sees stale data. Resetting again on entry also covers sessions that had no
    // leave tick between them.
    if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
      if (wasInWorld) {
        wasInWorld = false;
        client.reset(now);
        resetHoloState();
        TabListDecorator.clear();
      }
      return;
    }
    if (!wasInWorld) {
      wasInWorld = true;
      client.reset(now);
      resetHoloState();
      TabListDecorator.clear();
    }

    HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
    trackInput(mc, client, now);
    // The detected screen activity, the terminal flag and the voice-chat state are combined into
    // this tick's own status. That status is stored locally before pollSend decides whether a
    // packet goes out.
    Activity auto = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
    boolean terminal = !mc.m_91302_();
    PlayerStatus own = client.composeOwn(auto, terminal,
        VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
    client.setStatus(mc.f_91074_.m_20148_(), own, now);
    byte[] packet = client.pollSend(own, now);
    if (packet != null && sender != null) sender.send(packet);

    boolean wantProjection = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
    boolean wantSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
    // With projections disabled, EMPTY is still stored and polled, so the core can report the
    // cleared projection.
    HoloState.Projection ownProj = wantProjection
        ? HoloCapture.capture(mc, own, wantSlots) : HoloState.Projection.EMPTY;
    client.setProjection(mc.f_91074_.m_20148_(), ownProj, now);
    byte[] holoPacket = client.pollProjectionSend(ownProj, now);
    if (holoPacket != null && sender != null) sender.send(holoPacket);

    updateHoloInteraction(mc, client, now);
    TabListDecorator.tick(mc, client, now);

    ticks++;
    if (ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
  }

  /**
   * Casts a ray from the local player's view against each other player's projection and keeps the
   * closest hovered slot within reach. A hovered slot becomes a ping or knock when the holo key is
   * pressed or a right click edge occurs.
   */
  private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
    HOVERED_SLOTS.clear();
    if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_()
        || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
      aimedTarget = null;
      aimedSlot = -1;
      lastHoloRightClickDown = false;
      // Key presses made while interaction is disabled are drained, so they do not fire once it
      // becomes enabled again.
      while (holoPingKey != null && holoPingKey.m_90859_()) { /* drain */ }
      return;
    }
    double eyeX = mc.f_91074_.m_20185_();
    double eyeY = mc.f_91074_.m_20188_();
    double eyeZ = mc.f_91074_.m_20189_();
    // Yaw and pitch in degrees become a unit look vector. Yaw 0 and pitch 0 give (0, 0, 1), and
    // pitch 90 gives (0, -1, 0).
    double yaw = Math.toRadians(mc.f_91074_.m_146908_());
    double pitch = Math.toRadians(mc.f_91074_.m_146909_());
    double cosP = Math.cos(pitch);
    double dirX = -Math.sin(yaw) * cosP;
    double dirY = -Math.sin(pitch);
    double dirZ = Math.cos(yaw) * cosP;
    double maxReach = 4.5D;
    // A block under the crosshair shortens reach to the distance of its hit point, so holos behind
    // a wall can't be targeted.
    if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
      maxReach = Math.min(maxReach, Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ)));
    }
    // Icon scale is a percentage clamped to at least 0.5. For example, 150 gives 1.5, and 30 is
    // raised to 0.5.
    double sFactor = Math.max(0.5D, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0D);
    double bestDist = maxReach;
    Player bestTarget = null;
    HoloGeometry.Hit bestHit = null;
    for (Player p : mc.f_91073_.m_6907_()) {
      if (p == mc.f_91074_ || p.m_20148_().equals(mc.f_91074_.m_20148_())) continue;
      PlayerStatus st = client.statusOf(p.m_20148_(), now);
      HoloState.Projection pr = holoToRender(p, st, now);
      if (pr.isNone()) continue;
      HoloGeometry.Basis basis = HoloGeometry.basisFor(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.f_20883_, p.m_20163_());
      // Move the eye into the projection's unscaled space so the raycast can ignore icon scale
      double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
      double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
      double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
      // Reach is divided by the scale too. At 1.5, a reach of 4.5 becomes 3.0 in unscaled space,
      // and a hit at unscaled distance 2.0 maps back to a real distance of 3.0 below.
      HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
      if (hit == null) continue;
      double realDist = hit.distance * sFactor;
      if (realDist < bestDist && realDist <= maxReach) {
        bestDist = realDist;
        bestHit = hit;
        bestTarget = p;
      }
    }
    // Aim is recorded only when the ray lands on a slot. A hit with a negative slot clears the
    // aim.
    if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
      aimedTarget = bestTarget.m_20148_();
      aimedSlot = bestHit.hoveredSlot;
      HOVERED_SLOTS.put(bestTarget.m_20148_(), bestHit.hoveredSlot);
    } else {
      aimedTarget = null;
      aimedSlot = -1;
    }
    // The loop both drains queued presses and records whether there was at least one.
    boolean holoKeyTrig = false;
    while (holoPingKey != null && holoPingKey.m_90859_()) holoKeyTrig = true;
    boolean useDown = mc.f_91066_.f_92095_.m_90857_();
    // Right click counts only on its press edge, and only when the main-hand item check passes or
    // the f_92090_ binding is held, so holding the button does not repeat.
    boolean rightClickTrig = useDown && !lastHoloRightClickDown
        && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_());
    lastHoloRightClickDown = useDown;
    if (!(holoKeyTrig || rightClickTrig) || bestTarget == null || bestHit == null
        || bestHit.hoveredSlot < 0 || sender == null) return;
    UUID targetId = bestTarget.m_20148_();
    // Hovered slot 60 selects a knock, and every other slot sends a ping.
    HoloState.Action action = bestHit.hoveredSlot == 60
        ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
    if (action == HoloState.Action.KNOCK_AFK) {
      Long prev = LAST_KNOCK_SENT_MS.get(targetId);
      // A knock to the same target is blocked for 20000 ms. For example, a knock at 1000 blocks
      // another until 21000. If the clock went backwards (now < prev), the cooldown is skipped.
      if (prev != null && now >= prev && now - prev < 20000L) return;
      LAST_KNOCK_SENT_MS.put(targetId, now);
    } else {
      // Pings share one 1200 ms cooldown across all targets, unlike the per-target knock cooldown.
      if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
      lastPingSentMs = now;
    }
    // An item key is attached only to pings sent while the f_92090_ binding is held or by the holo
    // key. Otherwise it is empty.
    String itemKey = action == HoloState.Action.PING_SLOT && (mc.f_91066_.f_92090_.m_90857_() || holoKeyTrig)
        ? HoloCapture.heldGhostHint(mc.f_91074_) : "";
    sender.send(StatusMessages.holoInteract(
        new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
    String targetName = bestTarget.m_7755_().getString();
    ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
        ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
    if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
        && mc.m_91106_() != null) {
      mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
          SoundEvents.f_11871_, 1.65f, 0.18f));
    }
  }

  /**
   * Look angles are always passed to the idle tracker. Any of eight held bindings, a screen
   * change, a change in chat text, or cursor motion above 0.5 while a screen is open counts as
   * input activity.
   */
  private static void trackInput(Minecraft mc, StatusClient client, long now) {
    client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
    if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
        || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
        || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
        || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) client.idle().input(now);
    Screen screen = ClientAccess.screen(mc);
    if (screen != lastScreen) { lastScreen = screen; client.idle().input(now); }
    String chat = ScreenDetector.chatText(screen);
    if (!chat.equals(lastChatText)) { lastChatText = chat; client.idle().input(now); }
    double mx = mc.f_91067_.m_91589_(), my = mc.f_91067_.m_91594_();
    if (screen != null && !Double.isNaN(lastMouseX)
        && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5))
      client.idle().input(now);
    lastMouseX = mx;
    lastMouseY = my;
  }

  /**
   * Returns NONE unless the status exists, the team rules allow other players to see it, and
   * shouldShowOverhead accepts the camera mode, visibility, spectator, riding, sneak and
   * squared-distance inputs.
   */
  public static PlayerStatus statusToRender(Player target) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
    StatusClient client = core();
    PlayerStatus status = client.statusOf(target.m_20148_(), System.currentTimeMillis());
    if (status.isNone()) return PlayerStatus.NONE;
    boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
    if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) return PlayerStatus.NONE;
    boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
    boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
    boolean spectator = target.m_5833_();
    boolean riding = target.m_20160_();
    boolean sneaking = target.m_20163_();
    double distSq = target.m_20280_(mc.f_91074_);
    boolean show = client.shouldShowOverhead(status, ClientAccess.hideGui(mc),
        isSelf, thirdPerson, invisible, spectator, riding, sneaking, distSq);
    return show ? status : PlayerStatus.NONE;
  }

  /**
   * Unlike statusToRender, this skips the team check and shouldShowOverhead and applies its own
   * squared view-distance limit. For example, a distance of 32 allows a squared distance of up to
   * 1024.
   */
  public static PlayerStatus statusForArmPose(Player target) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
    StatusClient client = core();
    if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
    boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
    // The local player is skipped whenever m_90612_() is true, the reverse of the thirdPerson flag
    // used by the other render helpers.
    if (isSelf && mc.f_91066_.m_92176_().m_90612_()) return PlayerStatus.NONE;
    if ((!isSelf && target.m_20177_(mc.f_91074_)) || target.m_5833_()) return PlayerStatus.NONE;
    int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
    if (target.m_20280_(mc.f_91074_) > (double) maxDist * maxDist) return PlayerStatus.NONE;
    return client.statusOf(target.m_20148_(), System.currentTimeMillis());
  }

  /**
   * A player with no team is always visible. NEVER hides the name, and HIDE_FOR_OTHER_TEAMS shows
   * it only if the viewer has no team or one that m_83536_ accepts. HIDE_FOR_OWN_TEAM reverses
   * that check for teamed viewers,
   * and any other value shows the name.
   */
  public static boolean isTeamNameVisible(Player target, Player viewer) {
    Team team = target.m_5647_();
    if (team == null) return true;
    Team viewerTeam = viewer != null ? viewer.m_5647_() : null;
    Team.Visibility vis = team.m_7470_();
    if (vis == Team.Visibility.NEVER) return false;
    if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS)
      return viewerTeam == null || team.m_83536_(viewerTeam);
    if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return viewerTeam == null || !team.m_83536_(viewerTeam);
    return true;
  }

  public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }
  public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

  /**
   * Follows the same filter chain as statusToRender but calls shouldShowHolo. It drops the
   * fallback shown-since time whenever the projection is absent or rejected, so the next
   * appearance starts its timing afresh. A rejection by the team check does not drop it.
   */
  public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || target == null || status == null
        || status.isNone()) {
      if (target != null) FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
      return HoloState.Projection.EMPTY;
    }
    StatusClient client = core();
    HoloState.Projection proj = client.projectionOf(target.m_20148_(), status, now);
    if (proj.isNone()) {
      FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
      return HoloState.Projection.EMPTY;
    }
    boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
    if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
      FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
      return HoloState.Projection.EMPTY;
    }
    boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
    boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
    boolean spectator = target.m_5833_();
    boolean riding = target.m_20160_();
    boolean sneaking = target.m_20163_();
    double distSq = target.m_20280_(mc.f_91074_);
    boolean show = client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
        isSelf, thirdPerson, invisible, spectator, riding, sneaking, distSq);
    if (!show) FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
    return show ? proj : HoloState.Projection.EMPTY;
  }

  /**
   * Uses the core's live timestamp when present (-1 means none) and then discards the fallback.
   * Otherwise, the first caller's now is remembered. For example, a first call at 5000 keeps
   * returning 5000 until holoToRender clears it.
   */
  public static long projectionShownSince(UUID playerId, long now) {
    if (playerId == null) return now;
    long live = core().projectionShownSinceMs(playerId, -1L);
    if (live >= 0L) {
      FALLBACK_SHOWN_SINCE.remove(playerId);
      return live;
    }
    return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
  }

  public static int hoveredSlotFor(UUID playerId) {
    if (playerId == null) return -1;
    Integer slot = HOVERED_SLOTS.get(playerId);
    return slot == null ? -1 : slot;
  }

  public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
    if (playerId == null) return null;
    List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
    // Takes the last element of the core's active event list, or null when the list is empty.
    return events.isEmpty() ? null : events.get(events.size() - 1);
  }

  public static float holoWobbleRad(UUID playerId, long now) {
    if (playerId == null) return 0.0F;
    List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
    // Scans from the end for a knock event and wobbles by its age, clamped at zero. With no knock
    // event, there is no wobble.
    for (int i = events.size() - 1; i >= 0; i--) {
      HoloState.Event ev = events.get(i);
      if (ev.action() == HoloState.Action.KNOCK_AFK)
        return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
    }
    return 0.0F;
  }

  public static UUID aimedTarget() { return aimedTarget; }
  public static int aimedSlot() { return aimedSlot; }
  public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }
  public static int holoDraws() { return HOLO_DRAWS.get(); }

  /**
   * Falls back in order: the world's player name, then the tab-list display name if it is not
   * empty, then the profile name read by reflection. If all of these fail, it returns "?".
   */
  public static String playerName(Minecraft mc, UUID id) {
    if (id == null) return "?";
    if (mc != null && mc.f_91073_ != null) {
      Player p = mc.f_91073_.m_46003_(id);
      if (p != null) return p.m_7755_().getString();
    }
    if (mc != null && mc.m_91403_() != null) {
      PlayerInfo info = mc.m_91403_().m_104949_(id);
      if (info != null) {
        Component display = info.m_105342_();
        if (display != null && !display.getString().isEmpty()) return display.getString();
        Object profile = info.m_105312_();
        if (profile != null) {
          String resolved = readProfileName(profile);
          if (resolved != null && !resolved.isEmpty()) return resolved;
        }
      }
    }
    return "?";
  }

  private static String readProfileName(Object profile) {
    try {
      Class<?> cls = profile.getClass();
      Method m = profileNameMethod;
      // The method is looked up again whenever the profile class changes. It tries name() first,
      // then getName().
      if (m == null || profileNameOwner != cls) {
        try {
          m = cls.getMethod("name");
        } catch (NoSuchMethodException ignored) {
          m = cls.getMethod("getName");
        }
        m.setAccessible(true);
        profileNameMethod = m;
        profileNameOwner = cls;
      }
      // Any reflective failure, including a missing getName, returns null so that playerName falls
      // back to "?". A result that is not a String also returns null.
      Object result = m.invoke(profile);
      return result instanceof String ? (String) result : null;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }
}
