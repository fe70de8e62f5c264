/*
 * Keeps one shared StatusClient for the game client and connects it to the game each tick. Each
 * tick, tick() records local input for idle tracking and composes and sends the local status and
 * projection. It then raycasts against other players' holograms to find the aimed slot and sends
 * knocks or pings when the player triggers one. Incoming server bytes go through onServerMessage
 * onto the game thread and the core, and may show a banner and play a sound. Renderers call the
 * public query methods from their own paths. They read the per-tick hover and aim state and apply
 * the same visibility gates as the tick.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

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
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.HitResult;

/** Holds the per-client StatusClient and the NeoForge-specific wiring. */
public final class ClientSide {

    /**
     * Config reload is checked on every 40th call to tick(), not on every tick.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Only reached through core(), which starts it at most once.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Counters that are only incremented and read. Nothing in this class resets them, including on
     * world changes.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Cleared at the start of every holo interaction pass and refilled with at most one entry, the
     * single best hit. It therefore describes the current tick only.
     */
    private static final java.util.Map<java.util.UUID, Integer> HOVERED_SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, used for the 20-second local cooldown. Cleared when
     * entering or leaving a world.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST_KNOCK_SENT_MS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * First time projectionShownSince was asked for a player that had no live value from the core.
     * holoToRender drops an entry when that player's hologram stops being shown.
     */
    private static final java.util.Map<java.util.UUID, Long> FALLBACK_SHOWN_SINCE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached reflective accessor for profile names. It is only valid while profileNameOwner
     * matches the profile's class.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    /**
     * Aim result from the latest interaction pass. Renderers read it through aimedTarget() and
     * aimedSlot().
     */
    private static java.util.UUID aimedTarget;
    private static int aimedSlot = -1;
    private static boolean lastHoloRightClickDown;
    /**
     * Shared across all targets, so one ping to anyone blocks pings to everyone for 1200 ms.
     */
    private static long lastPingSentMs;

    private static boolean started;
    /**
     * Edge detector for joining or leaving a world, so the resets in tick() run once per
     * transition.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the first tick never counts as mouse movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    public static synchronized StatusClient core() {
        // The flag is set even when configDir is still null. A call before init() therefore leaves
        // the core unstarted for good. Synchronization keeps two threads from both calling start.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    public static void onServerMessage(byte[] data) {
        // A null payload is dropped. With no Minecraft instance the handler runs inline with a
        // null mc; the core still gets the bytes but no banner or sound follows.
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Handle on the game thread; run directly when already there.
        if (mc == null || mc.isSameThread()) {
            handleServerMessage(mc, data);
        } else {
            mc.execute(() -> handleServerMessage(mc, data));
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        java.util.UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        // The core always sees the message first. The gates below only decide whether the returned
        // event is shown, not whether it is processed.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only an event aimed at the local player is presented, and only while a level is loaded.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.level == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // The pitch tells the two kinds apart by ear: 1.15 for a knock, 1.45 for a ping, both
            // at volume 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
        }
    }

    /**
     * Clears all hover, aim, cooldown and fallback state so nothing carries across sessions. The
     * draw counters are left untouched.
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

        // Drain every pending press of the settings key; the settings screen
        // only opens when no other screen is showing.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Being in a world needs a level, a player and a connection together. Missing any one
        // counts as out of the world.
        boolean inWorld = (mc.level != null) && (mc.player != null) && (mc.getConnection() != null);
        if (!inWorld) {
            // Leaving a world resets the core, the holo state and the tab decorations once. While
            // out of a world the rest of the tick is skipped.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Joining resets the same state, so leftovers from an earlier session or a half-torn-down
        // connection are discarded.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before the activity is composed, so this tick's input already affects
        // the status built below.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The local status is stored under the local UUID like any remote one. Self rendering then
        // goes through the same statusOf lookup.
        client.setStatus(mc.player.getUUID(), own, now);
        // Returns null when nothing needs sending. A null sender also drops the packet silently.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections turned off, EMPTY still goes through setProjection and
        // pollProjectionSend. Whatever the core does with an empty projection therefore still
        // runs.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }
        // Runs after the projections are stored, so the raycast sees this tick's data.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Finds the closest hologram slot under the crosshair, publishes it as the hover and aim
     * state, then turns a fresh key press or right-click into a knock or ping. It is rate limited
     * locally and sent through the sender.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();

        // Nothing to interact with while a GUI is open, in spectator, or when
        // the projection hologram is disabled.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Presses are drained even while interaction is blocked. Without this, a press made in
            // a menu would fire the moment it closes.
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Discard presses so they do not turn into pings later.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The ray starts at the player's X, Z and eye height. The direction comes from yaw and
        // pitch: yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives (0, -1, 0), straight down.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Holograms are reachable up to 4.5 blocks. A targeted block closer than that shortens the
        // reach, so holograms behind a wall cannot be hit.
        double maxReach = 4.5;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // The hologram is scaled around its own anchor, so hit detection runs
        // in that scaled space rather than against the unscaled slot boxes.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        net.minecraft.world.entity.player.Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (net.minecraft.world.entity.player.Player other : mc.level.players()) {
            // Skips the local player, both by reference and by UUID.
            if (other == mc.player || other.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus otherStatus = client.statusOf(other.getUUID(), now);
            // Uses the same gating as rendering, so only holograms that are actually drawn can be
            // hit.
            HoloState.Projection renderProj = holoToRender(other, otherStatus, now);
            if (renderProj.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(other.getX(), other.getY(), other.getZ(),
                    other.yBodyRot, other.isDiscrete());
            // Eye position mapped into the same scaled space around the basis center.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Raycast direction is preserved by a uniform scale, so the real
            // distance is simply sFactor times the scaled distance.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ,
                    renderProj, maxReach / sFactor);
            // Hit distances are converted back to real blocks before comparing. The closest
            // hologram across all players wins.
            if (hit != null && hit.distance * sFactor < bestDist && hit.distance * sFactor <= maxReach) {
                bestDist = hit.distance * sFactor;
                bestHit = hit;
                bestTarget = other;
            }
        }
        // A hit with no slot, hoveredSlot below 0, clears the aim just as a miss does.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // All queued key presses collapse into one trigger for this tick.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // Right-click only triggers with an empty main hand or while sneaking.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Updated before the early returns below. A held button therefore never re-fires after the
        // target or cooldown changes.
        lastHoloRightClickDown = useDown;

        // Nothing is sent without a trigger, a slot under the crosshair and a sender.
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        java.util.UUID targetId = bestTarget.getUUID();
        // Hovered slot 60 selects a knock; every other slot sends a ping.
        HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK
                : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            // Local per-target cooldown for knocks.
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // For example, with prev = 1000 and now = 15000, the gap of 14000 is under 20000, so
            // the knock is suppressed. If the clock has gone backwards (now < prev), the cooldown
            // is skipped.
            if (prev != null && now >= prev && now - prev < 20000L) return;
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Local flood gate for pings.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
            lastPingSentMs = now;
        }
        // The held-item hint goes only with pings triggered by the key or made while sneaking.
        // Knocks and plain right-click pings send an empty key.
        String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.player) : "";
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            // A quieter, higher confirmation sound than the one for incoming pings.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
        }
    }

    /** Feeds local activity (rotation, movement keys, mouse-on-screen, chat) into the idle tracker. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Rotation is passed every tick; the idle tracker itself decides what counts as a change.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching a screen counts as activity.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        // Any edit to the chat text, including deleting it, counts as activity.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse movement counts only while a screen is open and only beyond 0.5 on either axis.
        // The last position is still updated without a screen, so moving the camera does not
        // register later as screen movement.
        if (screen != null && !Double.isNaN(lastMouseX) && (Math.abs(mx - lastMouseX) > 0.5
                || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** Status to render over a player's head, honoring every rendering setting. */
    public static PlayerStatus statusToRender(net.minecraft.world.entity.player.Player target) {
        // Checks run from cheapest to the full setting check in the core. The first failing check
        // returns NONE.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Team name-tag rules never hide the local player's own status.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** Status that drives a player's arm pose, or NONE when arm poses should not apply. */
    public static PlayerStatus statusForArmPose(net.minecraft.world.entity.player.Player target) {
        // This is looser than statusToRender: there is no team or hidden-GUI check, and the limit
        // is VIEW_DISTANCE squared. For example, 32 gives a limit of 1024.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // The player's own pose is skipped in first person but applies in third person.
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        if (!isSelf && target.isInvisibleTo(mc.player)) {
            return PlayerStatus.NONE;
        }
        if (target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    public static boolean isTeamNameVisible(net.minecraft.world.entity.player.Player target, net.minecraft.world.entity.player.Player viewer) {
        // A player with no team is always visible. A null viewer has no team, so
        // both HIDE_FOR_OTHER_TEAMS and HIDE_FOR_OWN_TEAM show them.
        net.minecraft.world.scores.Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        net.minecraft.world.scores.Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        net.minecraft.world.scores.Team.Visibility vis = team.getNameTagVisibility();
        if (vis == net.minecraft.world.scores.Team.Visibility.NEVER) {
            return false;
        }
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        // Any visibility value not handled above shows the name.
        return true;
    }

    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * The projection to render for a player, with the same visibility gating
     * as the overhead ({@link #statusToRender}: team visibility, camera,
     * invisible/spectator, distance) plus the projection hologram checks.
     */
    public static HoloState.Projection holoToRender(net.minecraft.world.entity.player.Player target, PlayerStatus status, long now) {
        // Returns EMPTY for missing client state or a NONE status, before the core is asked for a
        // projection.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // Leaving here or at the shouldShowHolo exit drops the fallback start time, so a
            // hologram that reappears starts a fresh shown-since time.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When the player's projection appeared. Without a live value from the
     * core, falls back to the first time this was asked for that UUID.
     */
    public static long projectionShownSince(java.util.UUID playerId, long now) {
        // A null id returns now, which is an elapsed time of zero.
        if (playerId == null) return now;
        // The value -1 marks "no live value". Any non-negative time from the core wins and
        // discards the fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call records now, and later calls return that same time until holoToRender or
        // a live value removes it.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The slot this viewer aims at on the player's hologram, or -1. */
    public static int hoveredSlotFor(java.util.UUID playerId) {
        // Reflects only the most recent interaction pass, so at most one player has a slot here.
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /** Latest still-active event for a hologram, or null when there is none. */
    public static HoloState.Event latestWorldEvent(java.util.UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last element of the core's list of active events.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle in radians for a hologram, or 0 without an active knock. */
    public static float holoWobbleRad(java.util.UUID playerId, long now) {
        if (playerId == null) return 0f;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end so the newest knock drives the wobble. Elapsed time is clamped to 0
        // if an event's creation time is ahead of now.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** The player whose hologram the crosshair currently aims at, or null. */
    public static java.util.UUID aimedTarget() {
        return aimedTarget;
    }

    /** The slot the crosshair currently aims at, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /**
     * Resolves a player id to a displayable name. Tries the loaded level first,
     * then the connection's player info (tab list display name, then the
     * profile name).
     */
    public static String playerName(Minecraft mc, java.util.UUID id) {
        // Each source is tried in order: level entity name, non-empty tab list display name, then
        // profile name. Any miss falls back to "?".
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.level != null) {
            net.minecraft.world.entity.player.Player player = mc.level.getPlayerByUUID(id);
            if (player != null) {
                return player.getName().getString();
            }
        }
        if (mc != null && mc.getConnection() != null) {
            net.minecraft.client.multiplayer.PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                Object profile = info.getProfile();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) {
                        return resolved;
                    }
                }
            }
        }
        return "?";
    }

    /**
     * Reads the profile name through reflection, trying a record-style
     * {@code name()} and then {@code getName()}, and caches the accessor per class.
     */
    private static String readProfileName(Object profile) {
        // If neither name() nor getName() exists, the NoSuchMethodException is caught below and
        // null is returned. A result that is not a String also gives null.
        try {
            Class<?> cls = profile.getClass();
            Method method = profileNameMethod;
            // The cache is rebuilt whenever the profile's class differs from the cached owner.
            if (method == null || profileNameOwner != cls) {
                try {
                    method = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    method = cls.getMethod("getName");
                }
                method.setAccessible(true);
                profileNameMethod = method;
                profileNameOwner = cls;
            }
            Object result = method.invoke(profile);
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Called with ready-made packet bytes. While none is set, outgoing status, projection and
     * interaction packets are skipped.
     */
    public interface PacketSender {
        void send(byte[] data);
    }
}
