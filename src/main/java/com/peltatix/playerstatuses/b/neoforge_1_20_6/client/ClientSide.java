/*
 * Keeps the client half of the player-status feature: one lazily started StatusClient holds
 * statuses, projections, events and settings, and this class feeds it and answers render queries
 * from static shared state. tick() runs each client tick. On entering or leaving a world it resets
 * the core and the local hologram state. Otherwise it feeds local input to the idle clock,
 * composes and stores the own status and projection, sends frames when the core's poll methods
 * return them, and resolves which hologram slot the crosshair is on. Server packets enter through
 * onServerMessage and are handled on the client thread, while render code asks statusToRender,
 * statusForArmPose and holoToRender, which apply team, camera, invisibility and distance gates.
 * init must run before the first core() call, or the core is never started.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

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

/** Client-side state and hooks; tick() runs once per client tick. */
public final class ClientSide {

    /**
     * Every 40th in-world tick, tick() asks the core to reload the settings file if it changed.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The single shared core; only core() starts it, so other code should reach it through core()
     * rather than this field.
     */
    private static final StatusClient CORE = new StatusClient();
    // Diagnostic counters for overhead icon and hologram draws.
    private static final AtomicInteger OVERHEAD_DRAWS =
        new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS =
        new AtomicInteger();
    /**
     * Hovered hologram slot per target, rebuilt every tick by updateHoloInteraction and read by
     * hoveredSlotFor; it holds at most one entry, the nearest hit.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS =
        new ConcurrentHashMap<>();
    /**
     * Time of the last AFK knock sent to each target, used for the 20-second per-target cooldown;
     * cleared on every world change.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS =
        new ConcurrentHashMap<>();
    /**
     * Local first-shown times for projections the core reports no shown-since time for; an entry
     * is dropped when its projection stops rendering or a live time appears.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE =
        new ConcurrentHashMap<>();
    /**
     * Cached reflective name accessor; readProfileName reuses it only while the profile class
     * equals profileNameOwner.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /** Outbound channel for packets to the server. */
    public interface PacketSender { void send(byte[] message); }

    /**
     * Set by init; if it is still null when core() first runs, the core stays unstarted for the
     * rest of the session.
     */
    private static Path configDir;
    /**
     * Null until useSender is called, and while null, status frames, projection frames and
     * hologram interactions are silently dropped.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Player and slot currently under the crosshair, with -1 meaning no slot; both are cleared
     * whenever aiming is disabled or nothing is hit.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so holding right-click triggers only once, on the
     * press edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last ping to any target; one 1.2-second cooldown is shared by all targets.
     */
    private static long lastPingSentMs;

    /**
     * Guarded by the synchronized core(), so the start runs at most once.
     */
    private static boolean started;
    /**
     * Lets tick() react only to the transition into or out of a world, not to every tick in that
     * state.
     */
    private static boolean wasInWorld;
    private static int ticks;
    /**
     * Previous input samples for change detection; NaN means no mouse sample yet, so the first
     * sample never counts as motion.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;

    private ClientSide() {}

    public static void init(Path config) { configDir = config; }

    public static void useSender(PacketSender s) { sender = s; }

    public static void bindSettingsKey(KeyMapping key) { settingsKey = key; }

    public static void bindHoloPingKey(KeyMapping key) { holoPingKey = key; }

    public static synchronized StatusClient core() {
        // The flag is set before the config check, so calling core() before init() permanently
        // skips CORE.start.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * The core parses every payload, but only returns an event for some; banner and sound follow
     * only when that event targets the local player, a level is loaded and holo pings are allowed.
     */
    private static void handleServerMessage(Minecraft mc, byte[] payload) {
        long now = System.currentTimeMillis();
        UUID local = mc == null || mc.player == null ? null : mc.player.getUUID();
        HoloState.Event ev = core().onServerMessageWithEvent(payload, local, now);
        if (ev == null || mc == null || local == null || !local.equals(ev.target()) || mc.level == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // Received AFK knocks sound lower (pitch 1.15) than other received actions (1.45),
            // both at volume 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /** Entry point for packets from the server; handled on the client thread. */
    public static void onServerMessage(byte[] payload) {
        if (payload == null) return;
        Minecraft mc = Minecraft.getInstance();
        // With no Minecraft instance or already on the client thread the payload is handled
        // inline; otherwise it is queued with execute so core state is only touched on the client
        // thread.
        if (mc == null || mc.isSameThread()) {
            handleServerMessage(mc, payload);
        } else {
            mc.execute(() -> handleServerMessage(mc, payload));
        }
    }

    /**
     * Clears per-session interaction state so hovers, cooldowns and fallback times from one world
     * do not carry into the next.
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

    /** One client tick: drive the clock, detect activity, send own status+proj when changed. */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // Drains every queued settings-key press; the settings screen opens only when no other
        // screen is shown.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen cur = ClientAccess.screen(mc);
            if (cur == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            // On the first tick outside a world the core, hologram state and tab list are reset
            // once; wasInWorld stops this repeating each tick.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        if (!wasInWorld) {
            // Entering a world resets the same way, so statuses and cooldowns from the previous
            // session are discarded before anything is sent.
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        // Attach the hologram overlay to the current screen if needed.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Drive the idle clock from local input, then make the activity decision.
        trackInput(mc, client, now);
        // Screens listed in the IGNORED_SCREENS setting are passed to the detector so it can skip
        // them.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus composed = client.composeOwn(activity, unfocused,
            VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // Own status goes straight into the local map.
        client.setStatus(mc.player.getUUID(), composed, now);
        // pollSend returns null when nothing needs to go out this tick.
        byte[] frame = client.pollSend(composed, now);
        if (frame != null && sender != null) sender.send(frame);

        // Own hologram projection, paced by pollProjectionSend(); EMPTY when projections
        // are not sent.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // Capture runs only when projections are enabled; otherwise EMPTY is stored and polled, so
        // the pacing logic still sees the change.
        HoloState.Projection freshOwn = sendProj
            ? HoloCapture.capture(mc, composed, sendSlots)
            : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), freshOwn, now);
        byte[] projFrame = client.pollProjectionSend(freshOwn, now);
        if (projFrame != null && sender != null) sender.send(projFrame);

        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // ticks counts only in-world ticks, so the reload check happens every 40 ticks spent in a
        // world.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared first, so a player who is no longer aimed at loses the hover highlight even when
        // this method returns early.
        HOVERED_SLOTS.clear();
        // With a screen open, in spectator mode or with hologram projections off there is no
        // aiming, and pending ping presses are drained so they cannot fire later.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
            || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Drain pending ping key presses so they cannot fire later.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The look vector comes from yaw and pitch in degrees: yaw 0, pitch 0 gives (0, 0, 1); yaw
        // 90 gives dirX = -sin 90° = -1 and dirZ = cos 90° = 0.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yaw = Math.toRadians(mc.player.getYRot());
        double pitch = Math.toRadians(mc.player.getXRot());
        double cosPitch = Math.cos(pitch);
        double dirX = -Math.sin(yaw) * cosPitch;
        double dirY = -Math.sin(pitch);
        double dirZ = Math.cos(yaw) * cosPitch;
        // Reach is 4.5 blocks, shortened to the distance of a targeted block, so holograms behind
        // a block under the crosshair cannot be picked.
        double maxBlock = 4.5;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxBlock = Math.min(maxBlock, blockDist);
        }
        // ICON_SCALE is a percentage floored at 0.5: 150 gives a factor of 1.5, and 20 gives 0.5.
        double iconScaleFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double effMaxBlock = maxBlock;
        double targetDist = maxBlock; // closest hit so far
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;

        // Find the nearest hologram slot under the crosshair among other players.
        for (Player p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus os = client.statusOf(p.getUUID(), now);
            HoloState.Projection pr = holoToRender(p, os, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis =
                HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Scale the eye position around the hologram centre to match the icon scale.
            double sEyeX = basis.cx + (eyeX - basis.cx) / iconScaleFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / iconScaleFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / iconScaleFactor;
            // The ray is cast in unscaled hologram space, so both eye offset and reach are divided
            // by the factor and the hit distance is multiplied back. For example, with factor 2 an
            // eye 4 blocks from the centre becomes 2, and a hit at 1.5 is 3.0 real blocks.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr,
                effMaxBlock / iconScaleFactor);
            if (hit == null) continue;
            double realDist = hit.distance * iconScaleFactor;
            // Keeps the nearest hit over all players; the strict less-than means a tie keeps the
            // player met first in the level's list.
            if (realDist < targetDist && realDist <= effMaxBlock) {
                targetDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }

        // A ray hit with no hovered slot counts as not aiming.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.consumeClick()) keyTrig = true;
        boolean useDown = mc.options.keyUse.isDown();
        // Right-click triggers only on the press edge, and only with an empty main hand or while
        // sneaking, so ordinary item use is not turned into a ping.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
            && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;
        // Nothing is sent without a trigger, a target with a valid slot and a sender.
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
            || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        UUID targetId = bestTarget.getUUID();
        // Slot 60 is the AFK knock slot; every other slot is a ping.
        HoloState.Action action = bestHit.hoveredSlot == 60
            ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            Long last = LAST_KNOCK_SENT_MS.get(targetId);
            // The per-target knock cooldown is 20 s: a last knock at 10,000 ms and now at 25,000
            // gives 15,000, which is dropped. The timestamp is stored only when a knock goes out,
            // and a clock that moved backwards never blocks a knock.
            if (last != null && now >= last && now - last < 20000L) return;
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // The shared ping cooldown is 1.2 s; as with knocks, a clock that moved backwards lets
            // the ping through.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
            lastPingSentMs = now;
        }
        // Held item hint only for pings triggered by sneak or the ping key; otherwise empty.
        String ghost = action == HoloState.Action.PING_SLOT
            && (mc.options.keyShift.isDown() || keyTrig)
            ? HoloCapture.heldGhostHint(mc.player)
            : "";
        sender.send(StatusMessages.holoInteract(
            new HoloState.Interact(targetId, action, bestHit.hoveredSlot, ghost)));
        // The target's name is used in the action-bar confirmation.
        String name = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
            ? StatusText.holoKnockSent(name)
            : StatusText.holoPingSent(name));
        // Local confirmation sound for the sender.
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
            && mc.getSoundManager() != null) {
            // The sender's confirmation sound is higher (1.65) and quieter (0.18) than the sound
            // for a received ping.
            mc.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
        }
    }

    /** Feed the idle clock from local client input. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Look angles are passed every tick; the idle clock decides whether a change in them
        // counts as activity.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        boolean inputActive = mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
            || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
            || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
            || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown();
        if (inputActive) client.idle().input(now);

        // Screen changes, chat edits and mouse motion while a GUI is open also count as input.
        Screen now2 = ClientAccess.screen(mc);
        // Screens are compared by identity, so opening, closing or replacing a screen each count
        // as input.
        if (now2 != lastScreen) {
            lastScreen = now2;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(now2);
        // Typing or deleting in chat counts as input, even while no movement key is held.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse motion counts only with a screen open, a previous sample present and movement
        // above 0.5 on either axis. The sample is updated every tick, so motion made without a
        // screen does not count once a screen opens.
        if (now2 != null && !Double.isNaN(lastMouseX)
            && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    // ---------- render-visibility gates for the overhead icon ----------

    /** The status to draw above {@code target} this frame, or NONE if it must not render. */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        // Returns NONE with no world, no local player, no target, or when the core holds no status
        // for the target.
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;

        boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Team name-tag rules apply only to other players; the own icon always passes this gate.
        if (!self && !isTeamNameVisible(target, mc.player)) return PlayerStatus.NONE;

        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisToCamera = !self && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean vehicle = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);

        // The final decision belongs to the core, which receives every visibility flag and the
        // squared distance.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc),
            self, thirdPerson, invisToCamera, spectator, vehicle, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Looser gate for arm poses: checks the arm pose setting, first person, invisibility,
     * spectators and view distance only.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // ARM_POSES must be on, and in first person the local player's own arms are never posed.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (self && mc.options.getCameraType().isFirstPerson()) return PlayerStatus.NONE;
        // The invisibility check applies only to other players, while the spectator check applies
        // to everyone, including self.
        if (!self && target.isInvisibleTo(mc.player) || target.isSpectator()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compared squared: a VIEW_DISTANCE of 64 allows distanceToSqr up to 4096.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // Unlike statusToRender, there is no team or overhead gate, and the returned status may
        // itself be NONE.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** Team name-tag visibility: hidden tags hide our icon too, not just the default name. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        Team team = target.getTeam();
        if (team == null) return true;
        Team viewerTeam = viewer == null ? null : viewer.getTeam();
        // HIDE_FOR_OTHER_TEAMS shows the tag only to allied viewers; HIDE_FOR_OWN_TEAM shows it
        // only to teamless or non-allied viewers; any other value is visible.
        Team.Visibility vis = team.getNameTagVisibility();
        if (vis == Team.Visibility.NEVER) return false;
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        return true;
    }

    /** Counts one overhead icon draw. */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }

    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /** The hologram projection to draw for {@code target}, or EMPTY if it must not render. */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null
            || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        // The core resolves the projection for this status; a NONE result also clears the fallback
        // time, so the shown-since clock restarts when it reappears.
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
        boolean invisToCamera = !self && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean vehicle = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);

        // The core makes the final call from the same flags as the overhead gate plus the
        // projection itself.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
            self, thirdPerson, invisToCamera, spectator, vehicle, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** When the projection was first shown: live StatusClient state first, then a local fallback. */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        // -1 is the sentinel for no live time; a live time always wins and discards the local
        // fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first now: a first call at 1000 and a later one at 1500 both
        // return 1000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, ignored -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        // -1 when the player is not the current hover target.
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last entry of the active event list is returned, and null when the list is empty.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0.0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Searches from the end for a knock; the elapsed time is clamped at 0, so an event stamped
        // later than now gives the starting angle.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0f;
    }

    public static UUID aimedTarget() { return aimedTarget; }

    public static int aimedSlot() { return aimedSlot; }

    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Lookup order is the loaded entity's name, then a non-empty tab-list display name, then the
     * profile name read reflectively, then "?".
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player player = mc.level.getPlayerByUUID(id);
            if (player != null) return player.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) return display.getString();
                Object profile = info.getProfile();
                if (profile != null) {
                    String name = readProfileName(profile);
                    if (name != null && !name.isEmpty()) return name;
                }
            }
        }
        return "?";
    }

    // Reads the profile name reflectively, trying name() before getName(); the lookup is cached per class.
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // Looks up name() first, then getName(), when nothing is cached or the profile class
            // has changed.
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
            Object out = m.invoke(profile);
            // A non-String result gives null, so playerName falls back to "?"; any reflective
            // failure does the same.
            return out instanceof String str ? str : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
