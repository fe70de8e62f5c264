/*
 * Runs the client half of a player-status feature on each game tick. It reads the local player's
 * input and open screen to build their own status, stores it locally, and passes any outgoing
 * status or projection packet to the registered PacketSender. It also casts the crosshair ray
 * against other players' holograms, records the hovered slot for renderers, and sends ping or
 * knock interactions under cooldowns. Server bytes are moved onto the client thread and fed to the
 * shared StatusClient, which may return an event aimed at the local player. All state is static
 * and shared by the tick, the network callback and the render accessors, so init and useSender
 * must run before ticking for config loading and sending to happen.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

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

/** Client controller: screen sampling, status and projection sends, hologram interaction and cleanup. */
public final class ClientSide {
    /**
     * Set by the platform layer to transmit encoded packets; while it is null, packets are still
     * polled from the core but never sent.
     */
    public interface PacketSender { void send(byte[] packet); }

    /**
     * At the usual 20 ticks per second, the config file is checked for changes every two seconds.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    // -------- State --------
    private static final StatusClient CORE = new StatusClient();
    /**
     * Only ever incremented by markOverheadDrawn and markHoloDrawn; atomic so that increments from
     * any thread are counted.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /** Player id -> slot index currently under the crosshair (cleared each tick). */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Time of the last AFK knock sent to each target, used for a 20 second cooldown per target.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Start times created on first request for players the core has no shown-since value for; an
     * entry is dropped when the core reports a live value or the hologram is hidden.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached reflective name accessor, together with the class it was resolved on; both are
     * replaced whenever a profile of a different class arrives.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /**
     * If this is still null the first time core() runs, CORE.start is skipped for good because
     * started is already set.
     */
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Result of the latest hologram raycast: null and -1 when nothing is hovered.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so right-click triggers only on the press edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last slot ping, which gives one 1.2 second cooldown shared across all targets.
     */
    private static long lastPingSentMs;
    private static boolean started;
    /**
     * Lets tick detect joining and leaving a world and reset state once on each transition.
     */
    private static boolean wasInWorld;
    /**
     * Previous screen, chat text and mouse position, compared by trackInput to detect activity.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no sample yet, so the first tick never counts as mouse movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;

    private static int ticks;

    private ClientSide() { }

    public static void init(Path config) { configDir = config; }
    public static void useSender(PacketSender s) { sender = s; }
    public static void bindSettingsKey(KeyMapping key) { settingsKey = key; }
    public static void bindHoloPingKey(KeyMapping key) { holoPingKey = key; }

    /**
     * Every entry point goes through here, so the core is started lazily on first use;
     * synchronized so that only one caller runs start.
     */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    // -------- Inbound packet --------
    public static void onServerMessage(byte[] data) {
        // A null payload is ignored outright.
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Network callbacks can arrive off the game thread, so the work is queued with execute to
        // touch the core and client state only on the client thread.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null before the player exists; the core still processes the message, but no
        // feedback follows.
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Every message updates the core, but only an event whose target is the local player, in a
        // loaded world, produces a banner and sound.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.level == null) {
            return;
        }
        ClientSettings settings = core().settings();
        // The receiver can switch off incoming ping feedback entirely through ALLOW_HOLO_PINGS.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // A knock plays at pitch 1.15 and a slot ping at 1.45, both at volume 0.35, so the two
            // can be told apart by ear.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /**
     * Clears everything tied to the previous world session, so hover state, cooldowns and fallback
     * times do not carry over to the next world.
     */
    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        // Setting this to zero means the first slot ping after a reset is not throttled.
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    // -------- Lifecycle tick --------
    public static void tick(Minecraft mc) {
        // core() is called first, so the client is started even while no world is loaded.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Open the settings hub from the keybind.
        while (settingsKey != null && settingsKey.consumeClick()) {
            // The key opens settings only when no other screen is open; the loop still drains
            // every queued press, so presses made while a screen is open are dropped rather than
            // replayed.
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Outside a world, state is cleared only on the tick the player leaves, not on every idle
        // tick.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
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
            client.reset(now); // fresh local baseline per world session
            resetHoloState();
            TabListDecorator.clear();
        }

        // Input tracking runs before the status is composed, so this tick's input already counts
        // toward the idle state.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);

        // The own status combines the detected screen activity (minus ignored screens), window
        // focus and the two voice-chat flags.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);

        // Publish locally (instant self feedback) and poll for an outgoing packet.
        client.setStatus(mc.player.getUUID(), own, now);
        // The core decides whether a packet is due; null means nothing needs to be sent this tick.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // Capture and publish the own projection only when sending projections is enabled.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // When projections are off, EMPTY is still stored and polled, following the same path as a
        // real capture.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots)
                                                : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        // Hover and interaction run after the own projection is stored, and the tab list is
        // updated afterwards.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /**
     * Rebuilds the hover state each tick by casting the crosshair ray at every other player's
     * visible hologram and keeping the nearest hit within reach, then sends a ping or knock on a
     * key press or right-click edge.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared every tick, so a slot stops showing as hovered on the same tick the aim moves
        // away.
        HOVERED_SLOTS.clear();
        // With a screen open, while spectating or with holograms off, pending key presses are
        // drained so they cannot fire later once aiming becomes possible.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {}
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The ray starts at eye height above the player's feet position.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        // Yaw and pitch are turned into a unit vector: yaw 0 and pitch 0 give (0, 0, 1), facing
        // +Z, while pitch 90 (looking straight down) gives a dirY of -1.
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // Reach is 4.5 blocks, cut short by a targeted block, so holograms behind that block
        // cannot be hit.
        double maxReach = 4.5;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // The eye is scaled around the hologram basis so the raycast runs in unscaled hologram space.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(),
                    p.yBodyRot, p.isDiscrete());
            // The eye is pulled toward the basis center by 1/s: with s = 2, an eye 3 blocks from
            // the center becomes 1.5. The reach is divided by s in the same way, and the hit
            // distance is multiplied back afterwards.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ,
                    dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) continue;
            double realDist = hit.distance * sFactor;
            // The comparison is strict, so on a tie in distance the player checked first keeps the
            // hit.
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }

        // A hologram hit that lands on no slot (hoveredSlot below zero) counts as aiming at
        // nothing.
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
        // sneaking; holding an item without sneaking leaves right-click to its normal use.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;
        // A trigger without a hovered slot or a sender does nothing, though the presses are still
        // consumed.
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        UUID targetId = bestTarget.getUUID();
        // Slot 60 is the AFK knock button.
        HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // Example: with the previous knock at 10000 ms, a knock at 25000 is blocked (15000 <
            // 20000) and one at 30000 goes through. If the clock went backwards (now < prev), the
            // knock is allowed and the timestamp is replaced.
            if (prev != null && now >= prev && now - prev < 20000L) return;
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // The same clock-backwards rule applies; this 1.2 second cooldown is global rather
            // than per target.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
            lastPingSentMs = now;
        }

        // A slot ping sent with sneak held or via the key carries a hint for the held item.
        String itemKey = action == HoloState.Action.PING_SLOT
                && (mc.options.keyShift.isDown() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.player) : "";
        // The confirmation message and sound below play right after sending, without waiting for
        // any reply.
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));

        String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        // Sending plays a quieter, higher-pitched sound (1.65 at volume 0.18) than receiving does.
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
        }
    }

    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // The look rotation is passed to the idle tracker every tick; the tracker decides whether
        // it changed.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        // Opening, closing or switching a screen counts as input.
        Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // Any change in the chat box text, whether typing or deleting, counts as input.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse movement counts only while a screen is open and only past 0.5 in either axis. The
        // position is still recorded every tick, so movement made before a screen opens is not
        // counted.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    // -------- Render-side accessors --------

    /**
     * Status to draw above the target, or {@code NONE} when it should be hidden.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Players other than the local one must pass the team name-tag rule; the remaining factors
        // are collected and judged by shouldShowOverhead.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) return PlayerStatus.NONE;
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

    /** Status used for arm poses, or {@code NONE} when poses are off or the target is hidden or out of range. */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES).booleanValue()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // The local player's own arm pose is skipped in first person, where the body is not drawn.
        if (isSelf && mc.options.getCameraType().isFirstPerson()) return PlayerStatus.NONE;
        // Because && binds tighter than ||, a spectator returns NONE even when it is the local
        // player.
        if (!isSelf && target.isInvisibleTo(mc.player) || target.isSpectator()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE).intValue();
        // The check compares squared distances: a VIEW_DISTANCE of 32 compares against 1024.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** Applies the target team's name tag visibility rule relative to the viewer's team. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        Team team = target.getTeam();
        // A target with no team is always visible.
        if (team == null) return true;
        Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility visibility = team.getNameTagVisibility();
        if (visibility == Team.Visibility.NEVER) return false;
        // Shown only to allies and to a viewer with no team.
        if (visibility == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (visibility == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // Hidden from allies but shown to viewers with no team.
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        return true;
    }

    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /**
     * The raycast uses this same method, so hovering follows exactly the visibility rules used for
     * drawing.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // The fallback time is dropped whenever the hologram is hidden, so the next showing
            // starts counting afresh.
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
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        // The value -1 stands for no live time; a live value wins and clears any fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // Fallback when the core has no shown-since time for this player.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /** Most recent active world-projected interaction (ping/knock), if any. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element of the list is taken as the most recent event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle applied to one holo root, based on active knock event age. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0.0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scanning backward makes the newest knock decide the wobble; a negative age from clock
        // skew is clamped to zero.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0f;
    }

    /** UUID the local crosshair is aiming at this tick, or {@code null}. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** Slot index being aimed this tick or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Resolve a player name. Loaded players win; otherwise prefer the TAB display name and
     * finally the profile name (read by reflection via {@code name()} or {@code getName()}),
     * never the raw UUID.
     */
    public static String playerName(Minecraft mc, UUID id) {
        // "?" is returned both for a null id and when no name can be found.
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) return p.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                // An empty display name falls through to the profile name.
                if (display != null && !display.getString().isEmpty()) return display.getString();
                Object profile = info.getProfile();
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
            // The accessor is looked up once per profile class and cached.
            Method m = profileNameMethod;
            // The accessor is looked up again only when the profile class differs from the cached
            // one.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first, then getName(); if neither exists, the second
                    // NoSuchMethodException ends in the catch below and null is returned.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A result that is not a String is treated as no name.
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
