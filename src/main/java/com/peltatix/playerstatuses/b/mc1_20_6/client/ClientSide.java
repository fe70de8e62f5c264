/*
 * Runs the client side of a player-status feature on each tick. It tracks local input and the open
 * screen to compose the player's own status, feeds that status and its hologram projection back
 * into a shared StatusClient, and sends whatever packets that engine returns through an injected
 * PacketSender. Each tick it also casts the view ray against other players' holograms to find the
 * hovered cell and sends pings or knocks, while static hooks let render code ask what to draw for
 * any player. Static state holds per-world data: it is cleared whenever the client joins or leaves
 * a world, as tick detects through wasInWorld.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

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
 * Client-side glue for 1.20.6.
 *
 * <p>Owns the {@link StatusClient} session engine, tracks local input and screens for the own
 * status, sends status and projection packets, and handles aiming at and pinging other
 * players' holograms.
 */
public final class ClientSide {

    /**
     * Config reload is checked on every 40th call to tick, not on every call.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * A single engine lives for the whole process; world changes call reset on it rather than
     * replacing it, so settings and config survive them.
     */
    private static final StatusClient CORE = new StatusClient();
    /** Draw counters published by the renderers for the on-screen diagnostics overlay. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Per-tick: target player → hovered slot index in their hologram. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Client-side anti-spam: last time (ms) we sent a knock TO a given target, for cooldown. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();

    /**
     * Client-side fallback for when the core has no first-seen time for a projection: the
     * time (ms) at which it first became visible here. Cleared with the world reset.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Cached reflective lookup for the profile's {@code name}/{@code getName}: one
     * {@link Method#setAccessible(boolean)} call instead of one per resolved uuid.
     * Re-resolved if the profile implementation’s class ever differs.
     */
    private static volatile java.lang.reflect.Method profileNameMethod;
    /**
     * Paired with profileNameMethod: the cached Method is reused only while the profile object's
     * class is this exact class, compared by identity.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * Must be set through init before the first core() call, or the engine starts without reading
     * playerstatuses.properties.
     */
    private static Path configDir;
    /**
     * While null, tick still polls the engine for packets but drops them, and holo pings are never
     * sent.
     */
    private static PacketSender sender;
    /**
     * Each key stays null until it is bound, and the loops that read it skip it while it is null.
     */
    private static class_304 settingsKey;
    private static class_304 holoPingKey;

    /** The online player the client is currently aiming at in the holo room (null = none). */
    private static UUID aimedTarget;
    /** Raycast-hit slot id on {@link #aimedTarget} (valid only when aimedTarget != null). */
    private static int aimedSlot = -1;
    /** Right-mouse-button-as-ping support: last-seen click state and our own ping cooldown. */
    private static boolean lastHoloRightClickDown;
    private static long lastPingSentMs;

    private static boolean started;
    private static boolean wasInWorld;
    /**
     * Compared by reference, so opening a new instance of the same screen type still counts as
     * input.
     */
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first tick, so the first mouse reading never looks like a movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

    /** Sends a serialized payload to the server. */
    public interface PacketSender {
        /**
         * Takes bytes already encoded by the engine or by StatusMessages and does no encoding of
         * its own.
         */
        void send(byte[] payload);
    }

    /** Record where config lives. Cheap and self-contained: safe to call from a mod-init event. */
    public static void init(Path config) {
        configDir = config;
    }

    /**
     * Replaces any earlier sender, and later packets go only through the new one.
     */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    public static void bindSettingsKey(class_304 key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(class_304 key) {
        holoPingKey = key;
    }

    /** The session engine, started lazily on first use. */
    public static synchronized StatusClient core() {
        // The flag is set before start runs, and the method is synchronized, so concurrent first
        // calls from the render and client threads start the engine once.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Entry point from the inbound payload handler; self-marshals onto the client thread. */
    public static void onServerMessage(byte[] data) {
        // A null payload is dropped before any thread hop.
        if (data == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Handles the message inline when there is no client instance or the check says this is
        // already the client thread; otherwise queues it with execute so the engine and the
        // overlay are only touched there.
        if (mc == null || mc.method_18854()) {
            handleServerMessage(mc, data);
        } else {
            mc.execute(() -> handleServerMessage(mc, data));
        }
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // A null local id still lets the engine store the message; only the banner and sound
        // further down are skipped.
        UUID localId = mc == null || mc.field_1724 == null ? null : mc.field_1724.method_5667();
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only events aimed at the local player give feedback, and only while a world is loaded;
        // events for other players are stored by the engine with no banner.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target()) && mc.field_1687 != null) {
            ClientSettings settings = core().settings();
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                        && mc.method_1483() != null) {
                    // Knocks and pings sound different: a knock plays at pitch 1.15 and any other
                    // action at 1.45.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                    mc.method_1483().method_4873(class_1109.method_4757(
                            class_3417.field_14627, pitch, 0.35f));
                }
            }
        }
    }

    /** Shared holo-state teardown for world join/leave. */
    private static void resetHoloState() {
        // Called on both world join and world leave so that aims, cooldowns and first-seen stamps
        // from one server never carry over to the next.
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    /** Per-tick driver. */
    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Open the settings screen on each key press.
        while (settingsKey != null && settingsKey.method_1436()) {
            class_437 current = ClientAccess.screen(mc);
            // Ignore the click while any screen is up, else it would stack on top of it.
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        // Not in a world: no tracking, no networking.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            // The teardown runs only on the tick where the world goes away, because wasInWorld
            // flips to false here; later ticks outside a world return at once.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }

        // Join mirrors the leave path, so the engine starts each world with an empty store.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();   // the store is empty; drop any stale styles
        }

        // Re-attach the projection overlay if the holo screen is currently open
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Physical activity detection.
        trackInput(mc, client, now);

        // Screen tracking: detect() classifies the current screen, skipping ignored ones.
        Activity activity = ScreenDetector.detect(
                mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.method_1569();

        PlayerStatus own = client.composeOwn(
                activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);

        // Feed our own state back through the store so a lone player still sees theirs.
        client.setStatus(mc.field_1724.method_5667(), own, now);

        // The engine decides whether anything changed or is due; a null return means nothing to
        // send this tick.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // Holo capture gated on SEND_PROJECTIONS; slot content only when SEND_PROJECTION_SLOTS is also on.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections off, EMPTY is still stored and offered to pollProjectionSend, so the
        // engine sees the switch to no projection.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Holo interaction: per-tick gaze + callout. Self-gated on HOLO_PROJECTIONS inside the method.
        updateHoloInteraction(mc, client, now);

        // Tab list names.
        TabListDecorator.tick(mc, client, now);

        // Example: ticks 40, 80 and 120 check for a config reload; the 39 calls in between do not.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Per-tick: casts the local view ray against every visible remote hologram, caches the
     * closest hovered cell for the renderer and, on the ping key or a fresh right-click,
     * sends a ping or knock to that player. Only runs while no screen is open, the local
     * player isn't spectating and the holo-projection setting is on.
     */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Reset per-tick aim first so a closed screen / disabled setting can't leave stale highlights.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drain any queued ping presses so they never fire later when the setting/screen returns.
            while (holoPingKey != null && holoPingKey.method_1436()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            // Cleared too, so a use key still held when interaction comes back counts as a fresh
            // down-edge.
            lastHoloRightClickDown = false;
            return;
        }
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        // Builds a unit view direction from yaw and pitch in degrees. Example: yaw 0 and pitch 0
        // give (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch -90 gives a dirY of 1.
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // A targeted block in front of the hologram shortens the reach.
        double maxReach = 4.5;
        // A block hit nearer than 4.5 blocks becomes the reach cap, so a hologram behind a wall
        // can't be hovered through it.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Scale-aware: divide the ray's relative position by the hologram's current visual scale
        // so the hit-test matches the scaled hologram.
        double sFactor = Math.max(0.5, client.settings()
                .get(ClientSettings.ICON_SCALE).intValue() / 100.0);

        // Closest hit within reach wins.
        double bestDist = maxReach;
        // bestDist starts at the reach, so only hits strictly closer than the reach, and closer
        // than earlier hits, replace the current best.
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 player : mc.field_1687.method_18456()) {
            // Skips the local player by reference and also by UUID, so no one can aim at their own
            // hologram.
            if (player == mc.field_1724 || player.method_5667().equals(mc.field_1724.method_5667())) {
                continue;
            }
            PlayerStatus st = client.statusOf(player.method_5667(), now);
            // Uses the same gating as the renderer, so a hologram hidden by team rules, distance
            // or settings can't be hovered or pinged.
            HoloState.Projection pr = holoToRender(player, st, now); // same gating as rendering
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(player.method_23317(), player.method_23318(),
                    player.method_23321(), player.field_6283, player.method_21751());
            // Convert ray origin into the scaled plane's relative frame so hit-test matches what the renderer drew.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                // 'hit.distance' is in the scaled relative ray; map back to world blocks.
                double realDist = hit.distance * sFactor;
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = player;
                }
            }
        }
        // A hit with a negative hoveredSlot crosses the hologram but no cell, and counts as not
        // aiming.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Ping or knock while aiming at a cell — on the ping key or a fresh right-click.
        // Client-side anti-spam: 20 s per-target knock cooldown and a 1.2 s ping floor.
        boolean keyTrig = false;
        // Every queued press is consumed even without a target, so presses made while not aiming
        // never fire later.
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        // Right-click fires only on the down-edge of the use key, and only with an empty
        // main hand or while sneaking.
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Edge detection: a held use key fires once, because lastHoloRightClickDown stays true
        // until the key is released.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        lastHoloRightClickDown = useDown;
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 selects a knock; every other hovered slot sends a slot ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Knock cooldown per target. Example: a previous knock at 10000 ms and now 25000
                // ms is 15000 ms apart, under 20000, so nothing is sent. If now is earlier than
                // the stored time, the cooldown is skipped.
                if (prev != null && now >= prev && now - prev < 20_000L) {
                    return;
                }
                // The stamp is written only after the cooldown check passes, so a blocked attempt
                // doesn't extend the cooldown.
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Ping spam floor.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // Held-item hint: only for pings sent by the ping key or while sneaking.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                    targetId, action, bestHit.hoveredSlot, itemKey)));
            // Visible sender-side confirmation so a receiver with pings off isn't mistaken for dead buttons.
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
            // Played at a higher pitch than received pings and knocks, as confirmation for the
            // sender.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    /**
     * Feeds the idle tracker. The view angles go in every tick, and any other change (a held
     * movement or action key, a change of screen, edited chat text, or mouse travel over 0.5 while
     * a screen is open) counts as input.
     */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        // Typing in chat counts as activity even though no key binding is held.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        // Mouse travel counts only while a screen is open; outside screens, looking around reaches
        // the tracker through the angles passed to look.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Updated every tick, even without a screen, so the first movement after a screen opens is
        // measured from a fresh position.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Render-thread hook: the status to draw overhead for {@code target}, or NONE to stay
     * silent. Applies team name visibility, then the core's overhead rules (hidden GUI,
     * own/third person, invisibility, spectators, riders, sneaking, distance).
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        // Safe to call before a world is loaded: any missing piece gives NONE instead of an
        // exception.
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        // Self is matched by reference or by UUID, because the entity given to the renderer may
        // not be the same object as the local player.
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Sub-teams: hide the card when scoreboard nametag visibility forbids the local viewer.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        // Distance is passed squared; the engine's shouldShowOverhead compares it against its own
        // limit.
        double distSq = target.method_5858(mc.field_1724);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** Gate for hand-held arm-pose postures (config toggle + first person hides your own only). */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // The setting is a Boolean that is unboxed here, so the arm-pose path relies on it never
        // being null.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // In first person the player's own arm pose is hidden; other players are still shown.
        if (isSelf && mc.field_1690.method_31044().method_31034()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.method_5756(mc.field_1724)) || target.method_7325()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Both values are squared. Example: a VIEW_DISTANCE of 32 allows a squared distance of up
        // to 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * (double) maxDist) {
            return PlayerStatus.NONE;
        }
        // Returns the stored status with no isNone check, so callers must deal with NONE
        // themselves.
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * Sub-team nametag-visibility gate: false when the target's scoreboard team hides names
     * always, from other teams (viewer off-team) or from its own team (viewer on-team).
     * Shared by the overhead and holo render paths.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        // A target with no team is always visible.
        if (team == null) {
            return true;
        }
        class_270 viewerTeam =
                viewer == null ? null : viewer.method_5781();
        class_270.class_272 vis = team.method_1201();
        // This visibility value hides the target from every viewer, teammates included.
        if (vis == class_270.class_272.field_1443) {
            return false;
        }
        if (vis == class_270.class_272.field_1444) {
            // This value shows the target only to a viewer on the same team, and a viewer with no
            // team is refused.
            return viewerTeam == null || team.method_1206(viewerTeam);
        }
        if (vis == class_270.class_272.field_1446) {
            // This value shows the target only to viewers on another team or on no team.
            return viewerTeam == null || !team.method_1206(viewerTeam);
        }
        // Any other visibility value, including the default one, shows the target.
        return true;
    }

    /** Render-thread hook: an overhead icon was actually submitted this frame. */
    public static void markOverheadDrawn() {
        // Atomic because render threads call it while the diagnostics overlay reads it.
        OVERHEAD_DRAWS.incrementAndGet();
    }

    /** Renders so far this session (read by the diagnostics tab overlay). */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Hologram render-thread hook: the projection to draw for {@code target}, or EMPTY to
     * stay silent. Applies team name visibility, then the core's holo rules (hidden GUI,
     * own/third person, invisibility, spectators, riders, sneaking, distance).
     */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        // Unlike statusToRender, this also guards against a null client instance, because the tick
        // path calls it with a status that may already be NONE.
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        if (proj.isNone()) {
            // Dropping the fallback stamp whenever the projection is not visible means
            // projectionShownSince starts again from zero when it reappears.
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        // Sub-teams: hide the hologram when scoreboard nametag visibility forbids the local viewer.
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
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
        // The projection is passed along with the status so the engine can judge holo visibility
        // on its own content.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When the player's projection became visible. The live answer comes from the core's
     * own first-seen tracker; without one, falls back to a local first-rendered stamp.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is the "no record" value; any value of zero or more counts as a real first-seen time.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            // Live tracker now speaks for this projection; a stale fallback stamp is irrelevant.
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call with no live record sets the stamp to now, and later calls return that
        // stamp until the projection is hidden or the world resets.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Per-tick hover index for the player's hologram (-1 = aiming elsewhere or not visible). */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        // A missing entry means this player's hologram was not hovered this tick, so -1 is
        // returned.
        return slot == null ? -1 : slot.intValue();
    }

    /**
     * Latest still-active world event for this player (null if none) — drives the
     * little hologram badges. The last entry is the newest.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Only the newest event is returned; older events still active are ignored here.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * AFK-knock wobble for this player's hologram: 0 when no knock event is active, otherwise
     * the tilt from {@link HoloGeometry#wobbleAngleRad} for the newest knock.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walks from the newest event back, so the newest knock sets the wobble even when newer
        // pings follow it.
        for (int i = events.size() - 1; i >= 0; i--) { // newest first
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // Elapsed time is clamped at zero, so an event stamped later than now starts the
                // wobble at its beginning.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Target of the current aim ray (null when not aiming at any cell this tick). */
    public static UUID aimedTarget() {
        // Written only by the per-tick interaction code, so render code reads the last tick's
        // value.
        return aimedTarget;
    }

    /** Hit cell id on {@link #aimedTarget} (-1 when aimedTarget is null). */
    public static int aimedSlot() {
        return aimedSlot;
    }

    /** Render-thread hook: a hologram room was actually submitted this frame (diagnostics overlay). */
    public static void markHoloDrawn() {
        // Never reset here, so the count runs across world changes.
        HOLO_DRAWS.incrementAndGet();
    }

    /** Holograms rendered so far this session (read by the diagnostics tab overlay). */
    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /**
     * Display name of the player behind {@code id}: the world's player entity first, then the
     * tab-list display name, then the game profile's name (read reflectively), then {@code "?"}.
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.field_1687 != null) {
            // A loaded player entity wins, because its name is the one rendered in the world.
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) {
                return p.method_5477().getString();
            }
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                // Prefer the tab-list display name
                class_2561 display = info.method_2971();
                // An empty display name is skipped, so a blank tab-list entry falls through to the
                // profile name.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }

                // Reflective profile name resolution
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) {
                        return resolved;
                    }
                }
            }
        }
        // "?" is returned when no source yields a non-empty name, including when there is no
        // client or network handler.
        return "?";
    }

    /**
     * Profile name via a cached reflective {@code name()} or, failing that, {@code getName()}
     * call; null when neither can be invoked.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            // The method and its owner class are two separate volatile fields that are read here
            // and written together below.
            java.lang.reflect.Method method = profileNameMethod;
            if (method == null || profileNameOwner != cls) {
                try {
                    // getMethod finds public methods only; if name is missing, getName is tried,
                    // and if that is missing too its NoSuchMethodException reaches the outer
                    // catch.
                    method = cls.getMethod("name");
                } catch (NoSuchMethodException e) {
                    method = cls.getMethod("getName");
                }
                method.setAccessible(true);
                profileNameMethod = method;
                profileNameOwner = cls;
            }
            Object result = method.invoke(profile);
            // A result that is not a String, null included, gives null, so callers fall through to
            // "?".
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
