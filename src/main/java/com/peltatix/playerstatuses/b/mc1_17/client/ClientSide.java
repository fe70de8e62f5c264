/*
 * Drives the client side of player statuses: one shared StatusClient is started lazily from the
 * config directory. Each client tick resets it on world join or leave, feeds input activity to its
 * idle detector, composes and sends the local status and projection through the platform
 * PacketSender, then raycasts the crosshair against other players' projections to track the
 * hovered slot and send pings or AFK knocks. Server pushes enter through onServerMessage and may
 * raise a banner and sound. Renderers read back gated statuses, projections, hover, wobble and
 * draw counters through static queries. init must run before the first core() call, which starts
 * the core only once.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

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
 * Client glue: owns the single {@link StatusClient}, ticks it (composing the
 * local status and sending it through the platform sender), and answers the
 * render-time queries the mixins need. The platform supplies packet sending
 * and the keybinds.
 */
public final class ClientSide {
    /**
     * tick() counts only in-world ticks, so reloadIfChanged runs on every 40th in-world tick and
     * the count pauses on the menu.
     */
    private static final int RELOAD_CHECK_TICKS = 40; // ~2s

    /**
     * Always reached through core() in this class, which starts it on first access.
     */
    private static final StatusClient CORE = new StatusClient();
    // Diagnostic counter: incremented by the renderer whenever the overhead
    // status actually draws.
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /** Projection slot the local player is currently aiming at, per target. */
    private static final Map<UUID, Integer> HOVERED_SLOTS     = new ConcurrentHashMap<>();
    /** When we last sent an AFK KNOCK to each target (20s cooldown). */
    private static final Map<UUID, Long>    LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /** Fallback "showing since" time for projections the core has no live
     *  timestamp for. */
    private static final Map<UUID, Long>    FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /** Cached profile-name accessor and the profile class it was resolved for. */
    private static volatile java.lang.reflect.Method PROFILE_NAME_METHOD;
    private static volatile Class<?>                 PROFILE_NAME_OWNER;
    /**
     * Read only on the first core() call; setting it after that never starts the core.
     */
    private static Path configDir;
    /**
     * When null, status, projection and interaction packets are never sent; each send site checks
     * it first.
     */
    private static PacketSender sender;
    private static class_304 settingsKey;
    /** Explicit "ping what you're aiming at" key. */
    private static class_304 holoPingKey;
    /** Result of the most recent {@link #updateHoloInteraction} raycast. */
    private static java.util.UUID AIMED_TARGET;
    /**
     * -1 whenever AIMED_TARGET is null; both are written together in updateHoloInteraction and
     * resetHoloState.
     */
    private static int AIMED_SLOT = -1;
    /** Previous right-click state, so only the press transition fires a ping. */
    private static boolean LAST_HOLO_RIGHTCLICK_DOWN = false;
    /** When we last sent any slot ping; enforces a 1.2s client-side cooldown. */
    private static long LAST_PING_SENT_MS = 0L;

    private ClientSide() {
    }

    /** Set the config directory. */
    public static void init(Path config) {
        configDir = config;
    }

    /**
     * Can be replaced at any time; later sends use whichever sender is set.
     */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * Polled in tick; until it is bound, the settings screen cannot be opened by key.
     */
    public static void bindSettingsKey(class_304 key) {
        settingsKey = key;
    }

    /** Register the keybind the "ping what you're aiming at" flow reads. */
    public static void bindHoloPingKey(class_304 key) {
        holoPingKey = key;
    }

    /**
     * Set on the first core() call whether or not configDir was known, so start is attempted at
     * most once.
     */
    private static boolean started;

    /** The shared core; started lazily once the config dir is known. */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** A server push arrived: handled on the client thread, hopping onto it
     *  if we're called from elsewhere. */
    public static void onServerMessage(byte[] data) {
        // A null payload is dropped before the client or the core is touched.
        if (data == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Runs inline when there is no client instance or method_18854 reports true; otherwise the
        // work is queued with mc.execute.
        if (mc == null || mc.method_18854()) {
            handleServerMessage(mc, data);
            return;
        }
        mc.execute(() -> handleServerMessage(mc, data));
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null without a client or field_1724; the core still gets the message, but no
        // banner can follow.
        java.util.UUID localId = mc != null && mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        // A null event means the message produced nothing to announce.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev == null || mc == null) return;
        // Only events aimed at the local player raise a banner.
        if (localId == null || !localId.equals(ev.target())) return;
        if (mc.field_1687 == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        // Overlay banner above the hotbar + optional sound.
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
            // Incoming knocks and slot pings share one sound, told apart by the first float (1.15
            // for a knock, 1.45 otherwise); the second float, 0.35, is the same for both, while
            // the local confirmation uses 1.65 and 0.18.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.method_1483().method_4873(
                    class_1109.method_4757(class_3417.field_14627, pitch, 0.35f));
        }
    }

    /**
     * Clears all per-session hover, cooldown and aiming state so nothing from a previous world
     * carries over. With LAST_PING_SENT_MS back at 0, the first slot ping after a join is never
     * held back by the cooldown.
     */
    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        AIMED_TARGET = null;
        AIMED_SLOT = -1;
        LAST_HOLO_RIGHTCLICK_DOWN = false;
        LAST_PING_SENT_MS = 0L;
        HoloCapture.resetPulse();
    }

    /**
     * Edge detector for join and leave; false at startup, so the first in-world tick performs the
     * join reset.
     */
    private static boolean wasInWorld;
    /** Screen open last tick; a change counts as input. */
    private static class_437 lastScreen;
    /** Visible chat-box text last tick; typing counts as input. */
    private static String lastChatText = "";
    /** Cursor position last tick, for cursor-motion input detection. */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;

    /** The client tick entry point, called in a world or not. The settings key
     *  works everywhere; the core and holo state are reset once on each
     *  join/leave transition, tracked by {@code wasInWorld}. */
    public static void tick(class_310 mc) {
        // core() is called before the in-world check, so the StatusClient starts even while on the
        // menu.
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // method_1436 is polled until false so every queued press is consumed this tick; the
        // settings screen opens only when no screen is shown, so extra presses, or a press over
        // another screen, do nothing.
        while (settingsKey != null && settingsKey.method_1436()) {
            if (ClientAccess.screen(mc) == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }
        // Being in a world needs field_1687, field_1724 and method_1562 all non-null; if any is
        // missing the tick counts as out of world.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            // Only reset once on the leave transition; ticking nothing on the menu.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Join transition: the same reset as on leave, so state from the menu period or a previous
        // server is discarded before the first status is composed.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // trackInput runs before composeOwn, so this tick's input is already recorded with the
        // idle detector when the status is composed.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc,
                client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.method_1569();
        boolean micOff = VoiceChatState.isMicOff();
        boolean earbudsOff = VoiceChatState.isSoundOff();
        PlayerStatus own = client.composeOwn(activity, unfocused, micOff, earbudsOff, now);
        // The own status is also stored under the local id, so statusToRender and statusForArmPose
        // can look up self like any other player.
        client.setStatus(mc.field_1724.method_5667(), own, now);
        // pollSend returns null when nothing should go out this tick; a non-null packet is dropped
        // if no sender is bound.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }
        // Own holographic projection, sent separately from the status packet.
        boolean sendProj  = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With SEND_PROJECTIONS off, EMPTY is stored and offered to pollProjectionSend instead of
        // a capture; sendSlots only shapes the capture.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }
        // Hover-detect projection slots each tick and handle ping presses.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // Pick up config file changes periodically.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Counts in-world ticks only, for the reload interval.
     */
    private static int ticks;

    /** Raycast the view ray against every other player's projection and
     *  record which slot the crosshair lands on. Also handles the "ping what
     *  you're aiming at" triggers (the ping key, or a right-click with an empty
     *  main hand or while sneaking), with client-side cooldowns: 1.2s for slot
     *  pings, 20s per target for AFK knocks. */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared first so at most one target has a hovered slot after this tick, and none after
        // an early return.
        HOVERED_SLOTS.clear();
        // With a screen open or when field_1724.method_7325 is true, no aiming or pinging happens
        // this tick.
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()) {
            // Drain the key so presses don't replay later, then bail.
            while (holoPingKey != null && holoPingKey.method_1436()) { /* eat */ }
            // Aim is cleared so aimedTarget and aimedSlot report nothing while blocked.
            AIMED_TARGET = null; AIMED_SLOT = -1; LAST_HOLO_RIGHTCLICK_DOWN = false;
            return;
        }
        // Same bail-out, key draining included, when HOLO_PROJECTIONS is off.
        if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.method_1436()) { /* eat */ }
            AIMED_TARGET = null; AIMED_SLOT = -1; LAST_HOLO_RIGHTCLICK_DOWN = false;
            return;
        }
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        double yaw   = Math.toRadians(mc.field_1724.method_36454());
        double pitch = Math.toRadians(mc.field_1724.method_36455());
        double cosP  = Math.cos(pitch);
        // Unit view direction from yaw and pitch in radians: yaw 0 and pitch 0 give (0, 0, 1);
        // pitch 90 degrees gives (0, -1, 0), since positive pitch points the ray down; yaw 90
        // degrees gives (-1, 0, 0).
        double dx    = -Math.sin(yaw) * cosP;
        double dy    = -Math.sin(pitch);
        double dz    =  Math.cos(yaw) * cosP;
        // Starting ray length in world units; it can only shrink below.
        double maxDist = 4.5;
        // When field_1765's type is field_1332, the square root of method_1028 from the eye caps
        // the ray, so a hologram beyond that point is not hit; a value of 9 gives 3, cutting the
        // ray from 4.5 to 3.
        if (mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxDist = Math.min(maxDist, blockDist);
        }
        // Projections are drawn scaled by the icon scale; the ray is scaled
        // around each projection's centre instead, then distances scaled back.
        double scale = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        // bestT holds the nearest real hit distance so far, so a later player wins only with a
        // strictly nearer hit.
        double bestT = maxDist;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Skips the local player by identity or by matching id.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // holoToRender applies the same gates as drawing, so only projections that would be
            // drawn can be aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis b = HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // Moving the eye toward the centre by 1/scale lets HoloGeometry work in unscaled
            // projection space; with scale 1.5, an eye 3 units from the centre is placed 2 units
            // away, the ray limit becomes 4.5 / 1.5 = 3, and a hit at 2 maps back to 2 * 1.5 = 3.
            double sEyeX = b.cx + (eyeX - b.cx) / scale;
            double sEyeY = b.cy + (eyeY - b.cy) / scale;
            double sEyeZ = b.cz + (eyeZ - b.cz) / scale;
            HoloGeometry.Hit h = HoloGeometry.raycast(b, sEyeX, sEyeY, sEyeZ, dx, dy, dz, pr,
                    maxDist / scale);
            if (h != null) {
                // Converted back to world units before comparing with other players' hits and the
                // block cap.
                double realDist = h.distance * scale;
                if (realDist < bestT && realDist <= maxDist) {
                    bestT = realDist;
                    bestHit = h;
                    bestTarget = p;
                }
            }
        }
        // A hit with hoveredSlot below 0 counts as aiming at nothing, and no ping can follow from
        // it.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            AIMED_TARGET = bestTarget.method_5667();
            AIMED_SLOT = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            AIMED_TARGET = null;
            AIMED_SLOT = -1;
        }

        // ---- explicit ping-what-you're-aiming-at keybind ---------------
        // Drain all queued presses; any press counts as one trigger.
        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) keyTrig = true;
        // ---- right-click shortcut ---------------------------------------
        // Only with an empty main hand or while sneaking, and edge-triggered
        // so a held button doesn't repeat.
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Fires only on the tick the field_1904 key goes from up to down, and only when the
        // main-hand stack reports method_7960 or field_1832 is down.
        boolean rightClickTrig = useDown && !LAST_HOLO_RIGHTCLICK_DOWN
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Updated every tick, even without a target, so a press begun off-target does not fire
        // when the crosshair later moves onto a hologram.
        LAST_HOLO_RIGHTCLICK_DOWN = useDown;

        // A trigger with no hovered slot or no bound sender is simply consumed.
        boolean shouldPing = (keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null;
        if (shouldPing) {
            java.util.UUID targetId = bestTarget.method_5667();
            // Slot 60 is the AFK knock target; every other slot is a slot ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Cooldown is per target: last knock at 10000 ms and now 25000 gives 15000 <
                // 20000, so nothing is sent; if now is earlier than the stored time, the check is
                // skipped and the knock goes out.
                if (prev != null && now >= prev && (now - prev) < 20_000L) return;
                // Stamped before the message is built, so the cooldown starts with this attempt.
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Slot pings share one 1.2s cooldown across all targets; returning here also skips
                // the confirmation banner and sound.
                if (now >= LAST_PING_SENT_MS && (now - LAST_PING_SENT_MS) < 1_200L) return;
                LAST_PING_SENT_MS = now;
            }
            // Slot pings made while sneaking or via the key carry a hint of the
            // held item; knocks never do.
            String itemKey = "";
            if (action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig)) {
                itemKey = HoloCapture.heldGhostHint(mc.field_1724);
            }
            // The hovered slot and the optional item hint travel with the target id and action in
            // one interact message.
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            // Local confirmation so the player sees their own ping had effect.
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc,
                    action == HoloState.Action.KNOCK_AFK ? StatusText.holoKnockSent(targetName)
                                                         : StatusText.holoPingSent(targetName));
            // Gated only by HOLO_SOUND, unlike incoming banners, which also need ALLOW_HOLO_PINGS.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                mc.method_1483().method_4873(
                        class_1109.method_4757(class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    /**
     * Feeds look direction and input activity (keys, screen changes, chat
     * typing, cursor motion in menus) to the idle detector.
     */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Look angles go to the idle detector every tick; it receives the raw values either way.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Movement, jump, sneak, attack and use keys.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            // Counts on every tick one of these keys is held, not only on the press.
            client.idle().input(now);
        }
        // Opening or closing a screen counts as input.
        class_437 screen = ClientAccess.screen(mc);
        // Compared by reference: replacing the shown screen object counts even when the new screen
        // is the same kind.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // Typing in chat counts too.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        // Cursor motion while a screen is open.
        double mx = mc.field_1729.method_1603(), my = mc.field_1729.method_1604();
        // Motion counts only with a screen open and after a first sample exists; the NaN start
        // means the first tick never counts, and more than half a unit on either axis is needed.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Stored every tick, even without a screen, so opening a screen compares against the
        // latest cursor position rather than an older one.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** The status to float above {@code target}, already gated by team
     *  nametag visibility and {@link StatusClient#shouldShowOverhead}.
     *  {@link PlayerStatus#NONE} means "draw vanilla". */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        // Gates run cheapest first: missing world, local player or target, then a NONE status from
        // the core, then team visibility for others, then shouldShowOverhead.
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            return PlayerStatus.NONE;
        }
        // thirdPerson is the negation of method_31034 on the value from method_31044.
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        // Forced false for self, so method_5756 never hides the local player's own status.
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** Status used for arm-pose rendering: requires the arm-pose setting, skips
     *  self in first person, invisible targets, spectators and targets beyond
     *  the view distance. */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // Unlike statusToRender, neither team visibility nor shouldShowOverhead is applied here.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Self is skipped only when method_31034 is true; otherwise self passes.
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!isSelf && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compared squared: VIEW_DISTANCE 32 allows method_5858 values up to 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // Can still be NONE when the core has no status for the target.
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /** Mirrors the team nametag visibility rule for {@code viewer}. */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        // A target without a team is always visible.
        if (team == null) return true;
        class_270 viewerTeam =
                viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        // Never shown.
        if (vis == class_270.class_272.field_1443) return false;
        // Hidden from other teams.
        if (vis == class_270.class_272.field_1444) {
            // Only a teamless viewer or one whose team method_1206 accepts sees the name.
            return viewerTeam == null || team.method_1206(viewerTeam);
        }
        // Hidden from own team.
        if (vis == class_270.class_272.field_1446) {
            // The inverse: teamless viewers and those whose team method_1206 rejects see it.
            return viewerTeam == null || !team.method_1206(viewerTeam);
        }
        // Any other visibility value shows the name.
        return true;
    }

    /** Called by the renderer whenever our overhead status actually draws. */
    public static void markOverheadDrawn() {
        // Atomic, so increments are not lost if the renderer calls from several threads; read back
        // only by overheadDraws.
        OVERHEAD_DRAWS.incrementAndGet();
    }

    /** How many times the overhead status has drawn since launch. */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /** The projection to render above {@code target}, already passed through
     *  team visibility and the {@link StatusClient#shouldShowHolo} gate.
     *  {@link HoloState.Projection#EMPTY} means "don't draw". */
    public static HoloState.Projection holoToRender(
            class_1657 target,
            PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        // A null status is treated like NONE.
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        if (proj.isNone()) {
            // Whenever the core has no projection or the gate rejects it, the fallback start time
            // is dropped, so the next showing restarts its clock in projectionShownSince.
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible   = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator   = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking    = target.method_21751();
        double distSq       = target.method_5858(mc.field_1724);
        // Same camera, visibility, passenger, sneak and distance inputs as statusToRender, plus
        // the projection itself.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** When the projection for {@code playerId} started showing. Prefers the
     *  core's own timestamp; otherwise falls back to the first time this was
     *  asked for that player. */
    public static long projectionShownSince(java.util.UUID playerId, long now) {
        // A null id yields now, that is, showing for zero time.
        if (playerId == null) return now;
        // The -1 default and the non-negative test tell a real core timestamp from none.
        long live = core().projectionShownSinceMs(playerId, -1L);
        // A live timestamp wins and removes any fallback, so a later fallback starts fresh.
        if (live >= 0L) { FALLBACK_SHOWN_SINCE.remove(playerId); return live; }
        // The first call for a player records now, and later calls return that value until it is
        // removed; first asked at 5000 and again at 7000, both return 5000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Which projection slot the local player is aiming at on
     *  {@code targetId}'s hologram right now, or -1 if not hovering. Updated
     *  every tick by {@link #updateHoloInteraction}. */
    public static int hoveredSlotFor(java.util.UUID targetId) {
        if (targetId == null) return -1;
        // Only the single best target from the last interaction pass has an entry.
        Integer s = HOVERED_SLOTS.get(targetId);
        return s == null ? -1 : s;
    }

    /**
     * Most recent active interaction event for {@code targetId}, or null.
     */
    public static HoloState.Event latestWorldEvent(java.util.UUID targetId, long now) {
        if (targetId == null) return null;
        java.util.List<HoloState.Event> es = core().activeWorldEvents(targetId, now);
        // The last element of the core's list is taken as the most recent.
        return es.isEmpty() ? null : es.get(es.size() - 1);
    }

    /** Wobble angle (rad) from the latest active AFK KNOCK on
     *  {@code targetId}, based on its age; 0 if there is none. */
    public static float holoWobbleRad(java.util.UUID targetId, long now) {
        if (targetId == null) return 0f;
        java.util.List<HoloState.Event> es = core().activeWorldEvents(targetId, now);
        // Walks back from the end so the newest knock wins; other actions are skipped.
        for (int i = es.size() - 1; i >= 0; i--) {
            HoloState.Event e = es.get(i);
            if (e.action() == HoloState.Action.KNOCK_AFK) {
                // Age is clamped at zero, so an event stamped later than now yields the angle for
                // age 0.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - e.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Which player's hologram the local crosshair is on; null if none. */
    public static java.util.UUID aimedTarget() { return AIMED_TARGET; }
    /** Projection slot index aimed at, or -1 if no hologram is under the cursor. */
    public static int aimedSlot() { return AIMED_SLOT; }

    /**
     * Counts projection draws the way OVERHEAD_DRAWS counts status draws; read only by holoDraws.
     */
    private static final java.util.concurrent.atomic.AtomicInteger HOLO_DRAWS = new java.util.concurrent.atomic.AtomicInteger();

    /** Called by the renderer whenever a projection actually draws. */
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    /** How many times the projection renderer has drawn since launch. */
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Resolve a human-readable player name for {@code id}: the loaded player
     * entity first, then the tab-list display name, then the tab entry's
     * profile name. Returns "?" if all of them fail.
     */
    public static String playerName(class_310 mc, java.util.UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            // A loaded player entity is the first source.
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) {
                return p.method_5477().getString();
            }
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                // An empty display name falls through to the profile name.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile's name accessor is `name()` or `getName()`
                // depending on the version; probe both.
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        // Also reached when mc is null, or has neither a world entry nor a method_1562 value.
        return "?";
    }

    /** Reads the profile name by reflection, caching the accessor per
     *  concrete profile class. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = PROFILE_NAME_METHOD;
            // The cached accessor is reused only while the profile's concrete class is the same; a
            // different class triggers a fresh lookup that replaces the cache.
            if (m == null || PROFILE_NAME_OWNER != cls) {
                try {
                    // name is tried first; if getName is also absent, its NoSuchMethodException
                    // reaches the outer catch and yields null without caching anything.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                PROFILE_NAME_METHOD = m;
                PROFILE_NAME_OWNER = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result, null included, gives null, which playerName treats as a missing
            // name.
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            // A failed lookup or invocation gives null, so playerName moves on and can end at "?".
            return null;
        }
    }

    /** Platform packet-send hook. */
    public interface PacketSender {
        /**
         * Receives ready-encoded bytes from pollSend, pollProjectionSend and
         * StatusMessages.holoInteract, all sent from within tick.
         */
        void send(byte[] packet);
    }
}
