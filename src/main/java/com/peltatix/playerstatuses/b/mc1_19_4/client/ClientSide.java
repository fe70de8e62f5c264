/*
 * Runs the client half of player statuses from a per-tick entry point. tick() detects entering and
 * leaving a world, records input for idle tracking, and stores the local status and hologram
 * projection. It then hands any packets the shared StatusClient returns to the bound PacketSender.
 * The same tick raycasts against other players' holograms, stores the aimed target and slot that
 * render code reads back through aimedTarget(), aimedSlot() and hoveredSlotFor(), and sends pings
 * or knocks. Render hooks query statusToRender, statusForArmPose and holoToRender, which share the
 * team gate; all state is static and cleared on every world change.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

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
 * Client-side logic shared by the version-specific hooks: sending the own status and
 * projection, hologram aiming and pinging, and the render-path queries.
 */
public final class ClientSide {

    /**
     * The settings file is rechecked every 40 ticks: tick() increments the ticks field and calls
     * reloadIfChanged whenever the count is a multiple of this.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * One shared core, started lazily by core(). If configDir is still null at the first core()
     * call, started is set anyway, so start is never called for the rest of the session.
     */
    private static final StatusClient CORE = new StatusClient();

    /** Number of overhead render passes. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /** Number of hologram render passes. */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Hovered hologram slot per player, rebuilt on each hologram interaction update. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Last knock sent per target, for the client-side knock cooldown. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();

    /** Local time a projection without a stored show time was first rendered. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    // Cached reflective accessor for the profile name, keyed by the profile class.
    private static volatile Method profileNameMethod;
    /**
     * Paired cache: the method is reused only while the profile's class equals profileNameOwner.
     */
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    /**
     * Receives every outgoing packet; while it is null, tick() and updateHoloInteraction drop
     * packets instead of sending them.
     */
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;
    /** Aimed hologram target and slot, -1 = none. */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Right-click state from the previous tick, so only the press edge (up, then down) triggers,
     * not a held button.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last ping to any target; pings share one cooldown, while knocks are limited per
     * target in LAST_KNOCK_SENT_MS.
     */
    private static long lastPingSentMs;
    private static boolean started;
    /**
     * Whether the previous tick had a world, player and connection, so each reset runs once on
     * entry and once on exit.
     */
    private static boolean wasInWorld;
    /**
     * Previous screen, chat text and mouse position; a change in any of them counts as input in
     * trackInput. A NaN mouse position means no sample yet, so the first tick never counts as
     * movement.
     */
    private static class_437 lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts only ticks spent in a world, because tick() returns earlier otherwise; it is never
     * reset.
     */
    private static int ticks;

    private ClientSide() {
    }

    /**
     * Must run before the first core() call for the settings file to be loaded.
     */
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

    /**
     * Synchronized so that the first caller, from any thread, starts CORE at most once; later
     * calls only return it. The settings file is playerstatuses.properties inside the directory
     * given to init.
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

    /** May be called off the main thread; handling is moved onto the client thread. */
    public static void onServerMessage(byte[] data) {
        // Null payloads are dropped before any thread hop.
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        // When method_18854 is false, handling is queued with execute so that it runs on the
        // client thread; a null mc, or a call already on that thread, is handled inline.
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // The local id is null before a player exists; the message is still processed, but no
        // banner can match it.
        java.util.UUID localId = (mc != null && mc.field_1724 != null) ? mc.field_1724.method_5667() : null;
        // A null event means there is nothing to announce.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Banner (and optional sound) only when the local player is the event target.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target())
                && mc.field_1687 != null) {
            ClientSettings settings = core().settings();
            // A missing setting counts as off, because Boolean.TRUE.equals is false for null.
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                        && mc.method_1483() != null) {
                    // A knock plays at a lower pitch than a ping.
                    float pitch = ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                            ? 1.15F : 1.45F;
                    mc.method_1483().method_4873(class_1109.method_4757(
                            class_3417.field_14627, pitch, 0.35F));
                }
            }
        }
    }

    /**
     * Clears all hologram interaction state so that nothing aimed, hovered or on cooldown carries
     * over between worlds. It is called on both entry and exit, together with client.reset and
     * TabListDecorator.clear.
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

    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // The settings key is handled whether or not a world is loaded; it only opens the
        // settings screen when no other screen is open.
        while (settingsKey != null && settingsKey.method_1436()) {
            // The loop drains every queued press of the key this tick; presses made while any
            // screen is open are consumed with no effect.
            class_437 current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Without a world, player or connection the client is outside a game; state is reset only
        // on that transition, and the tick stops here either way.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world also resets, so data from an earlier session is cleared even if no exit
        // tick was seen.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        // Called every tick with the current screen, which may be null.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Input is recorded before composeOwn runs, so idle data read during this tick already
        // includes it.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        // A false method_1569 is passed to composeOwn as unfocused.
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The own status is stored under the local id like a remote one, so render queries for
        // self use the same statusOf lookup.
        client.setStatus(mc.field_1724.method_5667(), own, now);

        // pollSend returns an encoded packet when this status should go out now, and null
        // otherwise.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // Own projection is sent the same way as the status.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled, EMPTY is stored and polled, replacing the last captured
        // projection rather than keeping it.
        com.peltatix.playerstatuses.HoloState.Projection ownProj =
                sendProj ? HoloCapture.capture(mc, own, sendSlots)
                        : com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Runs after the own status and projection are stored, and before the tab list update.
        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // Because ticks only advances in a world, reload checks pause while no world is loaded.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /** Finds the nearest remote hologram slot under the crosshair and sends a ping or knock
     *  on the holo ping key or a right-click. Main thread, called from tick(). */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared first so that the map holds at most one entry, the best hit of this tick, or
        // none.
        HOVERED_SLOTS.clear();
        // Any open screen disables aiming and pinging; pending key presses are still consumed.
        if (ClientAccess.screen(mc) != null) {
            // Presses are drained so they can't fire once the screen closes. Because
            // lastHoloRightClickDown is reset, a use button still held after closing counts as a
            // fresh press.
            while (holoPingKey != null && holoPingKey.method_1436()) { /* consume */ }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }
        // Spectators and a disabled HOLO_PROJECTIONS setting get the same reset as an open screen.
        if (mc.field_1724.method_7325() || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.method_1436()) { /* consume */ }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        // Look direction from yaw and pitch in degrees, with unit length. Yaw 0 and pitch 0 give
        // (0, 0, 1); pitch 90 gives (0, -1, 0).
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // Reach in blocks, shortened by a block under the crosshair so holograms behind it
        // can't be hit.
        double maxReach = 4.5;
        // When the crosshair result is a block (field_1332), reach is cut to the distance from the
        // eye to the hit. method_1028 gives a squared distance, hence the sqrt: a block 3 blocks
        // away caps reach at 3.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Holograms are drawn scaled: the eye is moved into the unscaled frame and hit
        // distances are scaled back to real blocks.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        // ICON_SCALE is a percentage floored at 50%: 100 gives a factor of 1, 200 gives 2, and 30
        // becomes 0.5. bestDist starts at the reach, so only hits closer than it are kept.
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        com.peltatix.playerstatuses.HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Self is skipped whether it matches by reference or only by id.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // Uses the same gates as rendering, so only holograms that would be drawn can be aimed
            // at.
            com.peltatix.playerstatuses.HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            com.peltatix.playerstatuses.HoloGeometry.Basis basis = com.peltatix.playerstatuses.HoloGeometry.basisFor(
                    p.method_23317(), p.method_23318(), p.method_23321(), p.field_6283, p.method_21751());
            // Scaling about the basis centre keeps the ray direction unchanged. With factor 2, an
            // eye 4 blocks from the centre sits at 2 blocks in the unscaled frame and the reach of
            // 4.5 becomes 2.25; a hit at unscaled distance 1.5 is 3 real blocks away.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            com.peltatix.playerstatuses.HoloGeometry.Hit hit =
                    com.peltatix.playerstatuses.HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ,
                            dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // Only a strictly shorter hit wins, so on a tie the player earlier in the list
                // keeps the aim.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A hit whose hoveredSlot is below zero counts as no aim, even though the ray met the
        // hologram.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Triggered by the holo ping key, or by a fresh right-click with an empty main hand
        // or while sneaking.
        boolean keyTrig = false;
        // Draining every press folds several presses in one tick into a single trigger.
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Counts only the tick where use goes from up to down, and only with an empty main hand
        // (method_7960) or with field_1832 held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Updated every tick even without a target, so sweeping onto a hologram while holding the
        // button does not trigger.
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            java.util.UUID targetId = bestTarget.method_5667();
            // Slot 60 sends KNOCK_AFK; every other slot sends PING_SLOT.
            com.peltatix.playerstatuses.HoloState.Action action =
                    (bestHit.hoveredSlot == 60)
                            ? com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                            : com.peltatix.playerstatuses.HoloState.Action.PING_SLOT;
            // Client-side cooldowns: 20 s per target for knocks, 1.2 s for pings.
            if (action == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The now >= prev check lets a clock that moved backwards bypass the cooldown
                // instead of blocking it. Example: after a knock at t=0, a retry at 15 000 ms is
                // dropped and one at 20 000 ms is sent. A dropped attempt returns without updating
                // the stored time.
                if (prev != null && now >= prev && now - prev < 20_000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // lastPingSentMs starts at 0 and is reset to 0, so the first ping after entering a
                // world always passes.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) return;
                lastPingSentMs = now;
            }
            // A held-item hint is only attached to pings sent while sneaking or via the key.
            String itemKey = (action == com.peltatix.playerstatuses.HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig))
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            // Target, action, hovered slot and item hint travel together in one Interact message;
            // an empty hint is sent for knocks and for plain right-click pings.
            sender.send(StatusMessages.holoInteract(
                    new com.peltatix.playerstatuses.HoloState.Interact(
                            targetId, action, bestHit.hoveredSlot, itemKey)));
            // The confirmation is shown only after the message has gone to the sender.
            String targetName = bestTarget.method_5477().getString();
            // Local confirmation in the action bar.
            ClientAccess.showOverlayMessage(mc, (action == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK)
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            // Optional click cue.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                // This click cue is higher and quieter than the received banner sound: pitch 1.65
                // at 0.18, against 1.15 or 1.45 at 0.35.
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65F, 0.18F));
            }
        }
    }

    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Yaw and pitch are passed every tick with no change check here.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());

        // Any of these key bindings counts as input on every tick it stays held.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }

        class_437 screen = ClientAccess.screen(mc);
        // Screens are compared by reference, so opening, closing or replacing a screen, even with
        // another instance of the same class, counts as input.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }

        // Typing is detected by comparing the chat text with last tick's; equals is called on the
        // returned value, so it must not be null.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        // Mouse movement counts only while a screen is open, and only when either axis moves by
        // more than 0.5 since the previous tick; the position is stored on every tick regardless.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** Status to draw over the target's head, or NONE. */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Self is exempt from the team name visibility gate.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        // A true method_31034 is taken as first person, so thirdPerson is its negation.
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        // The own player never counts as invisible.
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // Every remaining rule is decided by shouldShowOverhead from these flags and the squared
        // distance.
        return client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq) ? status : PlayerStatus.NONE;
    }

    /**
     * Status used for the target's arm pose, or NONE. Unlike {@link #statusToRender} there is
     * no team name visibility gate; only the arm pose setting, first-person self, invisibility,
     * spectator mode and the view distance are checked.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES).booleanValue()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE; // own pose not in first person
        if (!isSelf && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE).intValue();
        // The limit is compared squared to avoid a sqrt: with a setting of 32, targets more than
        // 1024 squared blocks away, that is 32 blocks, get NONE.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // The status is looked up last, so it can still be NONE.
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /** True when the target's scoreboard-team name may be shown to the viewer. */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        // A target with no team is always visible.
        if (team == null) return true;
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        // Rule field_1443 hides from everyone; field_1444 shows only when method_1206 holds for
        // the viewer's team; field_1446 shows to a viewer with no team or one for which
        // method_1206 fails; any other rule shows.
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) return viewerTeam == null || team.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1446) return viewerTeam == null || !team.method_1206(viewerTeam);
        return true;
    }

    /** Counts an overhead render pass. */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    /** Number of overhead render passes. */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /** Projection to draw for the target, or EMPTY. */
    public static com.peltatix.playerstatuses.HoloState.Projection holoToRender(
            class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        com.peltatix.playerstatuses.HoloState.Projection proj =
                client.projectionOf(target.method_5667(), status, now);
        // Dropping the fallback timestamp here makes the next appearance start a new timer in
        // projectionShownSince.
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_1724
                || target.method_5667().equals(mc.field_1724.method_5667());
        // Same team name gate as the overhead path.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // Unlike the overhead check, shouldShowHolo also receives the projection.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** Time the projection was first shown: the stored value when available, otherwise the
     *  first local render time. */
    public static long projectionShownSince(java.util.UUID playerId, long now) {
        if (playerId == null) return now;
        // -1 marks that no time is stored; a stored time wins and removes any fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call records now and later calls return that same value: a first render at
        // 1000 ms keeps returning 1000 until holoToRender removes the entry.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Slot of the player's hologram under the local crosshair, -1 otherwise. */
    public static int hoveredSlotFor(java.util.UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /** Newest active world event for the player, or null. */
    public static com.peltatix.playerstatuses.HoloState.Event latestWorldEvent(java.util.UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        // Picks the last element as the newest, so the list is read as oldest first.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Hologram wobble angle from the newest active knock on the player, 0 when none. */
    public static float holoWobbleRad(java.util.UUID playerId, long now) {
        if (playerId == null) return 0f;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        // Scanning from the end lets the newest knock win; a negative age is clamped to 0.
        for (int i = events.size() - 1; i >= 0; i--) {
            com.peltatix.playerstatuses.HoloState.Event ev = events.get(i);
            if (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK) {
                return com.peltatix.playerstatuses.HoloGeometry.wobbleAngleRad(
                        Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Currently aimed hologram target, or null. */
    public static java.util.UUID aimedTarget() {
        return aimedTarget;
    }

    /** Slot of the aimed hologram, -1 when not aiming one. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    /** Counts a hologram render pass. */
    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    /** Number of hologram render passes. */
    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Resolves a player name from the world, then the tab list display name, then the
     *  profile name; "?" when none is found. */
    public static String playerName(class_310 mc, java.util.UUID id) {
        // Sources are tried in order; an empty tab list display name falls through to the profile
        // name.
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                if (display != null && !display.getString().isEmpty()) return display.getString();
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /** Reads the profile name reflectively via {@code name()} or {@code getName()}, caching
     *  the method per profile class. Returns null if neither works. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> owner = profile.getClass();
            Method m = profileNameMethod;
            // Looked up on the first call or when the profile class differs from the cached one.
            // name() is tried before getName(); if both are missing, the second
            // NoSuchMethodException reaches the outer catch.
            if (m == null || profileNameOwner != owner) {
                try {
                    m = owner.getMethod("name");
                } catch (NoSuchMethodException missing) {
                    m = owner.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = owner;
            }
            Object result = m.invoke(profile);
            // A result that is not a String counts as unavailable.
            return (result instanceof String) ? (String) result : null;
        } catch (ReflectiveOperationException unavailable) {
            return null;
        }
    }

    /**
     * Sink for encoded packets from tick() and updateHoloInteraction, bound with useSender.
     */
    public interface PacketSender {
        void send(byte[] packet);
    }
}
