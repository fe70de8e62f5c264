/*
 * Runs the client side of player statuses from a per-tick loop. tick records input for the idle
 * tracker, composes the local player's status and projection through the shared StatusClient, and
 * hands any packets it gets back to the PacketSender. It then raycasts the crosshair against other
 * players' holograms and sends an interaction on a key press or right click. Renderers read the
 * same StatusClient and per-world maps through statusToRender, holoToRender and the hover and
 * wobble accessors. Server bytes enter through onServerMessage. init must run before the first
 * core() call, or the config file is never loaded.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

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
 * Client coordinator. Projections are built by {@link HoloCapture}, hologram
 * geometry lives in {@link HoloGeometry}, and status state is kept in
 * {@link com.peltatix.playerstatuses.StatusClient}. This class performs Minecraft
 * API calls and wiring.
 */
public final class ClientSide {
    /**
     * Ticks between reloadIfChanged checks: with the counter in tick, the settings file is
     * rechecked on every 40th in-world tick.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single StatusClient behind every method here; only core() starts it, so callers go through
     * core() rather than this field.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters bumped by markOverheadDrawn and markHoloDrawn and read back by overheadDraws
     * and holoDraws; atomic, so no increment is lost across threads.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Player id to hovered slot index for this tick; cleared at the start of every
     * updateHoloInteraction, and it holds at most one entry because only the nearest hit is
     * stored.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, used for the 20000 ms knock cooldown; emptied on
     * world join and leave.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First-request time per player, used by projectionShownSince only while StatusClient reports
     * no live value; holoToRender removes entries when a projection is empty or hidden, so the
     * time restarts on the next showing.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached reflective name accessor together with the class it was found on; readProfileName
     * looks it up again whenever a profile of a different class arrives.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;
    /**
     * Aim state published through aimedTarget() and aimedSlot(); -1 means no slot is aimed.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Right-click state from the previous tick, so a held button fires once, on the tick it goes
     * down.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Last slot-ping time, shared by all targets, so the 1200 ms ping cooldown is global rather
     * than per player.
     */
    private static long lastPingSentMs;
    private static boolean started;
    /**
     * True while the previous tick had a world, a player and a connection; each flip of this flag
     * triggers exactly one reset.
     */
    private static boolean wasInWorld;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no previous cursor sample, so the first sample after start never counts as
     * movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

    public interface PacketSender {
        void send(byte[] packet);
    }

    /**
     * Must run before the first core() call: core() marks itself started even when no directory is
     * set, and it never tries again.
     */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    public static void bindSettingsKey(class_304 key) {
        settingsKey = key;
    }

    /**
     * The dedicated holo-action key. Pressed while aimed at a hologram slot, it
     * sends a directed interaction to that player.
     */
    public static void bindHoloPingKey(class_304 key) {
        holoPingKey = key;
    }

    /**
     * Synchronized, so concurrent first callers start CORE at most once; if configDir is still
     * null here, CORE is returned unstarted for good.
     */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    /**
     * Null data is dropped. When mc exists and method_18854 returns false, the work is queued
     * through mc.execute; otherwise it runs inline, including when mc is null.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, data));
            return;
        }
        handleServerMessage(mc, data);
    }

    /**
     * core always gets the bytes first; feedback follows only for an event aimed at the local
     * player, with a world loaded and ALLOW_HOLO_PINGS on.
     */
    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Events for other players, or arriving while there is no local player, end here once core
        // has processed them.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())) return;
        if (mc.field_1687 == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
            // A knock plays the sound with a lower first float than other actions.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35F));
        }
    }

    /** Drop per-world hover/cooldown state. Called on world join/leave. */
    private static void resetHoloState() {
        // Clears hover, aim and cooldown state, so cooldowns from the last world never block
        // interactions in the next one.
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
        // Drains every queued settings-key press; the settings screen opens only when no screen is
        // showing, and presses made while one is open are discarded.
        while (settingsKey != null && settingsKey.method_1436()) {
            class_437 current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        // Without a world, player or connection, the tick only runs the leave reset (once, while
        // wasInWorld flips) and returns, so nothing is composed or sent.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Joining runs the same resets, so status, hover and tab-list state from a previous
        // session is never carried in.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(
                activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The status is stored for the local player before pollSend, so local rendering and the
        // outgoing packet share one value; packets are dropped while no sender is set.
        client.setStatus(mc.field_1724.method_5667(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With SEND_PROJECTIONS off, EMPTY is still stored and passed to pollProjectionSend rather
        // than skipped.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // ticks only advances on in-world ticks, because the early return above skips this line.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Raycasts the crosshair against other players' holograms to find the
     * aimed slot, and sends an interaction on the holo key or a right click.
     */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared before any early return, so a stale highlight never outlives the tick.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null
                || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Presses are drained here so that they don't fire later, once interaction resumes.
            while (holoPingKey != null && holoPingKey.method_1436()) {
                // Drain the binding while interaction is suppressed.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // ── Continuous aim (no click required): find which known player's hologram
        //    the crosshair ray hits, and which of its clickable slots it is over.
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        // Direction from yaw and pitch in degrees. Yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives
        // (-1, 0, 0); pitch -90 gives (0, 1, 0), straight up.
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Cap the aim ray at the player's block reach and at the targeted block, so a
        // hologram behind a wall can't be targeted.
        double maxReach = 4.5;
        // When the target result's type is field_1332, the distance to its position
        // (square-rooted, so method_1028 is taken as a squared distance) can only lower the cap,
        // never raise it.
        if (mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Cast through the scaled hitbox the holograms draw at, but compare the hit
        // distance to `maxReach` in real world units (×sFactor).
        double sFactor = java.lang.Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        // Keeps the nearest hit over all players; the strict comparison means a tie keeps the
        // player met first.
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // Invert the draw-space scale so the ray still tracks the drawn panel:
            // p_local = c + (e - c) / s.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(
                    basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // A hit whose hoveredSlot is negative clears the aim just like a miss.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            // Hover highlight only; hovering sends nothing over the network.
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // ── An action is transmitted only on a key press or right click — never
        //    merely because the crosshair passed over a slot.
        boolean pingKeyPressed = false;
        // All queued presses are drained, so several presses in one tick count as one.
        while (holoPingKey != null && holoPingKey.method_1436()) {
            pingKeyPressed = true;
        }
        // A right click counts only on the tick the button goes down, and only with an empty main
        // hand or while field_1832 is held.
        boolean rightHotbar = mc.field_1690.field_1904.method_1434();
        boolean rightClickPressed = rightHotbar && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Updated even when nothing is aimed, so holding the button while sweeping onto a hologram
        // sends nothing.
        lastHoloRightClickDown = rightHotbar;

        if ((pingKeyPressed || rightClickPressed)
                && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0
                && sender != null) {
            // Slot 60 sends a knock; every other slot sends a slot ping.
            UUID targetId = bestTarget.method_5667();
            // Slot 60 is the knock slot.
            HoloState.Action action = (bestHit.hoveredSlot == 60)
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;

            // Client-side cooldown (per action type), enforced before the packet is sent.
            if (action == HoloState.Action.KNOCK_AFK) {
                // A cooldown hit returns from the whole method, so neither packet, banner nor
                // sound happens. Example: last knock at 1000 and now 15000 gives 14000 < 20000, so
                // it is blocked. When the clock has moved backwards (now < prev), the check lets
                // it through.
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                if (prev != null && now >= prev && now - prev < 20000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // The ping cooldown is 1200 ms across all targets; the timestamp is recorded
                // before sending.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }

            // Attach the held item hint only for slot pings — a KNOCK never sends an item.
            String itemKey = (action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || pingKeyPressed))
                    ? HoloCapture.heldGhostHint(mc.field_1724)
                    : "";
            // The item hint is sent only when field_1832 is held or the ping key was used, so a
            // plain right click with an empty hand sends an empty hint.
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                    targetId, action, bestHit.hoveredSlot, itemKey)));

            // The banner and sound are local confirmation and play only after the packet was
            // handed to the sender.
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc,
                    action == HoloState.Action.KNOCK_AFK
                            ? StatusText.holoKnockSent(targetName)
                            : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65F, 0.18F));
            }
        }
    }

    /**
     * Feeds the idle tracker from camera rotation, held movement/action keys,
     * screen changes, chat text changes and cursor motion inside screens.
     */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Yaw and pitch reach the idle tracker on every tick; the checks below each report input
        // on their own, so one tick can report it several times.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Any of these eight bindings being held counts as input on every tick it stays held.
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
        class_437 screen = ClientAccess.screen(mc);
        // Screens are compared by reference, so replacing a screen with another one also counts as
        // input.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        // Cursor movement counts only while a screen is open and only beyond 0.5 on either axis;
        // the sample is stored on every tick, so moving the cursor with no screen open isn't
        // reported once a screen opens.
        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        if (screen != null
                && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * The team-visibility check applies only to other players; every other rule, including
     * distance, is left to shouldShowOverhead.
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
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
     * Unlike statusToRender, this skips the team check and shouldShowOverhead and compares
     * distance directly.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The local player gets no pose while the perspective's method_31034 returns true, the
        // case statusToRender calls not third person.
        if (isSelf && mc.field_1690.method_31044().method_31034()) {
            return PlayerStatus.NONE;
        }
        // Invisibility hides only other players, but a spectator target returns NONE even when it
        // is the local player.
        if (!isSelf && target.method_5756(mc.field_1724) || target.method_7325()) {
            return PlayerStatus.NONE;
        }
        // The squared distance is compared to VIEW_DISTANCE squared: 32 gives a limit of 1024.
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * A target without a team is always visible. field_1443 always hides; field_1444 shows only to
     * a viewer with no team or a team that method_1206 accepts; field_1446 shows to a viewer
     * with no team or a team it rejects; any other
     * value shows.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        if (team == null) return true;
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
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

    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Used both by renderers and by the raycast in updateHoloInteraction, so a hologram that would
     * not be drawn can't be aimed at either.
     */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null || status == null
                || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Same gates as the overhead badge — never render a floating hologram for
        // an invisible or scoreboard-hidden target.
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
        // shouldShowHolo gets the same flags as the overhead check plus the projection.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When the current projection became visible for this player. Prefers the
     * live state from {@link StatusClient}; otherwise falls back to the first
     * time it was asked for here.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id reports now, so the projection counts as just shown.
        if (playerId == null) return now;
        // -1 marks no live value; a live value always wins and drops the fallback entry.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first time asked: calls at 5000 then 6000 both return 5000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * The hologram slot currently under the crosshair for {@code playerId}, or
     * {@code -1}. Recomputed each tick by {@link #updateHoloInteraction}.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /** The latest active world-space interaction event for the player, or null. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last element of activeWorldEvents as the latest.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Wobble angle (radians) for the hologram during a KNOCK_AFK reaction,
     * 0 when no AFK knock is active for the player.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walk backwards for the most recent knock event.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // Age is clamped at 0, so an event stamped after now gives the starting angle.
                long age = Math.max(0, now - ev.createdAtMs());
                return HoloGeometry.wobbleAngleRad(age);
            }
        }
        return 0f;
    }

    /** Player whose hologram is under the crosshair, or null. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** Clickable slot index under the crosshair, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Display name for an interaction banner, tolerating out-of-range players. */
    public static String playerName(class_310 mc, UUID id) {
        // Lookup order: loaded player entity, then the non-empty display name on the connection's
        // list entry, then the profile name read reflectively; "?" when all of them fail.
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 entry = mc.method_1562().method_2871(id);
            if (entry != null) {
                class_2561 display = entry.method_2971();
                if (display != null && !display.getString().isEmpty()) return display.getString();
                // Resolve the profile name reflectively via "name" or "getName".
                Object profile = entry.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /**
     * Any reflective failure, including neither method existing, yields null, and so does a
     * non-String result; playerName then falls back to "?".
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cached method is reused only for the exact class it was found on.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    // getMethod finds public methods only; a NoSuchMethodException here reaches
                    // the outer catch.
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
