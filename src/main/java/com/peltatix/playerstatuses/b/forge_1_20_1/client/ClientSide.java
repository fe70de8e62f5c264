/*
 * Bridges live game state and one shared StatusClient. Each tick derives the local player's
 * activity, idle input and optional projection, stores them in the core and forwards any payload
 * the core returns through the installed PacketSender. Renderers ask it which status or projection
 * to draw for a player, filtered by team visibility, camera and distance rules. They also read the
 * holo slot under the crosshair, found by an eye-ray pass each tick. Server messages are handled
 * on the client thread and may raise a banner and sound. init must precede the first core() call,
 * and entering or leaving a world clears core and holo state.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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
 * Shared client-side facade for player statuses and holo projections.
 */
public final class ClientSide {
    /** Sends channel payloads to the server. */
    public interface PacketSender {
        /**
         * Called from tick for status and projection payloads, and from updateHoloInteraction for
         * holo interactions.
         */
        void send(byte[] payload);
    }

    /**
     * tick calls reloadIfChanged once every this many in-world ticks.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single core instance; core() starts it lazily on first use.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Render-side counter bumped by markOverheadDrawn; nothing in this class resets it.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Maps a player UUID to the slot under the local crosshair; cleared and refilled every tick,
     * so it holds at most one entry.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Last time an AFK knock was sent to each target, for the 20-second per-target cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First-asked times for projections whose start time the core cannot supply; dropped once the
     * core supplies one or the projection is hidden.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    // reflective name reader cache; volatile so writes publish across threads
    private static volatile Method profileNameMethod;
    /**
     * The class the cached method came from, so the cache is reused only for profiles of the same
     * class.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * Stays null until init; if core() runs first, the properties file is never loaded.
     */
    private static Path configDir;
    /**
     * While null, every payload is dropped and holo interactions are not sent.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Result of the last hit pass; aimedSlot is -1 whenever no slot is aimed at.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous state of the use binding, so a right-click triggers only on the press edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * One ping cooldown shared across all targets, unlike the per-target knock cooldown.
     */
    private static long lastPingSentMs;

    /**
     * Set on the first core() call even when configDir is null, so a later init never starts the
     * core.
     */
    private static boolean started;
    /**
     * Lets tick reset state only on the transition into or out of a world, not every tick.
     */
    private static boolean wasInWorld;
    /**
     * Previous screen and chat text; a change in either counts as user input.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    // NaN until the first tick records a cursor baseline.
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts only ticks spent in a world, since tick returns before incrementing otherwise.
     */
    private static int ticks;

    private ClientSide() {
    }

    public static void init(Path config) {
        // Only stores the path; the file is read when core() first runs.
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

    /**
     * Synchronized so concurrent first callers start the core exactly once.
     */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Applies one server message, moving to the client thread when called from another thread. */
    public static void onServerMessage(byte[] data) {
        // A null payload is ignored rather than passed to the core.
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && !mc.m_18695_()) {
            mc.execute(() -> handleServerMessage(mc, data));
            return;
        }
        // With no Minecraft instance, localId ends up null, so the message still reaches the core
        // but no banner or sound is shown.
        handleServerMessage(mc, data);
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Feedback is shown only for events aimed at the local player while a level is loaded.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target()) && mc.f_91073_ != null) {
            ClientSettings settings = core().settings();
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
                    // A knock plays at pitch 1.15 and a ping at 1.45, both at volume 0.35.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, pitch, 0.35F));
                }
            }
        }
    }

    /**
     * Clears aim, hover, cooldown and fallback state but leaves the draw counters untouched.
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

        // Repeats until m_90859_ returns false; only a result seen while no screen is open opens
        // the settings screen, and later results in the same loop see that screen and do nothing.
        while (settingsKey != null && settingsKey.m_90859_()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Outside a world, state is cleared once on the way out and the rest of the tick is
        // skipped.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world clears state again, so nothing from a previous session carries over.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before the activity is composed, so the idle tracker sees this tick's
        // input.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.m_91302_();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The local player's own status is stored like anyone else's, so the self-render paths can
        // read it.
        client.setStatus(mc.f_91074_.m_20148_(), own, now);
        // The core decides whether this tick's status needs sending; a null result means nothing
        // to send.
        byte[] payload = client.pollSend(own, now);
        if (payload != null && sender != null) {
            sender.send(payload);
        }
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled, EMPTY still goes through setProjection and
        // pollProjectionSend, following the same path as a real capture.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.f_91074_.m_20148_(), ownProj, now);
        byte[] projPayload = client.pollProjectionSend(ownProj, now);
        if (projPayload != null && sender != null) {
            sender.send(projPayload);
        }
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // Example: with a 40-tick interval, the check runs on in-world ticks 40, 80, 120 and so
        // on.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Casts the local eye ray against every other player's visible projection, records the nearest
     * hovered slot, and on a key press or right-click sends a ping or knock, subject to cooldowns.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        // With a screen open, the local player matching m_5833_, or holos turned off, the key is
        // polled until false without acting, and aim state is cleared.
        if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.m_90859_()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // Example of the direction math: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0,
        // 0), and pitch 90 gives (0, -1, 0).
        double eyeX = mc.f_91074_.m_20185_();
        double eyeY = mc.f_91074_.m_20188_();
        double eyeZ = mc.f_91074_.m_20189_();
        double yawRad = Math.toRadians(mc.f_91074_.m_146908_());
        double pitchRad = Math.toRadians(mc.f_91074_.m_146909_());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // Reach is 4.5 blocks, cut to the distance of a block hit, so holos behind a block cannot
        // be targeted.
        double maxReach = 4.5;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // The icon scale percent becomes a factor with a floor of 0.5, e.g. 150 gives 1.5 and 30
        // gives 0.5.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;

        for (Player p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_ || p.m_20148_().equals(mc.f_91074_.m_20148_())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.m_20148_(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.f_20883_, p.m_20163_());
            // Move the eye into the unscaled projection space around the basis centre.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // In the unscaled space both the eye offset and the reach are divided by the factor,
            // e.g. with factor 2 an eye 2 blocks from the centre tests as 1 block, and the hit
            // distance is multiplied back below.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr,
                    maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // Only a strictly nearer hit replaces the best, so the first of equally distant
                // targets wins.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A nearer hit with no slot still wins the distance test, so it hides farther projections
        // and leaves nothing aimed.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.m_20148_();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.m_20148_(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // However many times m_90859_ returns true, that counts as a single trigger this tick.
        while (holoPingKey != null && holoPingKey.m_90859_()) {
            keyTrig = true;
        }
        boolean useDown = mc.f_91066_.f_92095_.m_90857_();
        // Fires only on the tick the use binding goes from up to down, and only when m_41619_
        // holds for the main-hand item or f_92090_ is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_());
        lastHoloRightClickDown = useDown;

        // Sending needs a trigger, a hovered slot on a hit target and a sender.
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        UUID targetId = bestTarget.m_20148_();
        // Slot 60 is the AFK knock target; every other slot is a ping.
        HoloState.Action action = bestHit.hoveredSlot == 60 ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // Example: a knock at 100000 ms blocks knocks to that target until 120000 ms; if the
            // clock went backwards (now < prev), the cooldown is skipped.
            if (prev != null && now >= prev && now - prev < 20_000L) {
                return;
            }
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // lastPingSentMs starts at 0, so the first ping passes unless the clock reads under
            // 1200 ms.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) {
                return;
            }
            lastPingSentMs = now;
        }

        // Only pings carry an item hint, and only when f_92090_ is held or the key triggered;
        // everything else sends an empty string.
        String itemKey = action == HoloState.Action.PING_SLOT && (mc.f_91066_.f_92090_.m_90857_() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.f_91074_) : "";
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.m_7755_().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        // Sender-side feedback is quieter and higher than the receiver's: pitch 1.65, volume 0.18.
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.65F, 0.18F));
        }
    }

    /**
     * Passes the view angles to the idle tracker every tick and calls input(now) for each kind of
     * activity seen.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        // Holding any of these eight bindings counts as input on every tick it stays held.
        if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching screens counts as input, compared by identity.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        // Mouse movement counts as input only while a screen is open.
        double mx = mc.f_91067_.m_91589_();
        double my = mc.f_91067_.m_91594_();
        // The NaN check skips the first tick; movement above 0.5 on either axis counts.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // The baseline updates even with no screen open, so opening one does not count old
        // movement.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Returns the status to draw overhead, or NONE when there is no level or local player, no
     * status, a team hides the name, or the core's overhead rules reject it.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.m_20148_(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        // The local player always bypasses the team visibility check.
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Unlike statusToRender, this skips the team and hide-GUI checks and applies its own distance
     * limit; the stored status may itself be NONE.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        // For the local player, no pose is returned when m_90612_ holds on the camera setting.
        if (isSelf && mc.f_91066_.m_92176_().m_90612_()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.m_20177_(mc.f_91074_)) || target.m_5833_()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compares squared distances, e.g. a view distance of 32 allows up to 1024.
        if (target.m_20280_(mc.f_91074_) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.m_20148_(), System.currentTimeMillis());
    }

    /**
     * A player with no team is always visible. NEVER hides the name from everyone.
     * HIDE_FOR_OTHER_TEAMS shows it only to a viewer whose team passes m_83536_. HIDE_FOR_OWN_TEAM
     * hides it from exactly those viewers. Any other value shows it.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        Team team = target.m_5647_();
        if (team == null) {
            return true;
        }
        Team viewerTeam = viewer != null ? viewer.m_5647_() : null;
        Team.Visibility vis = team.m_7470_();
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // A viewer with no team, or a null viewer, passes this rule.
            return viewerTeam == null || team.m_83536_(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.m_83536_(viewerTeam);
        }
        return true;
    }

    /**
     * Called by renderers; the paired getter exposes the running count.
     */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Mirrors statusToRender for projections, and also drops the fallback start time when the core
     * has no projection or its holo rules reject it.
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
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Prefers the core's start time, signalled as -1 when absent. Otherwise the first call's time
     * is kept: asked first at 5000 ms and again at 6000 ms, it returns 5000. A null id returns
     * now, an age of zero.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * Returns -1 for a null id or any player not hovered on the last tick.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * Takes the last entry of the core's active event list, or null when it is empty.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Scans from the end for the newest active knock; the age is clamped at zero if the clock went
     * backwards.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /**
     * Values from the last updateHoloInteraction pass, not recomputed on read.
     */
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

    /** Resolves a display name for a UUID, preferring the live level entity, then the tab list entry. */
    public static String playerName(Minecraft mc, UUID id) {
        // "?" is returned whenever no name can be found.
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.f_91073_ != null) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) {
                return p.m_7755_().getString();
            }
        }
        if (mc != null && mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                Component display = info.m_105342_();
                // An empty display name falls through to the profile name.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                Object profile = info.m_105312_();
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

    /** Reads the profile name reflectively through name() or, failing that, getName(). */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cache is refreshed whenever a profile of a different class arrives.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    // If getName is missing too, that exception is caught below and null is
                    // returned.
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // Any non-String result is treated as no name.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
