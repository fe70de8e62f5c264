/*
 * Connects the StatusClient engine to the game client on every tick and answers the renderers'
 * per-player queries. tick composes the local player's status and hologram projection from screen
 * detection, idle input and voice state, and stores both locally. It sends whatever pollSend and
 * pollProjectionSend release through the registered PacketSender, and it ray-casts the look
 * direction against other players' holograms to pick a hovered slot and send ping or knock
 * interactions. onServerMessage turns events aimed at the local player into a banner and an
 * optional sound, while the render-side accessors read the static state the last tick left behind.
 * init must run before the first core() call, because the engine is started only once.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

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
 * Client-side facade: wires the shared {@link StatusClient} engine (sending,
 * throttling, reloads, idle tracking) to client signals, and answers the renderers'
 * "what to draw over this player" lookup. Loader entries set the packet sender,
 * register the keybinds and call {@link #init}, {@link #tick} and
 * {@link #onServerMessage}.
 */
public final class ClientSide {

    /** Pluggable raw-packet send to the server. */
    public interface PacketSender {
        /**
         * Receives one complete encoded message from the engine's poll methods or StatusMessages;
         * tick and updateHoloInteraction send nothing while no sender is set.
         */
        void send(byte[] payload);
    }

    /** Ticks between checks whether the config file changed and must be reloaded. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The single engine instance; reach it through core() so that the one-time start has already
     * run.
     */
    private static final StatusClient CORE = new StatusClient();
    /** How many overhead status sprites have been drawn so far. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /**
     * Counterpart to OVERHEAD_DRAWS, incremented by markHoloDrawn.
     */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /** Hologram slot currently hovered on each player, refreshed every tick. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Minimum time between holo knock packets for the same target. */
    private static final long KNOCK_SEND_COOLDOWN_MS = 20_000L;

    /**
     * Time of the last knock sent to each target, used for the 20-second cooldown; resetHoloState
     * clears it on every world change.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();

    /**
     * First-seen time per player, which projectionShownSince uses when the engine reports no live
     * time. Entries are removed when the projection disappears or is hidden, so the clock restarts
     * on the next showing.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Cached reflective accessor for the game profile's name, resolved on first use
     * as either {@code name()} or {@code getName()}, whichever exists.
     */
    private static volatile Method profileNameMethod;
    /**
     * The class the cached method was resolved for; a profile of a different class forces a fresh
     * lookup.
     */
    private static volatile Class<?> profileNameOwner;

    private ClientSide() {}

    private static Path configDir;
    private static PacketSender sender;
    private static class_304 settingsKey;
    private static class_304 holoPingKey;
    /**
     * Player and slot under the crosshair after the last tick; aimedSlot is -1 whenever
     * aimedTarget is null.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous state of field_1904, so a trigger fires once per press rather than on every tick
     * the binding is held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last slot ping, shared across all targets for the 1200 ms limit.
     */
    private static long lastPingSentMs;
    /**
     * Set by the first core() call whether or not configDir is known yet.
     */
    private static boolean started;
    /**
     * Tracks whether the previous tick had a world, so the reset runs only on entry and exit
     * transitions.
     */
    private static boolean wasInWorld;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first trackInput call, so the first sample never counts as mouse movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    /** Set the config folder the settings file is read from (platform config dir). */
    public static void init(Path config) { configDir = config; }

    /** Wire the platform packet sender used to ship our status to the server. */
    public static void useSender(PacketSender sender) { ClientSide.sender = sender; }

    /** Register the settings keybind; a press opens the settings screen. */
    public static void bindSettingsKey(class_304 key) { settingsKey = key; }

    /** Register the hologram ping keybind; a press pings the aimed hologram slot. */
    public static void bindHoloPingKey(class_304 key) { holoPingKey = key; }

    /** The shared client engine. */
    public static synchronized StatusClient core() {
        // The first call starts the engine with the settings file inside configDir. started flips
        // even when configDir is still null, so calling core() before init leaves the engine
        // unstarted for good.
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    /** Feed an incoming status-channel payload. */
    public static void onServerMessage(byte[] payload) {
        // A null payload is dropped before any scheduling happens.
        if (payload == null) return;
        class_310 mc = class_310.method_1551();
        // When method_18854 returns false, the work is queued via mc.execute and runs later;
        // otherwise, or when there is no client instance, it runs in place.
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, payload));
            return;
        }
        handleServerMessage(mc, payload);
    }

    private static void handleServerMessage(class_310 mc, byte[] payload) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(payload, localId, now);
        // A banner and sound appear only for events that target the local player while a world is
        // loaded; any other event produces nothing here.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.field_1687 == null) return;
        ClientSettings s = core().settings();
        // Boolean.TRUE.equals treats an unset setting as off.
        if (!Boolean.TRUE.equals(s.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(s.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
            // KNOCK_AFK plays at pitch 1.15 and every other action at 1.45.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.method_1483().method_4873(class_1109.method_4757(
                    class_3417.field_14627, pitch, 0.35f));
        }
    }

    /**
     * Clears all hover, cooldown and fallback state so that nothing carries over from the previous
     * world; setting lastPingSentMs to 0 lets the first ping pass at once.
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

    /** Drive the engine: resolve + throttle + send our status, sync settings, decay others. */
    public static void tick(class_310 mc) {
        StatusClient core = core();
        long now = System.currentTimeMillis();
        while (settingsKey != null && settingsKey.method_1436()) {
            // Drain every pending press, but only open the settings screen when no
            // screen is open yet.
            class_437 current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        // Outside a world, only the leave transition does any work: the engine, hologram state and
        // tab decorations are reset once, and every later tick returns early.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                core.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The same reset on entering a world discards anything gathered between worlds before the
        // first status is composed.
        if (!wasInWorld) {
            wasInWorld = true;
            core.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before the status is composed, so activity from this tick already
        // counts against the idle clock.
        trackInput(mc, core, now);

        Activity activity = ScreenDetector.detect(mc, core.settings().get(ClientSettings.IGNORED_SCREENS));
        PlayerStatus own = core.composeOwn(activity, !mc.method_1569(),
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // Keep our own entry fresh so local rendering shows our own status.
        core.setStatus(mc.field_1724.method_5667(), own, now);
        // pollSend decides from own and now whether a packet is due; a null result sends nothing.
        byte[] packet = core.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // Capture our own hologram projection (if sending is enabled) and send it
        // when the projection throttle allows.
        boolean sendProj = Boolean.TRUE.equals(core.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(core.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With SEND_PROJECTIONS off, EMPTY is stored and polled in place of a captured projection.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        core.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = core.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);

        // Runs after the own status and projection are stored, so the hologram scan and the tab
        // list read this tick's engine state.
        updateHoloInteraction(mc, core, now);
        TabListDecorator.tick(mc, core, now);

        // The config file is checked on every 40th tick, for example ticks 40, 80 and 120.
        if (++ticks % RELOAD_CHECK_TICKS == 0) core.reloadIfChanged();
    }

    private static void updateHoloInteraction(class_310 mc, StatusClient core, long now) {
        // Cleared on every tick, so at most one player has a hovered slot and a player hidden this
        // tick loses it.
        HOVERED_SLOTS.clear();
        // While a screen is open, the local player is spectating, or HOLO_PROJECTIONS is off, no
        // hologram can be aimed at and all aim state is dropped.
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(core.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.method_1436()) {
                // Discard pending presses while holograms can't be interacted with,
                // instead of letting them fire later.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.field_1724.method_23317(), eyeY = mc.field_1724.method_23320(), eyeZ = mc.field_1724.method_23321();
        double yaw = Math.toRadians(mc.field_1724.method_36454());
        double pitch = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitch);
        // Look direction from yaw and pitch in radians: yaw 0 and pitch 0 give (0, 0, 1), yaw 90°
        // gives dirX -1, and pitch 90° gives dirY -1.
        double dirX = -Math.sin(yaw) * cosP;
        double dirY = -Math.sin(pitch);
        double dirZ = Math.cos(yaw) * cosP;
        // Default reach is 4.5 blocks; a block hit at 3.0 lowers the reach to 3.0.
        double maxReach = 4.5;
        // A targeted block limits the reach: holograms behind it can't be picked.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Holograms render scaled by the icon scale; reach is still measured at real scale.
        double sFactor = Math.max(0.5, core.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        // The nearest hit within reach wins.
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;

        for (class_1657 p : mc.field_1687.method_18456()) {
            // The local player is skipped both by reference and by id.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = core.statusOf(p.method_5667(), now);
            // holoToRender applies the same visibility gates as drawing, so a hologram that is not
            // drawn cannot be hit.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(), p.field_6283, p.method_21751());
            // Scale the eye position inversely about the body centre, so a ray against
            // the unscaled geometry matches the scaled hologram; hit.distance * sFactor
            // is then the real distance.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Example: with sFactor 1.5, an eye 3 blocks from the centre along an axis becomes 2
            // blocks away and the reach of 4.5 becomes 3.0; a hit at 2.0 scaled units is then 3.0
            // real blocks.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // Strict less-than keeps the first player found when two hits tie.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // A hit whose hoveredSlot is below 0 counts as no aim, so pointing at a hologram outside
        // any slot clears the aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) keyTrig = true;
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // The right-click trigger fires only on the press edge, and only when
        // method_6047().method_7960() is true or field_1832 is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Updated before any early return below, so edge detection stays in step even when a send
        // is skipped.
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 sends KNOCK_AFK; every other slot sends PING_SLOT.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The knock cooldown is per target. With prev at 10_000 and now at 25_000 the gap
                // is 15_000 ms, under 20_000, so nothing is sent; at now 31_000 the knock goes
                // out. If now is earlier than prev, the cooldown is ignored.
                if (prev != null && now >= prev && now - prev < KNOCK_SEND_COOLDOWN_MS) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Slot pings share one 1200 ms limit across all targets; a blocked trigger returns
                // without a banner or sound.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // A held-item hint is attached only to slot pings triggered by the key or with
            // field_1832 held; in every other case the key is an empty string.
            String itemKey = action == HoloState.Action.PING_SLOT && (mc.field_1690.field_1832.method_1434() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                    targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(core.settings().get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
                // Confirmation sound for the local sender, at pitch 1.65, which differs from both
                // incoming-event pitches.
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    /** Observe client inputs that should reset the idle clock. */
    private static void trackInput(class_310 mc, StatusClient core, long now) {
        // The look angles reach the idle tracker on every tick; the tracker decides which changes
        // count as activity.
        core.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Each listed binding counts as input on every tick it stays held, not only on the press.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434() || mc.field_1690.field_1913.method_1434()
                || mc.field_1690.field_1849.method_1434() || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            core.idle().input(now);
        }
        class_437 screen = ClientAccess.screen(mc);
        // Opening, closing or switching a screen counts as input; screens are compared by
        // reference.
        if (screen != lastScreen) { lastScreen = screen; core.idle().input(now); }
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) { lastChatText = chat; core.idle().input(now); }
        double mx = mc.field_1729.method_1603(), my = mc.field_1729.method_1604();
        // Mouse motion counts only while a screen is open and one axis has moved more than 0.5.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            core.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * What to paint over {@code target}, or {@link PlayerStatus#NONE}. Applies the
     * team name-tag rule and the engine's overhead hide rules (hidden GUI, view,
     * invisibility, spectator, passengers, sneaking, distance).
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient core = core();
        PlayerStatus status = core.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        // Compares both by reference and by id, so a separate entity object carrying the local id
        // also counts as self.
        boolean self = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Follow the scoreboard team name-tag rule; the viewer's own status is exempt.
        if (!self && !ClientSide.isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !self && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean crouching = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        // The raw squared distance is passed on, and the engine applies its own range to it.
        if (!core.shouldShowOverhead(status, ClientAccess.hideGui(mc), self, thirdPerson, invisible, spectator,
                hasPassengers, crouching, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * The raw status to drive arm poses for {@code target}, or {@link PlayerStatus#NONE}
     * when arm poses are off, the target is the viewer in first person, or the target
     * is invisible, spectating or out of range.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient core = core();
        if (!core.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean self = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The viewer's own status gives no arm pose while method_31034 reports true.
        if (self && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!self && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = core.settings().get(ClientSettings.VIEW_DISTANCE);
        // The range is compared squared to avoid a square root: VIEW_DISTANCE 32 allows a squared
        // distance up to 1024.
        if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return core.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * Whether {@code target}'s name is visible to {@code viewer} under the vanilla
     * team name-tag visibility rule.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        // A target with no team is always visible.
        if (team == null) return true;
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        // field_1443 hides the name from everyone. field_1444 shows it only to viewers whose team
        // method_1206 matches, and field_1446 shows it only to viewers with no team or a
        // non-matching one. Any other value shows it.
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) return viewerTeam == null || team.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1446) return viewerTeam == null || !team.method_1206(viewerTeam);
        return true;
    }

    /** Called each time an overhead status sprite is actually drawn. */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }

    /** Total overhead-status sprites drawn so far. */
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /**
     * What hologram to paint for {@code target} this frame, or
     * {@link HoloState.Projection#EMPTY}. Mirrors {@link #statusToRender}'s gating
     * (team rule, hidden GUI, view, invisibility, spectator, passengers, sneaking,
     * distance) through {@code shouldShowHolo}.
     */
    public static HoloState.Projection holoToRender(class_1657 target, com.peltatix.playerstatuses.PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient core = core();
        HoloState.Projection proj = core.projectionOf(target.method_5667(), status, now);
        // Without a projection the fallback clock is dropped, so projectionShownSince starts fresh
        // the next time one appears.
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean self = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!self && !isTeamNameVisible(target, mc.field_1724)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !self && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean crouching = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        if (!core.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), self, thirdPerson, invisible, spectator,
                hasPassengers, crouching, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    public static long projectionShownSince(UUID playerId, long now) {
        // A null id reads as shown since now.
        if (playerId == null) return now;
        long live = core().projectionShownSinceMs(playerId, -1L);
        // A non-negative engine time wins and clears any fallback, since -1 means the engine has
        // none. Otherwise the first call's now is stored and returned on later calls: asked first
        // at 5_000 and again at 6_000, both calls return 5_000.
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        // -1 means no hovered slot, matching aimedSlot.
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /** Newest non-expired world event for {@code playerId}, if any. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The list's last entry is taken as the newest.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Wobble angle (radians) for the most recent active KNOCK_AFK event on
     * {@code playerId}, or {@code 0} when none is active.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scanning from the end picks the newest KNOCK_AFK and skips any later events with other
        // actions.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // Age is clamped at zero, so an event stamped after now wobbles as if it had just
                // been created.
                long age = Math.max(0L, now - ev.createdAtMs());
                return (float) HoloGeometry.wobbleAngleRad(age);
            }
        }
        return 0f;
    }

    /**
     * aimedTarget and aimedSlot reflect the last updateHoloInteraction; they are null and -1 when
     * nothing is aimed at.
     */
    public static UUID aimedTarget() { return aimedTarget; }

    public static int aimedSlot() { return aimedSlot; }

    /** Counts one hologram actually painted above a player. */
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Best-known display name for a player id: the loaded world entity first, then
     * the player list entry's display name or profile name, else {@code ?}.
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            // A loaded entity's name is preferred over the player list entry.
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                // An empty display name falls through to the profile name.
                if (display != null && !display.getString().isEmpty()) return display.getString();
                // The profile is handled as an Object and read reflectively, so either accessor
                // name works.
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
     * Returns null when neither accessor exists, the call fails, or the result is not a String.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cached method is reused only for a profile of the same class.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    // If getName is missing as well, the NoSuchMethodException reaches the outer
                    // catch and null is returned.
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
