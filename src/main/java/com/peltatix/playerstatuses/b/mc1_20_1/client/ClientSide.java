/*
 * Drives the client half of player statuses on each game tick: it composes the local player's
 * status and avatar projection, stores them in the shared StatusClient and sends any packet that
 * client hands back through the registered PacketSender. Incoming server payloads go through the
 * same core, and an event aimed at the local player becomes a banner and an optional sound. Every
 * tick also raycasts the crosshair against other players' projections, which records the hovered
 * slot and turns a key press or right click into a ping or knock. Render code calls the query
 * methods, which apply team visibility and the core's gating. The tick fields below are only
 * touched from tick and its helpers, while the maps are concurrent because render code reads them
 * too.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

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

import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_270;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_640;

/**
 * Client singleton.
 *
 * <p>Holds the single {@link StatusClient} core instance, a {@link PacketSender}
 * for outgoing payloads, and the client-tick logic: keybind open, input
 * tracking, activity detection, own-status compose + broadcast, holo
 * interaction and the config hot-reload poll. The render mixins read status
 * through {@link #statusToRender}.</p>
 */
public final class ClientSide {
    /** Reload poll cadence: every 2s at 20 tps. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Built eagerly, but its config file is only bound on the first core() call.
     */
    private static final StatusClient CORE = new StatusClient();
    /** Counter of drawn overhead overlays. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /** Counter of drawn holo projections. */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /** Per-player picked slot this frame: hovered player to aimed block index. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per target player, the wall-clock time of the last knock sent to them, used for the
     * 20-second knock cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Per player, the first time projectionShownSince was asked while the core had no timestamp;
     * holoToRender drops the entry whenever that player's projection is not shown.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * The profile name accessor is cached together with the class it was found on, and both are
     * replaced when a profile of a different class arrives.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;

    /**
     * Written only by updateHoloInteraction; null, with aimedSlot at -1, whenever no projection
     * slot is under the crosshair.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Right-click state from the previous tick, so a click fires once on the press and not again
     * while the button is held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Start of the 1.2-second ping cooldown, shared by all targets.
     */
    private static long lastPingSentMs;

    /**
     * Set on the first core() call even when no config dir is known, so init must run before that
     * call or the config file is never bound.
     */
    private static boolean started;
    /**
     * Tracks world membership so the core and holo state are reset exactly once on each join and
     * each leave.
     */
    private static boolean wasInWorld;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the first tick with a screen open never counts as mouse
     * movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts only ticks spent in a world, because tick returns earlier otherwise.
     */
    private static int ticks;

    /** Sends one payload to the server. */
    public interface PacketSender {
        void send(byte[] payload);
    }

    private ClientSide() {}

    /** Sets the directory the config file is resolved in. */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    public static void bindSettingsKey(class_304 key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(class_304 key) {
        holoPingKey = key;
    }

    /** The single shared client core; lazily binds the config file once a dir is known. */
    public static synchronized StatusClient core() {
        // Synchronized so that concurrent first callers cannot start the core twice.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * Invoked with incoming payload bytes. Hands off to the client thread via
     * mc.execute when called from another thread, otherwise handles inline.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        // When mc is null the message is still handled inline, and handleServerMessage then stops
        // after passing the bytes to the core.
        if (mc != null && !mc.method_18854()) mc.execute(() -> handleServerMessage(mc, data));
        else handleServerMessage(mc, data);
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // The core gets the local id so it can match events, and null means no local player exists
        // yet.
        UUID localId = (mc != null && mc.field_1724 != null) ? mc.field_1724.method_5667() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only an event targeting the local player, while a world is loaded, goes on to produce
        // feedback.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.field_1687 == null) return;

        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
            // A knock plays lower, at pitch 1.15, than any other action at 1.45, both at volume
            // 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35F));
        }
    }

    /**
     * Clears every piece of hover, cooldown and timing state, so nothing from one world leaks into
     * the next.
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

    /** One client tick of own-status composition + broadcast. */
    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Keeps calling method_1436 while it returns true, and only opens the settings screen when
        // no screen is open; after the first opening, later iterations find a screen and do
        // nothing.
        while (settingsKey != null && settingsKey.method_1436()) {
            class_437 current = ClientAccess.screen(mc);
            if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }

        // Leaving a world, or having no connection yet, resets once and then skips the rest of the
        // tick.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world resets the same state before any status is composed.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before composeOwn so that this tick's activity already counts for idle
        // detection.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.method_1569();

        PlayerStatus own = client.composeOwn(
                activity,
                unfocused,
                VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The own status is stored locally before polling, so the local render sees it even when
        // pollSend returns null and nothing is sent.
        client.setStatus(mc.field_1724.method_5667(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // Own avatar projection; empty unless sending projections is enabled.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // RELOAD_CHECK_TICKS is 40, so the 40th, 80th and later in-world ticks check the config
        // for changes.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // The hover map is rebuilt from scratch every tick, so it holds at most the single best
        // target.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // While gated, the ping key's pending presses are read and thrown away, so they cannot
            // fire once the gate opens.
            while (holoPingKey != null && holoPingKey.method_1436()) {}
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        // Yaw 0 and pitch 0 give (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch -90 gives dirY = 1.
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        double maxReach = 4.5;
        // When the current hit result is of type field_1332, its distance caps the reach, so
        // projections behind that block cannot be picked.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // ICON_SCALE 150 gives 1.5, and anything under 50 is clamped to 0.5.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);

        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // The local player is skipped both by reference and by UUID.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;

            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // The eye's offset from the projection centre is divided by the scale, so raycasting
            // the unscaled geometry acts like raycasting the scaled one: with factor 1.5, an eye 3
            // blocks out sits at 2 units.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ,
                    pr, maxReach / sFactor);
            if (hit == null) continue;

            // Converts back to world units, so a hit at 1.2 units with factor 1.5 is 1.8 blocks
            // away; strict less-than keeps the earlier player on a tie.
            double realDist = hit.distance * sFactor;
            if (!(realDist < bestDist && realDist <= maxReach)) continue;
            bestDist = realDist;
            bestHit = hit;
            bestTarget = p;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) keyTrig = true;
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // A right click fires only on the tick the use key goes down, and only when the main-hand
        // stack's method_7960 is true or field_1832 is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960()
                || mc.field_1690.field_1832.method_1434());
        lastHoloRightClickDown = useDown;

        // A hit on the projection that has no hovered slot counts as no aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 is the AFK knock target; every other slot is a ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The now >= prev check lets a clock that moved backwards send again instead of
                // blocking.
                if (prev != null && now >= prev && now - prev < 20_000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Returning here also skips the overlay and the sound, so a blocked click gives no
                // feedback.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // An item hint is attached only to slot pings made by key press or with field_1832
            // held; every other case sends an empty string.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, 1.65F, 0.18F));
            }
        }
    }

    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Camera yaw/pitch feed the idle tracker.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());

        // Any held movement or action key counts as input.
        if (mc.field_1690.field_1894.method_1434()
                || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434()
                || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434()
                || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434()
                || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }

        // Opening, closing or switching screens counts as input once, on the tick the screen
        // changes.
        class_437 screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }

        String chat = ScreenDetector.chatText(screen);
        // Any edit of the chat text counts as input.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        // Mouse movement while a screen is open counts as input.
        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // The position is stored even with no screen open, so movement made before a screen opens
        // is not counted afterwards.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Status to render over {@code target}'s head this frame, or NONE. Applies
     * the team nametag visibility and the client-side distance/third-person/GUI/
     * sneak gating.
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // The core's stored status is checked before any gating, so players without a status exit
        // early.
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Hide the status wherever the target's team hides its nametag from this viewer.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034(); // method_31034() == isFirstPerson
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // The core decides the final gate from these facts; the distance is passed squared.
        if (!client.shouldShowOverhead(
                status,
                ClientAccess.hideGui(mc),
                isSelf,
                thirdPerson,
                invisible,
                spectator,
                hasPassengers,
                sneaking,
                distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Status to pose {@code target}'s arm for, or NONE. Requires arm poses
     * enabled; skips the own player in first person, invisible foreign players,
     * spectators and players beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // The setting is compared as a boolean, unlike the Boolean.TRUE.equals checks elsewhere in
        // this class.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724
                || target.method_5667().equals(mc.field_1724.method_5667());
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!isSelf && target.method_5756(mc.field_1724) || target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // The view distance is in blocks and compared squared, so a setting of 32 allows a squared
        // distance of up to 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * True when {@code target}'s team nametag visibility rule lets
     * {@code viewer} see the name.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        if (team == null) return true; // teamless players always show names
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        // field_1443 always hides; field_1444 shows only to a teamless viewer or one in a
        // team for which method_1206 is true; field_1446 shows to teamless viewers or those for
        // which method_1206 is false; any other value shows.
        class_270.class_272 vis = team.method_1201();
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) {
            return viewerTeam == null || team.method_1206(viewerTeam);
        }
        if (vis == class_270.class_272.field_1446) {
            return viewerTeam == null || !team.method_1206(viewerTeam);
        }
        return true;
    }

    /** Render mixin calls this when a pill is actually drawn. */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    /**
     * A running total since class load; no reset in this class touches it.
     */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Projection to render near {@code target}, or EMPTY: applies the team
     * nametag visibility and the client-side holo gates.
     */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        // Clearing the fallback whenever nothing is shown means the shown-since time restarts the
        // next time the projection appears.
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }

        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Same team and gating order as statusToRender, but the core's holo gate also receives the
        // projection.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        if (!client.shouldShowHolo(
                status,
                proj,
                ClientAccess.hideGui(mc),
                isSelf,
                thirdPerson,
                invisible,
                spectator,
                hasPassengers,
                sneaking,
                distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Time the projection was first shown. Uses the core's timestamp when it has
     * one, otherwise the first time this helper was asked for the player.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        // -1 is the sentinel for no core timestamp; once the core has one, the fallback is dropped
        // so the core's value wins from then on.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first caller's time sticks: asked first at 5000 ms, later calls keep returning 5000
        // until holoToRender clears the entry.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The block slot picked for this frame's hover, or {@code -1}. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        // Filled only during the current tick's updateHoloInteraction, so at most one player has a
        // slot here.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Returns the final entry of the core's active event list, or null when the list is empty.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle from the latest active knock event for this player, else 0. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scanning from the end returns the wobble for the last knock in the list and ignores
        // other actions.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // The age is clamped at zero so an event stamped in the future gives the starting
                // wobble.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Raycast winner: player whose projection slot is under the crosshair. */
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

    /**
     * Best-available name for a player: loaded entity name, then tab-list
     * display name, then profile name, then "?".
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                // An empty display name falls through to the profile name instead of being
                // returned.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    // The profile name accessor is `name()` or `getName()` depending on the
    // profile class; it is looked up reflectively and cached per class.
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // A new lookup runs only when nothing is cached or the profile class differs from the
            // cached one.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    // getMethod finds only public methods; when neither name exists, this second
                    // lookup throws, the outer catch returns null and the cache is left unchanged.
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result is treated as unknown, so playerName falls back to "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
