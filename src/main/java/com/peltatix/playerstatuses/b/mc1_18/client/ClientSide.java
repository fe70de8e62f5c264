/*
 * Drives a client-side player status system around one shared StatusClient core, which holds all
 * state. Each call to tick gathers input and screen activity, builds the local player's status and
 * optional projection, and sends whatever packets the core reports as due through an injected
 * PacketSender. It also raycasts the look ray against other players' projections to send ping and
 * knock interactions. Incoming server data is handed to the core, and renderers query the static
 * accessors for what to draw. init and useSender must be called before the first core() or tick,
 * because the core starts only once and a null sender drops every packet.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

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
 * Every member is static and the private constructor blocks instances, so all callers share the
 * one set of fields below.
 */
public final class ClientSide {

    /** Ticks between config reload checks. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Started lazily by core(). Other code should reach it only through core(), so the config load
     * runs before first use.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Incremented by markOverheadDrawn and read by overheadDraws. Being atomic, it can be counted
     * from any thread without locking.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /** Count of projection draws (diagnostic). */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Player -> hovered projection slot, rebuilt every tick. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /** Last knock send time per target, for the knock cooldown. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /** First-seen timestamps used when the core has no shown-since time. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /** Cached reflected profile-name accessor and the class it was resolved for. */
    private static volatile Method profileNameMethod;
    /**
     * Compared by identity with the profile's runtime class. A different class forces
     * readProfileName to resolve the accessor again.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * If this is still null when core() first runs, start is skipped for good, because started is
     * set either way.
     */
    private static Path configDir;
    /**
     * While this is null, tick still polls the core for packets but sends nothing, and
     * interactions return before any cooldown is recorded.
     */
    private static PacketSender sender;
    /** Key binding that opens the settings screen; null = no binding. */
    private static class_304 settingsKey;
    /** Key binding that pings the aimed projection slot; null = no binding. */
    private static class_304 holoPingKey;
    /** Projection target and slot under the crosshair (-1 = none). */
    private static UUID aimedTarget;
    /**
     * Holds -1 whenever nothing with a slot is aimed at. It is written only by
     * updateHoloInteraction and resetHoloState.
     */
    private static int aimedSlot = -1;
    /** Use-key state of the previous tick, for rising-edge detection. */
    private static boolean lastHoloRightClickDown;
    /** Time of the last slot ping, for throttling. */
    private static long lastPingSentMs;
    /**
     * Read and written only inside the synchronized core(), so the core starts at most once.
     */
    private static boolean started;
    /**
     * Lets tick act only on a change of world presence, so the reset work runs once on entering or
     * leaving a world rather than every tick.
     */
    private static boolean wasInWorld;
    /**
     * Compared by reference each tick. Any change of screen, including opening or closing one,
     * counts as input.
     */
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the first tick never counts the mouse as moved.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Incremented only on ticks spent in a world. Every 40th such tick, the core checks whether
     * its config file changed.
     */
    private static int ticks;

    private ClientSide() {
    }

    /**
     * Only stores the path. Calling it after the first core() call has no effect on loading.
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
     * Synchronized so two concurrent first callers cannot both start the core. CORE is returned
     * even when no config directory was set.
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

    /**
     * Null data is dropped. Otherwise, when mc exists and method_18854() is false, the work is
     * queued through mc.execute; in every other case, including a null mc, it runs inline.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null when there is no mc or no field_1724. The core still processes the
        // message and may update its state.
        java.util.UUID localId = mc != null && mc.field_1724 != null
                ? mc.field_1724.method_5667() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // The banner and sound appear only for events whose target is the local player, and only
        // while field_1687 is present.
        if (ev != null && mc != null && localId != null
                && localId.equals(ev.target()) && mc.field_1687 != null) {
            ClientSettings settings = core().settings();
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                        && mc.method_1483() != null) {
                    // Knock events use 1.15F and every other action uses 1.45F as the second
                    // argument. This lets the two kinds of incoming event sound different.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
                    mc.method_1483().method_4873(
                            class_1109.method_4757(class_3417.field_14627, pitch, 0.35F));
                }
            }
        }
    }

    /** Clears hover, cooldown and fade-in state on world transitions. */
    private static void resetHoloState() {
        // Runs on both entering and leaving a world. Hover data, knock cooldowns and fade-in
        // timestamps from one session therefore never carry into the next.
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    /**
     * Order matters: trackInput runs before composeOwn so this tick's input counts, and the own
     * status is set before projection capture, which takes it as input.
     */
    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // The settings key opens the settings screen when no screen is open.
        while (settingsKey != null && settingsKey.method_1436()) {
            // The loop repeats until method_1436 returns false. After the first press opens a
            // screen, later presses in the same tick see it and open nothing more.
            class_437 current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Without a world, a player or method_1562(), nothing is sent. Leaving a world resets the
        // core, the interaction state and the tab list decoration exactly once.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world resets everything too, so state left over from before, such as knock
        // cooldowns, starts clean.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc,
                client.settings().get(ClientSettings.IGNORED_SCREENS));
        // A window that has lost focus (method_1569 false) is reported to composeOwn separately
        // from the activity.
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // Stores the own status under the player's own UUID, so statusToRender and holoToRender
        // can show it for the local player.
        client.setStatus(mc.field_1724.method_5667(), own, now);

        // pollSend returns null when nothing is due, and tick sends nothing in that case.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // Capture the local projection only while sending is enabled, then send it on its own timer.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // When sending is off, EMPTY is stored for the local player and passed to
        // pollProjectionSend, so the capture work is skipped entirely.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // Example: the 40th, 80th and 120th in-world ticks call reloadIfChanged, and no other
        // ticks do.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /** Maximum reach for projection interaction, in blocks. */
    private static final double HOLO_REACH = 4.5;

    /**
     * Raycasts the local look ray against other players' projections, publishes the
     * hovered slot and sends knock/ping interactions. Disabled while a screen is open,
     * while spectating, or with projections turned off.
     */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared before any check, so every early return leaves no hovered slot for renderers
        // this tick.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Pending presses are drained here so they cannot fire as soon as interaction becomes
            // possible again.
            while (holoPingKey != null && holoPingKey.method_1436()) {
                // consume stale presses
            }
            aimedTarget = null;
            aimedSlot = -1;
            // Reset to false, so on the first enabled tick a use key that is still held counts as
            // a fresh press.
            lastHoloRightClickDown = false;
            return;
        }
        double eyeX = mc.field_1724.method_23317();
        double eyeY = mc.field_1724.method_23320();
        double eyeZ = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        // Worked directions: yaw 0 and pitch 0 give (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch -90
        // gives dirY 1, pointing straight up.
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // A targeted block caps the reach.
        double maxReach = HOLO_REACH;
        // The block distance is the square root of method_1028's result. For example, a targeted
        // block 3 blocks away cuts the reach from 4.5 to 3.
        if (mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // The ray is scaled into each projection's local space by the icon scale setting.
        double sFactor = Math.max(0.5,
                client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);

        // sFactor is ICON_SCALE/100, but never below 0.5. For example, a scale of 150 gives 1.5,
        // so an eye 3 blocks from the centre maps to 2 local units, and a local hit distance of 2
        // becomes 3 real blocks; a scale of 20 is clamped to 0.5.
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (net.minecraft.class_1657 p : mc.field_1687.method_18456()) {
            // Both identity and UUID are checked, so a second entity carrying the local UUID is
            // also skipped.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // Goes through holoToRender, so only projections that would actually be drawn for this
            // viewer can be hit.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // Scales the eye position about the basis centre, so the unscaled direction, with
            // reach divided by sFactor, traces the scaled projection.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(
                    basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // The strict less-than keeps the first of two equally distant hits. Hits without a
                // slot still update bestDist, so a nearer slotless hit hides a farther slotted
                // one.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // A hit with hoveredSlot below 0 is treated as aiming at nothing.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Drain the ping key; any press triggers.
        boolean keyTrig = false;
        // The key is drained fully every tick, so several presses in one tick produce at most one
        // interaction.
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Right-click triggers on press with an empty main hand or while sneaking.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Updated before the early return, so rising-edge detection stays correct on ticks that
        // send nothing.
        lastHoloRightClickDown = useDown;
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }
        UUID targetId = bestTarget.method_5667();
        // Slot 60 produces a knock; every other slot produces a ping.
        HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            // Knocks have a 20000 ms cooldown per target. Example: a knock at t=0 blocks a retry
            // at t=15000 and allows one at t=20000. If the clock went backwards (now < prev), the
            // cooldown is ignored.
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            if (prev != null && now >= prev && now - prev < 20000L) {
                return;
            }
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // This 1200 ms throttle is one timestamp shared by all targets. It starts at 0, so the
            // first ping always passes.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                return;
            }
            // The cooldown timestamps are recorded before sending. sender is known to be non-null
            // here, because of the earlier return.
            lastPingSentMs = now;
        }
        // Slot pings from the key or while sneaking carry the held item hint.
        String itemKey = (action == HoloState.Action.PING_SLOT
                && (mc.field_1690.field_1832.method_1434() || keyTrig))
                ? HoloCapture.heldGhostHint(mc.field_1724)
                : "";
        // itemKey is empty for knocks and for plain right-click pings.
        sender.send(StatusMessages.holoInteract(
                new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.method_5477().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
        // The confirmation sound uses 1.65F and 0.18F, unlike the two values used for received
        // events.
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.method_1483() != null) {
            mc.method_1483().method_4873(
                    class_1109.method_4757(class_3417.field_14627, 1.65F, 0.18F));
        }
    }

    /**
     * Feeds the core's idle tracker. The look angles are reported every tick, and input is
     * signalled by any of eight held key bindings, a screen change, a chat text change, or mouse
     * movement while a screen is open.
     */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());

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
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        // Mouse motion counts only while a screen is open and only beyond 0.5 on either axis. The
        // stored position updates every tick, so motion without a screen never builds up into a
        // jump.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** The status text to draw over {@code target} this frame, or NONE. */
    public static PlayerStatus statusToRender(class_1657 target) {
        // Filters in a fixed order: no world, player or target; no status; hidden by team rules
        // for other players; and finally shouldShowOverhead in the core.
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
        // thirdPerson is true whenever method_31034 of method_31044() is false.
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // The distance is passed squared, unconverted, so any range setting is compared inside the
        // core.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** The status used for arm poses, or NONE when disabled, hidden or out of range. */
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
        // The local player gets no arm pose when method_31034 is true, the same case that makes
        // thirdPerson false elsewhere.
        if (isSelf && mc.field_1690.method_31044().method_31034()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.method_5756(mc.field_1724)) || target.method_7325()) {
            return PlayerStatus.NONE;
        }
        // The limit is compared squared, after a cast to double. Example: VIEW_DISTANCE 32 gives
        // 1024, so a target at a squared distance of 1100, about 33.2 blocks, gets NONE.
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        // The team rules are not applied here, and the core's status may itself be NONE.
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /** Whether the target's scoreboard team name is vanilla-visible to the viewer. */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        // Without a target team the name is visible. field_1443 hides it always; field_1444 shows
        // it only when method_1206 matches the viewer's team; field_1446 shows it unless they
        // match; any other value shows it.
        class_270 team = target.method_5781();
        if (team == null) {
            return true;
        }
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        if (vis == class_270.class_272.field_1443) {
            return false;
        }
        if (vis == class_270.class_272.field_1444) {
            // A viewer with no team gets true here and in the field_1446 branch.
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

    /** The projection to draw for a target, or EMPTY. */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        // Applies the same gating as statusToRender but calls shouldShowHolo. When no projection
        // exists or the core hides it, the fallback timestamp is dropped so a later appearance
        // starts its fade-in fresh.
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null
                || target == null || status == null || status.isNone()) {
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
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * The show-since timestamp of a player's projection: the core's value when known,
     * else a first-seen fallback.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id yields now, i.e. an elapsed time of zero.
        if (playerId == null) {
            return now;
        }
        // -1 is passed as the "unknown" default. Any value of zero or more is used directly, and
        // any fallback is discarded.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first time seen. Example: a first call at 1000 and a later one
        // at 1500 both return 1000, until holoToRender removes the entry.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Hovered slot for a player (-1 = none), updated each tick. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        // Reads the map rebuilt by updateHoloInteraction, so it lags rendering by up to one tick
        // and holds at most one player.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /** Newest active world event for a player. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last element of activeWorldEvents. An empty list gives null.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle of the newest active knock event for a player, in radians. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0F;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end, so the last knock in the list drives the wobble. Elapsed time is
        // clamped at 0 when createdAtMs is later than now.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0F;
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

    // ---- display-name resolution: loaded entity > tab list > reflected profile > "?" ------

    public static String playerName(class_310 mc, UUID id) {
        // A loaded entity wins, then a non-empty tab-list display name, then the reflected profile
        // name. Every failed step ends in "?".
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) {
                return p.method_5477().getString();
            }
        }
        // The tab-list lookups need method_1562(). Without it, an entity that is not loaded
        // resolves to "?".
        if (mc == null || mc.method_1562() == null) {
            return "?";
        }
        class_640 info = mc.method_1562().method_2871(id);
        if (info == null) {
            return "?";
        }
        class_2561 display = info.method_2971();
        if (display != null && !display.getString().isEmpty()) {
            return display.getString();
        }
        // The profile is handled as a plain Object, and its name is read reflectively because its
        // accessor differs between profile classes.
        Object profile = info.method_2966();
        if (profile != null) {
            String resolved = readProfileName(profile);
            if (resolved != null && !resolved.isEmpty()) {
                return resolved;
            }
        }
        return "?";
    }

    /**
     * Tries a public name() method first, then getName(), and caches the one found for that class.
     * A missing method or a failed invoke returns null, as does any non-String result.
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

    /**
     * Supplied through useSender. It receives the encoded byte arrays from pollSend,
     * pollProjectionSend and StatusMessages.holoInteract.
     */
    public interface PacketSender {
        void send(byte[] packet);
    }
}
