/*
 * Bridges the game client and the shared StatusClient core. It owns the lazily started core,
 * drives it once per tick, hands server bytes to it on the client's executor, and answers
 * render-time queries for a player's status, projection, hovered slot and wobble. tick resets core
 * and hologram state on entering or leaving a world, feeds idle tracking from input, and sends the
 * own status and projection through the PacketSender. It then runs hologram aiming and clicking.
 * init, useSender and the key bindings must be set before tick, or config loading, sending and key
 * handling don't happen.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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

public final class ClientSide {

    /**
     * Outgoing transport: tick and updateHoloInteraction hand it encoded packets, and they send
     * nothing while no sender is installed.
     */
    public interface PacketSender {
        void send(byte[] packet);
    }

    /**
     * The config reload check runs on every 40th call to tick, not on every tick.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static final StatusClient CORE = new StatusClient();
    /**
     * These counters are only incremented and read by the mark/draws methods below, and nothing
     * here resets them.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /**
     * Maps a player id to the hologram slot under the local aim. It is cleared at the start of
     * every updateHoloInteraction and filled for the single best hit, so it holds at most one
     * entry.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last AFK knock sent, used for the 20 second knock cooldown. Cleared
     * on world change.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Start times for projections whose core reports no shown-since time. See projectionShownSince
     * for how entries appear and leave.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Cache of the reflective name accessor. It is valid only while profileNameOwner equals the
     * class of the profile being read.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;
    private static UUID aimedTarget;
    /**
     * -1 means no slot is aimed at, matching hoveredSlotFor's empty value.
     */
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, used to fire a right click only on the press edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * One value for all targets, unlike the per-target knock map, so pings to anyone share a
     * single 1200 ms cooldown. Zero lets the first ping pass.
     */
    private static long lastPingSentMs;

    /**
     * Set once by core() so CORE.start is never called twice.
     */
    private static boolean started;
    /**
     * Whether a world was present on the previous tick. Resets fire on both transitions, not on
     * every tick.
     */
    private static boolean wasInWorld;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no previous sample, so the first mouse reading never counts as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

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
     * synchronized so that concurrent first callers start CORE once. If init has not supplied a
     * directory by the first call, started is still set and the properties file is never loaded.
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

    public static void onServerMessage(byte[] data) {
        if (data == null) {
            return;
        }
        // With no client, or when already on the thread that method_18854 accepts, the message is
        // handled inline. Otherwise it is queued through execute, so handling runs on the client's
        // executor.
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_18854()) {
            handleServerMessage(mc, data);
        } else {
            mc.execute(() -> handleServerMessage(mc, data));
        }
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // The local id lets the core recognise events aimed at this player. With no player it is
        // null, and the check below then ignores any event.
        UUID localId = mc == null || mc.field_1724 == null ? null : mc.field_1724.method_5667();
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only events targeting the local player are announced, and only while a world is loaded.
        // Other events are still applied to the core above.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
            || mc.field_1687 == null) {
            return;
        }
        ClientSettings settings = core().settings();
        if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
            if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                && mc.method_1483() != null) {
                // Knocks play at pitch 1.15 and pings at 1.45, both at volume 0.35, so the two are
                // distinguishable by ear.
                float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35f));
            }
        }
    }

    private static void resetHoloState() {
        // Clears every per-session hologram structure, including HoloCapture's pulse, so no hover,
        // cooldown or timer state from a previous world carries over.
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

        // Drains every queued press of the settings key. The screen opens only when no screen is
        // showing, so extra presses in the same tick are dropped.
        while (settingsKey != null && settingsKey.method_1436()) {
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Out of a world: reset once on the transition, then skip all status work until a world, a
        // player and a connection exist again.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The first tick inside a world resets as well, so both joining and leaving start from
        // cleared core, hologram and tab-list state.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Feeds the idle tracker before the status is composed from screen activity, focus and
        // voice-chat state.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));

        // A false result from method_1569 is passed to the core as unfocused.
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(activity, unfocused,
            VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The own status is stored locally every tick. pollSend decides whether a packet is due
        // and returns null when it is not.
        client.setStatus(mc.field_1724.method_5667(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections turned off, EMPTY is stored and polled, so the locally kept projection
        // is replaced rather than left as the last capture.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // Pre-increment makes the first check land on the 40th tick. After overflow, ticks turns
        // negative, but % still gives 0 at multiples of 40, so checks continue.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Hover state is rebuilt from scratch every tick, so a target that is no longer aimed at
        // loses its highlight immediately.
        HOVERED_SLOTS.clear();
        // Interaction is off while any screen is open, while the local player passes method_7325,
        // or while hologram projections are disabled. Aim and edge state are cleared then.
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
            || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drain pending key presses so they don't fire once interaction is possible again.
            while (holoPingKey != null && holoPingKey.method_1436()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // Eye position and a unit look vector from yaw and pitch in degrees. For example, yaw 0
        // and pitch 0 give (0, 0, 1), and pitch -90 gives (0, 1, 0).
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.field_6031);
        double pitchRad = Math.toRadians(mc.field_1724.field_5965);
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Base reach is 4.5, shortened to the crosshair hit distance when its type is field_1332,
        // so nothing beyond that hit can be picked.
        double maxReach = 4.5;
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            // method_1028 returns a squared distance, hence the square root.
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Turns the ICON_SCALE percent into a factor, floored at 0.5 so the divisions below stay
        // bounded. For example, 150 gives 1.5 and 30 gives 0.5.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);

        // The nearest hit wins. Starting at maxReach discards anything farther.
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // The local player is skipped both by reference and by id.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // Uses holoToRender's filtering, so a target it hides cannot be aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                p.method_23317(), p.method_23318(), p.method_23321(),
                p.field_6283, p.method_21751());
            // Move the eye into the unscaled hologram space around the basis center.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // The cast runs in unscaled space with reach divided by sFactor, and the hit distance
            // is scaled back afterwards. For example, with sFactor 2 and reach 4.5 the cast length
            // is 2.25, and a hit at 1.5 is 3.0 real blocks.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ,
                dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // Strict less-than means that on a tie the player listed first keeps the hit.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A hit without a hovered slot (negative) does not count as aiming.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // All pending presses collapse into one trigger for this tick.
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // A right click fires only on the tick the use key goes down, and only if the
        // method_6047().method_7960() check passes or the field_1832 key is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
            && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Stored every tick, so holding the key does not repeat the trigger.
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
            && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 is the AFK slot; hitting it knocks instead of pinging.
            HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The now >= prev guard ignores the cooldown if the clock went backwards, instead
                // of blocking forever. With prev 1000, a knock at 15000 is blocked and one at
                // 21000 passes.
                if (prev != null && now >= prev && now - prev < 20000L) {
                    return;
                }
                // The time is recorded before sending, so repeated clicks inside the window never
                // resend.
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Global 1200 ms ping cooldown. For example, a ping at 5000 blocks further pings
                // until 6200.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // An item hint is attached only to pings made with the key or while field_1832 is
            // held. Knocks and other right clicks send an empty string.
            String itemKey = action == HoloState.Action.PING_SLOT
                && (mc.field_1690.field_1832.method_1434() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.method_1483() != null) {
                mc.method_1483().method_4873(
                    class_1109.method_4757(class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Yaw and pitch go to the idle tracker every tick, so looking around can count as
        // activity.
        client.idle().look(now, mc.field_1724.field_6031, mc.field_1724.field_5965);

        // Holding any of these eight key bindings counts as input for this tick.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
            || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
            || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
            || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }

        class_437 screen = ClientAccess.screen(mc);
        // Opening, closing or switching screens counts as activity.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }

        // A change in chat text counts as activity, so typing keeps the player active while
        // movement keys are idle.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        // Mouse movement above 0.5 on either axis counts only while a screen is open. Position is
        // recorded every tick, so the delta is always measured against the previous tick.
        if (screen != null && !Double.isNaN(lastMouseX)
            && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Returns the status to draw above target, or NONE. Team visibility is checked only for other
     * players, and the final call is left to shouldShowOverhead.
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }

        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            return PlayerStatus.NONE;
        }

        // A true result from method_31034 is treated as first person, so its negation becomes
        // thirdPerson.
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);

        // Distance, hidden GUI, invisibility and the other flags are all weighed by the core, not
        // here.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
            invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Unlike statusToRender, this method filters on its own: the ARM_POSES setting, self while
     * method_31034 holds, invisibility, spectator, and VIEW_DISTANCE. It has no team check.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }

        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }

        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (isSelf && mc.field_1690.method_31044().method_31034()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.method_5756(mc.field_1724)) || target.method_7325()) {
            return PlayerStatus.NONE;
        }

        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compared in squared form. For example, VIEW_DISTANCE 32 allows a squared distance up to
        // 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }

        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * No team means visible. field_1443 always hides, field_1444 shows only when method_1206
     * accepts the viewer's team, and field_1446 shows only when the viewer has no team or
     * method_1206 rejects it. Any other value shows.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        if (team == null) {
            return true;
        }
        class_270 viewerTeam = viewer == null ? null : viewer.method_5781();
        class_270.class_272 vis = team.method_1201();
        if (vis == class_270.class_272.field_1443) {
            return false;
        }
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
     * Applies the same self, team and visibility inputs as statusToRender, but shouldShowHolo
     * decides. A missing projection or a refusal from the core drops the fallback start time, so
     * the next appearance restarts it; the team-hidden return keeps it.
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
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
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
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
            invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Prefers the core's shown-since time, where -1 means none. Otherwise it returns the first
     * time it was asked about this player. For example, calls at 5000 and 5200 with no live value
     * both return 5000.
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

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        // The last element of the list is taken as the latest event.
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end so the newest knock drives the wobble. Elapsed time is clamped at
        // zero for events stamped in the future.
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

    /**
     * Tries the loaded entity's name first, then the player-list display name, then the profile
     * name read by reflection, and finally "?".
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) {
                return p.method_5477().getString();
            }
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                Object profile = info.method_2966();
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
     * Accepts either a name() or a getName() accessor on the profile class and caches the one
     * found per class. Any reflective failure or non-String result gives null, so playerName falls
     * back to "?".
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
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
            Object result = m.invoke(profile);
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
