/*
 * Bridges the game client and the StatusClient core. Each client tick detects the local player's
 * activity and input, composes their status and holo projection, and sends packets through the
 * registered PacketSender whenever pollSend or pollProjectionSend return one. The tick also works
 * out which holo slot of another player the crosshair rests on and turns key or right-click
 * presses into ping or knock packets. Incoming server bytes are fed into the same core and can
 * show a banner and play a sound. Renderers call the static query methods, which read the shared
 * core and the static hover, aim and timing state that the tick updates.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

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

/**
 * Client-side glue between the game and the StatusClient core. A packet sender
 * and keybinds are registered from outside, and server packets and render
 * queries are routed through the static entry points here.
 */
public final class ClientSide {

    /**
     * tick() calls reloadIfChanged on every 40th tick, i.e. when the counter reaches 40, 80, 120
     * and so on.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters are only incremented by markOverheadDrawn/markHoloDrawn and only read by their
     * getters.
     */
    private static final java.util.concurrent.atomic.AtomicInteger OVERHEAD_DRAWS
            = new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicInteger HOLO_DRAWS
            = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Rebuilt every holo-interaction tick and holds at most one entry: the player whose slot is
     * under the crosshair.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, used for the 20 second knock throttle.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * First time a projection was served for a player while the core reported no shown-since time;
     * entries are dropped once the core reports one or the holo is hidden.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached profile-name accessor, valid only while profileNameOwner matches the profile's class.
     */
    private static volatile java.lang.reflect.Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Both are cleared together; aimedSlot is -1 whenever aimedTarget is null.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous state of the use key, so a held right-click triggers only one ping.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * One timestamp shared across all targets, so slot pings are throttled globally rather than
     * per player.
     */
    private static long lastPingSentMs;
    /**
     * started guards the single core start; wasInWorld detects transitions into and out of a
     * world.
     */
    private static boolean started, wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN marks "no previous sample", so the first cursor reading never counts as movement.
     */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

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
     * Lazily starts the core once, under the class lock. started is set even when configDir is
     * null, so a later init call does not trigger start.
     */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    /**
     * Null payloads are dropped before any client lookup.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // With a client present, the handler is queued through mc.execute unless m_18695_ returns
        // true; with no client it runs inline and handleServerMessage returns after updating the
        // core.
        if (mc != null && !mc.m_18695_()) mc.execute(() -> handleServerMessage(mc, data));
        else handleServerMessage(mc, data);
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.f_91074_ != null ? mc.f_91074_.m_142081_() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // The core always consumes the message, but a banner and sound follow only for an event
        // whose target is the local player, with a world loaded.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.f_91073_ == null) return;
        ClientSettings settings = core().settings();
        // Boolean.TRUE.equals treats a missing or null setting as disabled.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            // Knocks use pitch 1.15 and every other action 1.45, so the two can be told apart by
            // ear.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, pitch, 0.35f));
        }
    }

    /**
     * Clears every piece of hover, aim, throttle and fallback state so nothing carries over
     * between worlds.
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
        // Settings keybind opens the settings screen when no other screen is open.
        while (settingsKey != null && settingsKey.m_90859_()) {
            // The loop drains every queued press; presses made while another screen is open are
            // consumed and discarded.
            Screen current = ClientAccess.screen(mc);
            if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }
        // Leaving a world resets once, on the first tick without a world, player or m_91403_
        // value; later ticks just return.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world also resets, so state from before the join is discarded even if no
        // leave tick was seen.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is tracked before composeOwn so the idle detector already reflects this tick's
        // input.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.m_91302_();
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The own status is stored locally first, so self-rendering matches what pollSend may
        // send.
        client.setStatus(mc.f_91074_.m_142081_(), own, now);
        byte[] packet = client.pollSend(own, now);
        // Packets produced while no sender is registered are simply lost; pollSend has already
        // been asked for them.
        if (packet != null && sender != null) sender.send(packet);
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled an EMPTY projection is still stored and polled, so peers can
        // receive the cleared state.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.f_91074_.m_142081_(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // ticks is never reset, so the 40-tick cadence continues across world changes.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /** Hover and ping tracking for other players' holo projections; active only with holo projections enabled and no screen open. */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared up front so a tick that returns early never leaves a stale hover for renderers.
        HOVERED_SLOTS.clear();
        // Holo interaction pauses while any screen is open, while m_5833_ is true for the local
        // player, or when holo projections are off.
        if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Pending ping-key presses are drained here so they do not fire once interaction
            // resumes.
            while (holoPingKey != null && holoPingKey.m_90859_()) {}
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.f_91074_.m_20185_();
        double eyeY = mc.f_91074_.m_20188_();
        double eyeZ = mc.f_91074_.m_20189_();
        double yawRad = Math.toRadians(mc.f_91074_.m_146908_());
        double pitchRad = Math.toRadians(mc.f_91074_.m_146909_());
        // Converts yaw and pitch in degrees to a unit view vector: yaw 0 and pitch 0 give (0, 0,
        // 1), yaw 90 gives (-1, 0, 0), and pitch 90 gives dirY = -1.
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach starts at 4.5 blocks and is shortened to the distance of a block hit, so a holo
        // behind a block cannot be aimed at.
        double maxReach = 4.5;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Raycast in the holo's scaled-down coordinate system (so it matches the visible icon)
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        // Ties keep the first player found, since a candidate must be strictly closer than
        // bestDist.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.f_91073_.m_6907_()) {
            // Skips the local player both by identity and by UUID.
            if (p == mc.f_91074_ || p.m_142081_().equals(mc.f_91074_.m_142081_())) continue;
            PlayerStatus st = client.statusOf(p.m_142081_(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            // Candidates use the same holoToRender filtering as drawing, so hidden holos are never
            // hit.
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.f_20883_, p.m_20163_());
            // Project eye to scaled-local space: local = base + (real_eye - base) / s
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Direction remains the same since sx = x/s is a uniform scale
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            // Example with ICON_SCALE 50 (sFactor 0.5): an eye 2 blocks from the basis centre maps
            // to 4 local blocks, the ray length becomes 9, and a local hit at 3 means 1.5 real
            // blocks.
            if (hit != null) {
                // Convert dist back from scaled-local space to real distance
                double realDist = hit.distance * sFactor;
                // The reach check is repeated in real units so rounding in the scaled space cannot
                // exceed maxReach.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // A hit with hoveredSlot below 0 counts as no aim, even though the ray struck the holo.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.m_142081_();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.m_142081_(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Like the settings key, this loop consumes every queued press; any number of presses in
        // one tick yields one trigger.
        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.m_90859_()) keyTrig = true;
        boolean useDown = mc.f_91066_.f_92095_.m_90857_();
        // Right-click pings only on a fresh press with an empty main hand or while sneaking
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_());
        // Updated before any early return so the edge detection stays correct on ticks with no
        // target.
        lastHoloRightClickDown = useDown;
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) return;
        UUID targetId = bestTarget.m_142081_();
        // Slot 60 is sent as a knock; every other slot is a slot ping.
        HoloState.Action action = bestHit.hoveredSlot == 60 ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // A knock to the same target within 20000 ms is dropped; if the clock went backwards
            // (now < prev) the throttle is skipped and the knock is sent.
            if (prev != null && now >= prev && now - prev < 20000L) return;
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Example: a ping at 4000 ms followed by one at 5000 ms is dropped, since 1000 < 1200;
            // one at 5200 ms is sent.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
            lastPingSentMs = now;
        }
        // Only slot pings carry the held item hint, and only when sneaking or using the ping key;
        // knocks never carry it.
        String itemKey = action == HoloState.Action.PING_SLOT
                && (mc.f_91066_.f_92090_.m_90857_() || keyTrig) ? HoloCapture.heldGhostHint(mc.f_91074_) : "";
        // The throttle timestamp is already recorded, so a dropped or failing send still counts
        // against the throttle.
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.m_7755_().getString();
        ClientAccess.showOverlayMessage(mc,
                action == HoloState.Action.KNOCK_AFK ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.65f, 0.18f));
        }
    }

    /** Input activity tracking that feeds the idle detector. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Look direction goes to the idle detector every tick; it decides itself whether the
        // change matters.
        client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        // Movement
        if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) {
            client.idle().input(now);
        }
        // Screen open/close transitions
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching screens counts as activity once per transition.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // Chat-box text changes
        String chat = ScreenDetector.chatText(screen);
        // chatText is compared with equals, so ScreenDetector is expected to return a non-null
        // string even when no screen is open.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        // Cursor movement only counts while a screen is open.
        double mx = mc.f_91067_.m_91589_();
        double my = mc.f_91067_.m_91594_();
        // Cursor moves of 0.5 or less on both axes are ignored as jitter.
        if (screen != null && !Double.isNaN(lastMouseX) && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // The cursor is sampled every tick, so moves made with no screen open are never counted
        // later.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Returns the status only when a world and player exist, the status is not NONE, team
     * visibility allows it and shouldShowOverhead agrees; otherwise NONE.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.m_142081_(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        // Self is matched by identity or UUID, and team visibility never hides the local player's
        // own status.
        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        // Respect the target team's name tag visibility
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) return PlayerStatus.NONE;
        // m_90612_ on the camera type decides thirdPerson.
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        // All view-dependent conditions (hidden GUI, camera, invisibility, distance squared) are
        // left to the core to decide.
        return client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq
        ) ? status : PlayerStatus.NONE;
    }

    /**
     * Unlike statusToRender, this skips the team-visibility check and applies its own
     * view-distance limit.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES).booleanValue()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        if (isSelf && mc.f_91066_.m_92176_().m_90612_()) return PlayerStatus.NONE;
        // Parsed as (!isSelf && m_20177_) || spectator, so m_5833_ returns NONE for self too.
        if (!isSelf && target.m_20177_(mc.f_91074_) || target.m_5833_()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE).intValue();
        // Compares squared distances: VIEW_DISTANCE 32 allows up to 1024.
        if (target.m_20280_(mc.f_91074_) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.m_142081_(), System.currentTimeMillis());
    }

    /**
     * A player with no team is always visible; a null viewer counts as having no team.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        Team team = target.m_5647_();
        if (team == null) return true;
        Team viewerTeam = viewer != null ? viewer.m_5647_() : null;
        Team.Visibility vis = team.m_7470_();
        if (vis == Team.Visibility.NEVER) return false;
        // HIDE_FOR_OTHER_TEAMS shows the name only when team.m_83536_ is true for the viewer's
        // team; HIDE_FOR_OWN_TEAM hides it exactly then.
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return viewerTeam == null || team.m_83536_(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return viewerTeam == null || !team.m_83536_(viewerTeam);
        return true;
    }

    /**
     * Increment and read are atomic, so calls from any thread are counted.
     */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Applies the same checks as statusToRender, but with shouldShowHolo, and returns EMPTY in
     * every rejected case.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.m_142081_(), status, now);
        // A player with no projection loses its fallback time, so a later projection starts a
        // fresh shown-since time.
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) return proj;
        // Removing the fallback time here means projectionShownSince restarts from the next time
        // the holo is shown.
        FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
        return HoloState.Projection.EMPTY;
    }

    /**
     * A shown-since time of -1 from the core means none is known; any value 0 or above wins and
     * discards the fallback.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call records now and later calls return that same value until the entry is
        // removed.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * Returns -1 for null IDs or players not hovered this tick.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * Takes the last element of activeWorldEvents as the latest one.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Returns 0 when no knock is active, otherwise the wobble for the newest knock.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Searches from the end so the newest knock wins; an age that comes out negative from
        // clock skew is clamped to 0.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    public static UUID aimedTarget() {
        return aimedTarget;
    }

    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Best known name for a player from the world or tab list, or "?" if unknown. */
    public static String playerName(Minecraft mc, UUID id) {
        // Lookup order: the player entity in the world, then the tab-list display name if
        // non-empty, then the profile name, and "?" when all fail.
        if (id == null) return "?";
        if (mc != null && mc.f_91073_ != null) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) return p.m_7755_().getString();
        }
        if (mc != null && mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                Component display = info.m_105342_();
                // An empty display name falls through to the profile name instead of being
                // returned.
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

    /**
     * Reads the profile name through either a name() or a getName() accessor.
     * The resolved accessor is cached per concrete profile class.
     */
    private static String readProfileName(Object profile) {
        // Any reflective failure, including a class with neither accessor, yields null so
        // playerName falls back to "?".
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = profileNameMethod;
            // The cache is refreshed whenever a profile of a different class arrives, so
            // alternating classes look the accessor up again each time.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first; getName() is used only when name() does not exist.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result is treated as no name.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Receives every packet the client sends: status, projection and holo-interaction bytes.
     */
    public interface PacketSender {
        void send(byte[] packet);
    }
}
