/*
 * Connects the game client to one shared StatusClient. Each in-world tick composes the local
 * player's status and holo projection, stores them under the local UUID, and passes whatever the
 * poll methods return to the installed PacketSender. Incoming server bytes go through
 * onServerMessage into the same client, and an event aimed at the local player can show a banner
 * and play a sound. Static fields carry the aimed holo slot, knock and ping timestamps and
 * fallback fade-in origins between ticks, and the public query methods read them together with the
 * client. init and useSender should run before the first core() call, since core() starts the
 * client only once.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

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
 * Version-specific client glue between the game and the shared status client.
 */
public final class ClientSide {
    /**
     * tick calls reloadIfChanged whenever the incremented tick count is a multiple of this value,
     * so the first check runs on the 40th in-world tick.
     */
    private static final int RELOAD_CHECK_TICKS = 40; // ~2s

    /**
     * Created eagerly but started only through core(), which every path here uses instead of
     * touching CORE directly.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Both draw counters are only ever incremented, through markOverheadDrawn and markHoloDrawn,
     * and read back through overheadDraws and holoDraws.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Rebuilt on every updateHoloInteraction call and holds at most one entry, the nearest hovered
     * panel, so a hover never outlives the tick that found it.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /** Last knock sent per target, for the client-side knock rate limit. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Fade-in origin latched for players whose holo is rendered without a known
     * shown-since time from the status client (see {@link #projectionShownSince}).
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * The cached accessor is reused only while profileNameOwner is the same class as the profile
     * being read; any other class triggers a fresh lookup that replaces both fields.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /** Sends one encoded status message to the server. */
    public interface PacketSender { void send(byte[] payload); }

    private static Path configDir;
    /**
     * When this is null, status and projection packets are still polled each tick but then
     * dropped, and holo interactions are not sent.
     */
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;
    /**
     * A null target together with slot -1 means nothing is aimed at; both are cleared together on
     * every path that loses the aim.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * The previous tick's use-key state, kept so that a right click fires only on the tick the key
     * goes down.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Zero until the first accepted ping, so the first ping always passes the 1.2 s limit.
     */
    private static long lastPingSentMs;
    private static boolean started;
    /**
     * Tracks in-world state so that client.reset, resetHoloState and TabListDecorator.clear run
     * once on each leave or join, not on every tick.
     */
    private static boolean wasInWorld;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN marks that no earlier cursor sample exists, so the very first sample can never count as
     * movement.
     */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

    /**
     * Only the first core() call reads configDir, so setting it after that call has no effect.
     */
    public static void init(Path config) { configDir = config; }

    public static void useSender(PacketSender packetSender) { sender = packetSender; }

    public static void bindSettingsKey(class_304 key) { settingsKey = key; }

    public static void bindHoloPingKey(class_304 key) { holoPingKey = key; }

    /**
     * synchronized so that start runs at most once. started becomes true even when configDir is
     * null, so a later init call no longer starts the client.
     */
    public static synchronized StatusClient core() {
        if (!started) {
            started = true;
            // The settings file is resolved inside configDir under this fixed name.
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    /** Entry point for incoming server messages; handled on the main thread. */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        // When mc exists and method_18854 is false, handling is posted through execute; otherwise,
        // including when mc is null, it runs inline on the calling thread.
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    /**
     * Main-thread message handling. Shows the holo ping banner (and plays its sound)
     * when the message carries an event aimed at the local player.
     */
    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null while no player entity exists. The message is still handed to the core
        // below, and only the banner path is skipped.
        UUID localId = mc != null && mc.field_1724 != null
                ? mc.field_1724.method_5667() : null;
        HoloState.Event ev =
                core().onServerMessageWithEvent(data, localId, now);
        // Gates in order: an event must exist, it must target the local player, a world must be
        // loaded, and holo pings must be allowed by the settings.
        if (ev == null || mc == null) return;
        if (localId == null || !localId.equals(ev.target())) return;
        if (mc.field_1687 == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                && mc.method_1483() != null) {
            // Knock events play at pitch 1.15 and every other action at 1.45; both use the same
            // sound and the same 0.35 value.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35f));
        }
    }

    /** Returns the holo hover, rate-limit and interaction state to a clean slate. */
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

    /** One client tick: settings key, own status and projection sending, holo interaction, config reload. */
    public static void tick(class_310 mc) {
        // This call also starts the client lazily if nothing has started it yet.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Every pending press is consumed here so that none carry into later ticks. A settings
        // screen opens only while ClientAccess.screen returns null.
        while (settingsKey != null && settingsKey.method_1436()) {
            class_437 current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Outside a world the method returns early, so status sending, holo interaction and the
        // reload check all pause. ticks does not advance either.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        if (!wasInWorld) {
            // (Re)joining: start from a clean state.
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        // Runs before trackInput and screen detection, and receives whatever screen is currently
        // open, possibly null.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));

        boolean unfocused = !mc.method_1569(); // window lost focus
        // Each tick the composed status is stored locally under the player's UUID; pollSend
        // returns null when no packet is due.
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.field_1724.method_5667(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // With projections disabled, EMPTY still goes through setProjection and
        // pollProjectionSend, so the local entry is overwritten rather than left as it was.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);

        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // Pre-increment makes the count start at 1, so ticks 40, 80 and so on trigger the check.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /** Ray-casts the view against nearby holo panels to find the aimed slot and sends pings/knocks. */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        // While a screen is open, the player is a spectator or holo projections are off, pending
        // key presses are drained so they cannot fire later, and all aim and edge state is
        // cleared.
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.method_1436()) {}
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        // Yaw and pitch are in degrees. Example: yaw 0, pitch 0 gives direction (0, 0, 1), and
        // pitch -90 gives dirY = -sin(-90°) = 1, pointing straight up.
        double yawRad = java.lang.Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = java.lang.Math.toRadians(mc.field_1724.method_36455());
        double cosP = java.lang.Math.cos(pitchRad);
        double dirX = -java.lang.Math.sin(yawRad) * cosP;
        double dirY = -java.lang.Math.sin(pitchRad);
        double dirZ = java.lang.Math.cos(yawRad) * cosP;
        double maxReach = 4.5;
        // When the current hit result is of type field_1332, reach is capped at the distance to
        // that point, so a panel behind it cannot be picked.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = java.lang.Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = java.lang.Math.min(maxReach, blockDist);
        }

        // Example: ICON_SCALE 150 gives 1.5. A value of 30 would give 0.3 but is raised to the 0.5
        // floor, which also keeps the divisions below away from zero.
        double sFactor = java.lang.Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // The local player is skipped both by reference and by UUID.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // The same visibility rules used for drawing decide what can be hit, so hidden panels
            // are never targets.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis =
                HoloGeometry.basisFor(
                    p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // Scale the eye position about the panel center by the icon scale so the ray
            // is tested against the scaled panel.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            // Example: with sFactor 2, an eye 4 blocks from the panel center is tested from 2
            // blocks away. The direction stays unchanged and the reach is halved to match.
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit =
                HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) continue;
            // Scale the hit distance back to world space to compare against the reach.
            double realDist = hit.distance * sFactor;
            // The comparison is strict, so among equally near panels the one met first in the
            // player list wins.
            if (realDist >= bestDist || realDist > maxReach) continue;
            bestDist = realDist;
            bestHit = hit;
            bestTarget = p;
        }
        // The nearest panel wins even when the ray hits it outside any slot, so a slot on a
        // farther panel behind it is not aimed.
        if (bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0) {
            aimedTarget = null;
            aimedSlot = -1;
        } else {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) keyTrig = true;
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Fires only on the tick the use key goes down, and only if the main-hand stack reports
        // method_7960 or the field_1832 key is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960()
                || mc.field_1690.field_1832.method_1434());
        // Updated on every tick, so holding the key while moving onto a panel does not trigger.
        lastHoloRightClickDown = useDown;
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 is the knock slot.
            HoloState.Action action =
                    bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;
            // Client-side rate limit: 20s between knocks toward the same target,
            // 1.2s between regular pings.
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Example: a knock accepted at 10000 ms blocks the next one at 25000 ms but allows
                // one at 30000 ms. If the clock moved backwards, the now >= prev check lets the
                // send through.
                if (prev != null && now >= prev && (now - prev) < 20_000L) return;
                // Timestamps are written only for accepted sends, and a rejected attempt returns
                // with no message or sound.
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Unlike knocks, this limit is shared across all targets.
                if (now >= lastPingSentMs && (now - lastPingSentMs) < 1_200L) return;
                lastPingSentMs = now;
            }
            // A held-item hint is attached only to slot pings triggered by the key or made while
            // field_1832 is held; knocks and other clicks send an empty key.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.field_1724)
                    : "";
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(
                            targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc,
                    action == HoloState.Action.KNOCK_AFK
                            ? StatusText.holoKnockSent(targetName)
                            : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                // Soft confirmation sound.
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    /** Records input/screen/chat/cursor activity and the view direction for idle detection. */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // The view angles are recorded on every tick, whether or not any other input happened.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Holding any of these eight key mappings counts as input on each tick it is down.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }
        class_437 screen = ClientAccess.screen(mc);
        // A screen change is detected by reference, including opening or closing any screen.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        // Requires chatText to return non-null for every screen, including null, because equals is
        // called on its result.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.field_1729.method_1603(), my = mc.field_1729.method_1604();
        // Cursor motion above 0.5 on either axis counts only while a screen is open. The position
        // is stored on every tick, so the comparison is always against the previous tick.
        if (screen != null && !java.lang.Double.isNaN(lastMouseX)
                && (java.lang.Math.abs(mx - lastMouseX) > 0.5 || java.lang.Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * The status to draw above {@code target} right now, or
     * {@link PlayerStatus#NONE} when the overhead line must not show.
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        // Unlike holoToRender, this assumes method_1551 never returns null.
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The team name-tag rule applies only to other players; the local player is never hidden
        // by it.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // Hide-GUI, camera, invisibility, spectator, passenger, sneaking and squared-distance
        // inputs are all passed to the client, which makes the final decision.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) return PlayerStatus.NONE;
        return status;
    }

    /**
     * The status the arm pose should render with. Independent of the overhead draw
     * gate; still hides for invisible and spectating players and beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Self in first person gets no arm pose.
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!isSelf && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // The cast applies before multiplying, so the squared limit is computed in double.
        // Example: VIEW_DISTANCE 32 compares against 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * Returns {@code false} when the vanilla team name-tag visibility rule
     * would hide this player's name from {@code viewer}.
     */
    public static boolean isTeamNameVisible(
            class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        // A player without a team is always visible, and a null viewer is treated as having no
        // team.
        if (team == null) return true;
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        // field_1443 always hides. field_1444 shows only to viewers whose team passes method_1206.
        // field_1446 shows to viewers with no team or whose team fails it. Any other value shows.
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) return viewerTeam == null || team.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1446) return viewerTeam == null || !team.method_1206(viewerTeam);
        return true;
    }

    /** Counter of drawn overhead lines. */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /**
     * The holo projection to render for {@code target}, or {@code EMPTY} when there is
     * none or the visibility rules hide it.
     */
    public static HoloState.Projection holoToRender(
            class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj =
                client.projectionOf(target.method_5667(), status, now);
        // Dropping the fallback origin means the next appearance starts its fade-in again from the
        // time it is first asked.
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
        // Receives both the status and the projection, along with the same flags that
        // statusToRender uses.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Fade-in origin for {@code playerId}'s holo. Prefers the status client's
     * shown-since time; otherwise latches the first time asked in
     * {@link #FALLBACK_SHOWN_SINCE}.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id fades in from the current time.
        if (playerId == null) return now;
        // -1 is the sentinel for no live time. Any live value wins and discards the fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first time a player is asked for is kept. Example: asked first at 5000 and again at
        // 5200, the result is still 5000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Slot of {@code playerId}'s holo currently hovered by the local player, or -1. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /** Newest active world event for {@code playerId}, or {@code null}. */
    public static HoloState.Event latestWorldEvent(
            UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        // Treats the last element of activeWorldEvents as the newest; an empty list gives null.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Scans from the end for the most recent knock and derives the angle from its age, with
     * negative ages clamped to 0. Returns 0 when there is no knock.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        for (int i = events.size() - 1; i >= 0; i--) {
            var ev = events.get(i);
            if (ev.action()
                    == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(
                        java.lang.Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /**
     * Both values are written only by updateHoloInteraction and stay null and -1 outside a world,
     * behind screens or when nothing is aimed.
     */
    public static UUID aimedTarget() { return aimedTarget; }
    public static int aimedSlot() { return aimedSlot; }
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Resolve a human-readable name for a player UUID, falling back in order:
     * loaded client entity → tab-list display name → tab-list profile name →
     * {@code "?"}.
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            // A loaded entity's name is preferred over tab-list data.
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                // A display name that is empty falls through to the profile name instead of being
                // returned.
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

    /**
     * Invokes the profile's {@code name()} or, if absent, {@code getName()} accessor.
     * The reflected {@link Method} is cached together with the profile class.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The lookup runs again whenever the profile class differs from the cached owner.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name is tried first. If getName is also missing, its exception reaches the
                    // outer catch, the result is null and the cache stays unchanged.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // Any non-String return value yields null, so playerName falls back to "?".
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
