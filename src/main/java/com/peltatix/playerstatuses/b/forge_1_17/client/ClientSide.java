/*
 * Runs the client half of the status feature. Each client tick, tick() drains the settings key,
 * detects entering or leaving a world, records input for idle tracking, composes the local status
 * and projection, stores them in the shared StatusClient and sends any packets its poll methods
 * return through the PacketSender. Incoming server bytes pass through onServerMessage onto the
 * client thread, where the core may return a holo event that shows a banner for the local player.
 * Rendering code calls statusToRender, holoToRender and the other query methods, which read the
 * same core plus per-target maps filled during the tick. init must run before the first core()
 * call, because the core is started only once.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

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
 * Client-side glue for the Forge port: owns the single {@link StatusClient},
 * sends packets through {@link PacketSender}, handles the settings and holo-ping
 * keys, and exposes the render queries for overhead statuses and projections.
 */
public final class ClientSide {

    /** Ticks between config reload checks. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single status engine shared by every method here; it is started only through core(), and
     * every method reaches it that way.
     */
    private static final StatusClient CORE = new StatusClient();

    // Draw counters for diagnostics.
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Maps a target id to the slot under the crosshair. It is cleared at the start of every
     * updateHoloInteraction and refilled with at most one entry, so hoveredSlotFor reports only
     * the current tick's aim.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Per-target KNOCK_AFK cooldown: targetId -> last-sent ms. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /** Local fallback pulse start when the core has no shown-since time. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Cached name accessor for profile objects, valid only while the profile's class equals
     * profileNameOwner; readProfileName looks it up again whenever the class differs.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    /**
     * Hovered target and slot, exposed to renderers. A null target and slot -1 mean nothing is
     * aimed; both are reset whenever interaction is disabled or nothing is hit.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a held button fires rightClickTrig only on the tick
     * it goes down.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last PING_SLOT send. This is one cooldown shared by all targets, unlike the
     * per-target knock map.
     */
    private static long lastPingSentMs;

    /**
     * Set on the first core() call even when configDir is still null; in that case the core is
     * never started with a config file.
     */
    private static boolean started;
    /**
     * World presence seen on the last tick. tick() compares against it so the resets run once per
     * enter and once per leave, not on every tick.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first trackInput call, so the first sample never counts as cursor movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

    /** Provides the resolved {@code config/} directory. */
    public static void init(Path config) {
        configDir = config;
    }

    /** Sets the packet sender. */
    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /** Binds the settings-screen key. */
    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    /** Binds the holo pointing/pinging key. */
    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /** Lazily starts the singleton {@link StatusClient}. */
    public static synchronized StatusClient core() {
        // The method is synchronized, so concurrent first calls start the core at most once.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * Feeds an incoming server message into the core and shows a holo-ping
     * banner when it targets the local player.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // When mc.m_18695_() is false, the work is queued with execute; otherwise, or when mc is
        // null, it runs on the calling thread.
        if (mc != null && !mc.m_18695_()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.f_91074_ != null ? mc.f_91074_.m_142081_() : null;
        // The core consumes the data in every case. Only a returned event whose target equals the
        // local id, while f_91073_ is present and ALLOW_HOLO_PINGS is true, leads to the banner.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev != null && mc != null && localId != null && localId.equals(ev.target()) && mc.f_91073_ != null) {
            ClientSettings settings = core().settings();
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
                    // KNOCK_AFK plays at pitch 1.15 and every other action at 1.45, so the two
                    // kinds are audibly distinct.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, pitch, 0.35f));
                }
            }
        }
    }

    /**
     * Clears all per-session aim, cooldown and pulse state, including HoloCapture's pulse, so
     * nothing carries over from a previous world. It runs together with client.reset and
     * TabListDecorator.clear on each world transition.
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

    /** Per client tick: drain key presses, collect input, compose + send. */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Loops until every queued press is consumed. Presses made while a screen is already open
        // are dropped instead of stacking settings screens.
        while (settingsKey != null && settingsKey.m_90859_()) {
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // The client counts as in a world only when f_91073_, f_91074_ and m_91403_() are all
        // present; losing any one of them counts as leaving.
        if (mc.f_91073_ != null && mc.f_91074_ != null && mc.m_91403_() != null) {
            if (!wasInWorld) {
                wasInWorld = true;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }

            HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
            // Runs before composeOwn, so any idle-state update from this tick's input comes before
            // the status is composed.
            trackInput(mc, client, now);
            Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
            boolean unfocused = !mc.m_91302_();
            PlayerStatus own = client.composeOwn(activity, unfocused,
                    VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
            // The local status is stored like any other player's, so statusOf and the render
            // queries treat self the same way. pollSend then decides whether this status yields a
            // packet, returning null when none is due.
            client.setStatus(mc.f_91074_.m_142081_(), own, now);
            byte[] packet = client.pollSend(own, now);
            if (packet != null && sender != null) {
                sender.send(packet);
            }
            boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
            boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
            // With SEND_PROJECTIONS off, EMPTY is still stored and passed to pollProjectionSend
            // instead of skipping the step. capture receives own, so it depends on the status
            // composed above.
            HoloState.Projection ownProj = sendProj
                    ? HoloCapture.capture(mc, own, sendSlots)
                    : HoloState.Projection.EMPTY;
            client.setProjection(mc.f_91074_.m_142081_(), ownProj, now);
            byte[] projPacket = client.pollProjectionSend(ownProj, now);
            if (projPacket != null && sender != null) {
                sender.send(projPacket);
            }
            updateHoloInteraction(mc, client, now);

            TabListDecorator.tick(mc, client, now);
            // ticks advances only while in a world, so reloadIfChanged runs on every 40th in-world
            // tick, for example ticks 40, 80 and 120.
            if (++ticks % RELOAD_CHECK_TICKS == 0) {
                client.reloadIfChanged();
            }
        } else if (wasInWorld) {
            wasInWorld = false;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
    }

    /**
     * Finds the projection slot the local player is looking at and publishes it for renderers. A
     * ping key press or right-click edge on that slot becomes a holo interact packet, subject to
     * cooldowns.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        // Interaction is off while any screen is open, when f_91074_.m_5833_() holds, or when
        // HOLO_PROJECTIONS is not true. Key presses are still drained here so they cannot fire
        // later once interaction returns.
        if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.m_90859_()) {
                // Drain stale presses while interaction is disabled.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.f_91074_.m_20185_();
        double eyeY = mc.f_91074_.m_20188_();
        double eyeZ = mc.f_91074_.m_20189_();
        // Yaw and pitch are in degrees, and the vector below is a unit look direction. For
        // example, yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives (0, -1, 0).
        double yawRad = Math.toRadians(mc.f_91074_.m_146908_());
        double pitchRad = Math.toRadians(mc.f_91074_.m_146909_());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach starts at 4.5 blocks and shrinks to the distance of a block hit, so a projection
        // behind the block under the crosshair cannot be aimed at.
        double maxReach = 4.5D;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // ICON_SCALE is a percentage turned into a factor with a floor of 0.5; for example, 150
        // gives 1.5 and 20 gives 0.5. The floor also keeps the divisions below away from zero.
        double sFactor = Math.max(0.5D, client.settings().get(ClientSettings.ICON_SCALE) / 100.0D);

        // bestDist starts at maxReach and the comparison is strict, so a hit at exactly the reach
        // limit is never chosen. Among overlapping projections, the nearest wins.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_ || p.m_142081_().equals(mc.f_91074_.m_142081_())) continue;
            PlayerStatus st = client.statusOf(p.m_142081_(), now);
            // Uses the same gates as rendering, so only projections that would be drawn can be
            // aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            var basis = HoloGeometry.basisFor(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.f_20883_, p.m_20163_());

            // Scale the eye position into the projection's unscaled space around its center.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;

            // Ray and reach are both in scaled space. With sFactor 2, an eye 3 blocks from the
            // center sits 1.5 away, reach 4.5 becomes 2.25, and a hit at 1.0 maps back to a real
            // distance of 2.0.
            var hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A hit with a negative hoveredSlot still counts as nothing aimed.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.m_142081_();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.m_142081_(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // Drains all queued presses, so several presses in one tick still trigger only one action.
        while (holoPingKey != null && holoPingKey.m_90859_()) {
            keyTrig = true;
        }
        boolean useDown = mc.f_91066_.f_92095_.m_90857_();
        // Right-click triggers only on the tick the use key goes down, and only when
        // f_91074_.m_21205_().m_41619_() is true or the f_92090_ mapping is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_());
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0
                && sender != null) {
            UUID targetId = bestTarget.m_142081_();
            // Hovered slot 60 sends KNOCK_AFK; every other slot sends PING_SLOT.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The knock cooldown is 20 seconds per target. With a last send at 1000 and now at
                // 15000, the gap is 14000, under 20000, so nothing is sent. The now >= prev check
                // lets a backward clock step through instead of blocking.
                if (prev != null && now >= prev && now - prev < 20000L) {
                    return;
                }
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Pings share one 1200 ms cooldown across all targets, with the same
                // backward-clock allowance. This return happens after the aim state and click edge
                // were already updated this tick.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                    return;
                }
                lastPingSentMs = now;
            }

            // Only pings carry a held-item hint, and only when triggered by the key or with the
            // f_92090_ mapping held. Knocks and plain right-clicks send an empty key.
            String itemKey = action == HoloState.Action.PING_SLOT && (mc.f_91066_.f_92090_.m_90857_() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.f_91074_)
                    : "";
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.m_7755_().getString();
            // Local confirmation banner, followed by a sound at pitch 1.65, above the 1.15 and
            // 1.45 used for incoming events.
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.65F, 0.18F));
            }
        }
    }

    /** Marks activity on movement/action keys, screen changes, chat typing and cursor moves. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Yaw and pitch go to the idle tracker every tick. Only the eight key mappings below and
        // the checks after them call input().
        client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) {
            client.idle().input(now);
        }

        // Any screen change counts as input, including opening or closing one.
        Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now); // typing keeps you present
        }
        // Cursor movement counts only while a screen is open.
        double mx = mc.f_91067_.m_91589_();
        double my = mc.f_91067_.m_91594_();
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now); // a moving cursor keeps you present
        }
        // Positions are stored even with no screen open, so the first tick with a screen compares
        // against where the cursor was before the screen opened.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Status to draw above the target's head, or {@link PlayerStatus#NONE} when
     * hidden by team name visibility or the gates in
     * {@link StatusClient#shouldShowOverhead}.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }

        StatusClient client = core();
        // An absent status returns before any visibility check.
        PlayerStatus status = client.statusOf(target.m_142081_(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }

        // Self is matched by reference or by id, and the team visibility rule is skipped for self.
        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            return PlayerStatus.NONE;
        }
        // thirdPerson is the negation of m_92176_().m_90612_(). All flags and the squared distance
        // go to shouldShowOverhead, which makes the final decision.
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Status for vanilla arm poses, or {@link PlayerStatus#NONE} when arm poses
     * are off, the target is the local player in first person, invisible, a
     * spectator or beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // Unlike statusToRender, neither the team visibility check nor the shouldShowOverhead gate
        // applies here.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }

        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        if ((isSelf && mc.f_91066_.m_92176_().m_90612_())
                || (!isSelf && target.m_20177_(mc.f_91074_))
                || target.m_5833_()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compares squared distances to avoid a square root; VIEW_DISTANCE 32 allows a squared
        // distance up to 1024.
        if (target.m_20280_(mc.f_91074_) > (double) maxDist * (double) maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.m_142081_(), System.currentTimeMillis());
    }

    /**
     * Applies the target team's visibility rule. No team, or any rule other than the three
     * handled, means visible. NEVER hides. HIDE_FOR_OTHER_TEAMS shows only to a viewer whose team
     * passes m_83536_. HIDE_FOR_OWN_TEAM shows only to viewers without a team or failing that
     * check. A null viewer counts as having no team.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        var team = target.m_5647_();
        if (team == null) return true;
        var viewerTeam = viewer != null ? viewer.m_5647_() : null;
        Team.Visibility vis = team.m_7470_();
        if (vis == Team.Visibility.NEVER) return false;
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.m_83536_(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.m_83536_(viewerTeam);
        }
        return true;
    }

    /**
     * Counter only; overheadDraws and holoDraws read the counters back, and nothing here resets
     * them.
     */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Projection to draw for the target, or {@link HoloState.Projection#EMPTY}
     * when hidden by team name visibility or the gates in
     * {@link StatusClient#shouldShowHolo}.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        // The gates mirror statusToRender, except that shouldShowHolo also receives the
        // projection.
        HoloState.Projection proj = client.projectionOf(target.m_142081_(), status, now);
        if (proj.isNone()) {
            // Dropping the fallback origin means that when this target's projection next appears,
            // projectionShownSince starts a fresh pulse from that moment.
            FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }

        boolean isSelf = target == mc.f_91074_ || target.m_142081_().equals(mc.f_91074_.m_142081_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_142081_());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** Shared pulse origin: live core first, local fallback second. */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is the default the core returns when it has no time. Any non-negative value wins and
        // discards the local fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first now seen. A first call at 5000 stores 5000, and a call
        // at 5600 still returns 5000, so the pulse is 600 ms in.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * Reads the map rebuilt each tick by updateHoloInteraction; returns -1 for a null id or an
     * unaimed player.
     */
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
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Returns the last element of the core's active event list, or null when the list is
        // empty.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle from the latest active KNOCK_AFK event on the target, or zero. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0.0F;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end, so the last KNOCK_AFK in the list drives the wobble. The age is
        // clamped at zero when createdAtMs lies after now.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0F;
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
     * Resolves a player's display name: in-world entity first, then the client-side
     * tab-list entry (works for targets outside entity tracking).
     */
    public static String playerName(Minecraft mc, UUID id) {
        // "?" is returned for a null id and whenever no source below yields a non-empty name.
        if (id == null) return "?";
        if (mc != null && mc.f_91073_ != null) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) {
                return p.m_7755_().getString();
            }
        }
        if (mc != null && mc.m_91403_() != null) {
            // Looking up the tab-list entry by id works even when the world has no entity for this
            // id. Its display component wins over the profile name when it is non-empty.
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                Component display = info.m_105342_();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is held as a plain Object and read by reflection, so either a name()
                // or a getName() accessor works.
                Object profile = info.m_105312_();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /** Reads the profile name via {@code name()} or {@code getName()}, caching the found method. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cache is keyed by class: a profile of another class triggers a fresh lookup that
            // overwrites both fields.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first. If the class has neither method, the second getMethod
                    // throws and the outer catch returns null.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result, including null, yields null, so playerName falls through to
            // "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Sends binary status packets to the server. */
    public interface PacketSender {
        /** Sends a binary payload. */
        void send(byte[] packet);
    }
}
