/*
 * Runs the client side of the player-status feature on every tick: it tracks local input for idle
 * detection, composes the local player's status and projection, and passes any packets the shared
 * StatusClient decides are due to the injected PacketSender. Server messages enter through
 * onServerMessage and are handled on the game thread; targeted ping events show a banner and can
 * play a sound. updateHoloInteraction casts the view ray against other players' holograms, records
 * the aimed slot for renderers, and sends pings or knocks subject to cooldowns. Renderers then
 * call statusToRender, statusForArmPose and holoToRender, which apply team, perspective,
 * invisibility and distance checks before drawing. All mutable state is static and is reset
 * whenever the client enters or leaves a world.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.Projection;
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
 * Shared client-side glue: drives the status core each tick, sends status and
 * projection packets, handles hologram aiming/pinging and decides what the
 * renderers should draw for each player.
 */
public final class ClientSide {

    /** How often (ticks) we re-check the settings file for live reloads. */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single status core shared by every method here; it is started lazily by core() so
     * settings load on first use.
     */
    private static final StatusClient CORE = new StatusClient();
    /** Number of overhead labels drawn. */
    private static final java.util.concurrent.atomic.AtomicInteger OVERHEAD_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Diagnostic count of hologram draws, incremented by markHoloDrawn.
     */
    private static final java.util.concurrent.atomic.AtomicInteger HOLO_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Player UUID to the slot under the crosshair; cleared and refilled every tick, so it holds at
     * most one entry.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, backing the 20-second knock cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Locally tracked first-shown times, used only while the core has no shown-since time for a
     * player.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Reflective name accessor cached together with the class it was resolved for
     * (profileNameOwner).
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private ClientSide() {}

    private static Path configDir;
    /**
     * Null until useSender is called; until then every send is skipped rather than queued.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Player and slot currently aimed at, as found by the last updateHoloInteraction; -1 means no
     * slot.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state on the previous tick, so right-click pings fire on the press edge only.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last slot ping to any target; shared 1200 ms cooldown.
     */
    private static long lastPingSentMs;
    /**
     * Guards core bootstrap so CORE.start runs at most once.
     */
    private static boolean started;
    /**
     * In-world state on the previous tick; the edge in either direction triggers a full reset.
     */
    private static boolean wasInWorld;
    /**
     * Last seen screen, chat text and mouse position, compared each tick to detect activity.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    /**
     * Tick counter driving the periodic settings reload check.
     */
    private static int ticks;

    /** Sets the config directory the settings file is stored in. */
    public static void init(Path config) { configDir = config; }

    /** Inject the per-build packet sender once the channel is ready. */
    public static void useSender(PacketSender s) { sender = s; }

    /** Register the settings-screen hotkey. */
    public static void bindSettingsKey(KeyMapping key) { settingsKey = key; }

    /**
     * Presses of this key are drained in updateHoloInteraction, both when aiming is possible and
     * when it is not.
     */
    public static void bindHoloPingKey(KeyMapping key) { holoPingKey = key; }

    /** Lazy core bootstrap — reads the on-disk settings on first need. */
    public static synchronized StatusClient core() {
        // started is set whether or not configDir is known, so start runs only if init ran before
        // the first call; synchronized keeps concurrent first calls from starting twice.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * Feed a status message from the server. Handling is always run on the
     * main game thread.
     */
    public static void onServerMessage(byte[] data) {
        // When the caller is not on mc's own thread, the message is queued with mc.execute;
        // otherwise, or when mc is null, it is handled inline.
        if (data == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && !mc.m_18695_()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    /**
     * Every message reaches the core, which stores it and may return an event; the rest of this
     * method only reacts to events aimed at the local player.
     */
    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        java.util.UUID localId = mc != null && mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Events for other players, events arriving with no local player or level, or events when
        // the core returns none stop here after the core has already recorded them.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.f_91073_ == null) return;
        ClientSettings settings = core().settings();
        // With ALLOW_HOLO_PINGS off, neither banner nor sound is produced.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            // The first float differs by action, 1.15 for KNOCK_AFK and 1.45 for slot pings, so
            // the two are audibly distinct.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, pitch, 0.35F));
        }
    }

    /**
     * Clears hover, aim, knock cooldowns, ping cooldown, fallback shown times and the capture
     * pulse; called on every world entry and exit.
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

    /** Per-tick driver — handles capture, send scheduling, settings hotkey, live reload. */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Settings hotkey — every iteration drains a press.
        while (settingsKey != null && settingsKey.m_90859_()) {
            // The hotkey opens settings only when no screen is open; the loop still consumes every
            // queued press so none fire later.
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Without a level, local player or connection nothing else runs; the reset happens once,
        // on the tick the player leaves.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Resetting again on entry clears anything left from before the first in-world tick.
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
        // Window focus is passed separately from the detected activity so the core can combine
        // them into one status.
        boolean unfocused = !mc.m_91302_();
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The own status is stored in the core's table too, so the renderers can draw the local
        // player's label from the same source.
        client.setStatus(mc.f_91074_.m_20148_(), own, now);
        // pollSend returns null when nothing is due; a due packet is dropped if no sender has been
        // injected.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // With SEND_PROJECTIONS off, EMPTY is still stored and offered to pollProjectionSend, so
        // the core decides whether that change needs sending.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.f_91074_.m_20148_(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // The reload check runs on every 40th in-world tick, for example ticks 40, 80 and 120.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /**
     * Finds the nearest hologram slot along the view ray, records it as hovered, and turns a
     * ping-key press or right-click into a ping or knock packet.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        // With a screen open, while spectating, or with holograms off, aiming is cleared and
        // queued ping presses are discarded so they do not fire once aiming resumes.
        if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_() || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.m_90859_()) { /* drain */ }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.f_91074_.m_20185_();
        double eyeY = mc.f_91074_.m_20188_();
        double eyeZ = mc.f_91074_.m_20189_();
        // Yaw and pitch give a unit view vector: yaw 0, pitch 0 gives (0,0,1); yaw 90 gives
        // (-1,0,0); pitch 90 gives dirY -1.
        double yawRad = Math.toRadians(mc.f_91074_.m_146908_());
        double pitchRad = Math.toRadians(mc.f_91074_.m_146909_());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach starts at 4.5 blocks and is cut to the distance of a targeted block, so holograms
        // behind it are not hit; a block 3 blocks away gives 3.
        double maxReach = 4.5;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Hit-test at the rendered (scaled) position so what you click is what you see.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        // Starting bestDist at the reach means only hits nearer than the reach can win, and each
        // closer hit replaces the previous one.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.f_91073_.m_6907_()) {
            // The local player is skipped by identity or by UUID.
            if (p == mc.f_91074_ || p.m_20148_().equals(mc.f_91074_.m_20148_())) continue;
            PlayerStatus st = client.statusOf(p.m_20148_(), now);
            // holoToRender applies the same visibility rules as drawing, so hidden holograms
            // cannot be aimed at.
            Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.f_20883_, p.m_20163_());
            // Scale the eye position about the basis center to match the icon scale.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Ray and reach are mapped into unscaled hologram space: ICON_SCALE 200 gives sFactor
            // 2, an eye 3 blocks from the center maps to 1.5, and reach 4.5 becomes 2.25; scales
            // under 50 are floored to 0.5.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ,
                    pr, maxReach / sFactor);
            if (hit != null) {
                // Converting back, a scaled hit at 1.0 with sFactor 2 is 2.0 real blocks, so hits
                // on holograms of different scales compare fairly.
                double realDist = hit.distance * sFactor;
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // Only a hit on a slot counts as aim; hitting a hologram where no slot is hovered clears
        // the aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.m_20148_();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.m_20148_(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Every queued ping-key press is consumed, and any number of them triggers a single action
        // this tick.
        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.m_90859_()) keyTrig = true;
        // Right-click counts only when the main hand is empty or while sneaking.
        boolean useDown = mc.f_91066_.f_92095_.m_90857_(); // use key
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_()); // sneak key
        // Stored every tick, even when no trigger follows, so holding the use key never repeats
        // the ping.
        lastHoloRightClickDown = useDown;
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.m_20148_();
            // Slot 60 is sent as KNOCK_AFK; any other slot is sent as PING_SLOT.
            HoloState.Action action = bestHit.hoveredSlot == 60 ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Knocks are limited to one per target per 20 s: after a knock at 0, a retry at
                // 15000 returns here and one at 20000 goes through; a clock that moved backwards
                // is let through.
                if (prev != null && now >= prev && now - prev < 20_000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Shared cooldown between slot pings.
                if (now < lastPingSentMs || now - lastPingSentMs >= 1200L) {
                    // Slot pings share one 1200 ms cooldown across all targets: after a ping at
                    // 1000, one at 2100 is dropped and one at 2200 is sent; a clock that moved
                    // backwards resets it.
                    lastPingSentMs = now;
                } else return;
            }
            // A held-item hint is attached only to slot pings made while sneaking or with the ping
            // key; other sends carry a blank key.
            String itemKey = (action == HoloState.Action.PING_SLOT && (mc.f_91066_.f_92090_.m_90857_() || keyTrig))
                    ? HoloCapture.heldGhostHint(mc.f_91074_) : "";
            // Cooldown timestamps are already recorded at this point, so a send that triggers
            // feedback also consumes the cooldown.
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.m_7755_().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.65F, 0.18F));
            }
        }
    }

    /** Practical input/screen activity signals. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Yaw and pitch are passed on every tick; the idle tracker receives raw values, not a
        // changed flag.
        client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        // Any of these eight key mappings held down counts as input for this tick.
        if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_() || mc.f_91066_.f_92086_.m_90857_()
                || mc.f_91066_.f_92088_.m_90857_() || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching screens counts as activity.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        // Any change to the chat text, such as typing a character, counts as activity.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.f_91067_.m_91589_(), my = mc.f_91067_.m_91594_();
        // Mouse moves of more than 0.5 on either axis count only while a screen is open; the first
        // sample after startup is skipped because lastMouseX starts as NaN.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Saved on every tick, even with no screen, so opening a screen does not register the
        // earlier movement as a jump.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * The status the renderer should draw overhead for {@code target}, after
     * team visibility, perspective, invisibility and settings checks.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        // Missing level, local player or target yields NONE, which renderers treat as nothing to
        // draw.
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.m_20148_(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        // Team visibility rules are applied only to other players; the local player's own label
        // skips them.
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) return PlayerStatus.NONE;
        // These flags are gathered for shouldShowOverhead, which makes the final decision together
        // with HUD hiding and the stored status.
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        // Squared distance is passed unchanged, so any range check must compare against a squared
        // limit.
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) return PlayerStatus.NONE;
        return status;
    }

    /**
     * The status used for arm poses of {@code target}, or {@link PlayerStatus#NONE}
     * when arm poses are off or the player should not be posed.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // With ARM_POSES off, no player is posed, including the local player in third person.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        // The local player's own arms are not posed in first person.
        if (isSelf && mc.f_91066_.m_92176_().m_90612_()) return PlayerStatus.NONE;
        // Other players who are invisible to the local player and players in spectator mode are
        // never posed.
        if (!isSelf && target.m_20177_(mc.f_91074_)) return PlayerStatus.NONE;
        if (target.m_5833_()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // The limit is squared to match m_20280_: VIEW_DISTANCE 32 allows squared distances up to
        // 1024.
        if (target.m_20280_(mc.f_91074_) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.m_20148_(), System.currentTimeMillis());
    }

    /** Applies the target team's name-tag visibility rule relative to the viewer's team. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // A player with no team always passes.
        Team team = target.m_5647_();
        if (team == null) return true;
        Team viewerTeam = viewer != null ? viewer.m_5647_() : null;
        Team.Visibility vis = team.m_7470_();
        // NEVER hides from every viewer, including teammates.
        if (vis == Team.Visibility.NEVER) return false;
        // HIDE_FOR_OTHER_TEAMS shows only to a viewer with no team or whose team passes
        // team.m_83536_.
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return viewerTeam == null || team.m_83536_(viewerTeam);
        // HIDE_FOR_OWN_TEAM is the opposite for teams: a viewer with no team sees the name, and a
        // viewer whose team passes m_83536_ does not.
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM)    return viewerTeam == null || !team.m_83536_(viewerTeam);
        return true;
    }

    /** Counts an overhead label draw for diagnostics. */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }
    /** Number of overhead label draws so far. */
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /**
     * Mirrors statusToRender for holograms, and is also the visibility filter used by hit-testing,
     * so drawing and aiming agree.
     */
    public static Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return Projection.EMPTY;
        }
        StatusClient client = core();
        Projection proj = client.projectionOf(target.m_20148_(), status, now);
        if (proj.isNone()) {
            // Whenever the projection is hidden, its local shown-since time is dropped, so the
            // next showing starts a fresh timer.
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return Projection.EMPTY;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return Projection.EMPTY;
        }
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When the player's projection started being shown. Uses the core's time
     * when it has one, otherwise a locally tracked time first set to {@code now}.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id has no tracked time, so it counts as shown starting now.
        if (playerId == null) return now;
        // The core's time, signalled by a value of 0 or more, takes priority and discards any
        // local fallback; otherwise the first call stores now and later calls return it: 5000 on
        // the first call, still 5000 at 5600.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * Because HOVERED_SLOTS is rebuilt each tick with at most the aimed player, every other player
     * reports -1.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * Returns the last element of the core's active-event list for the player, or null when it has
     * none.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0.0F;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end, so the last KNOCK_AFK in the list drives the wobble; other actions
        // add none.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // Age is clamped at 0 so an event stamped later than now gives the starting wobble
                // angle rather than a negative age.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0F;
    }

    /**
     * Values from the most recent updateHoloInteraction; read by renderers between ticks.
     */
    public static UUID aimedTarget() { return aimedTarget; }
    public static int aimedSlot() { return aimedSlot; }
    /**
     * Diagnostic counter paired with holoDraws, the hologram counterpart of the overhead draw
     * counter.
     */
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Best display name for a player {@code id}. Tries the loaded player
     * entity first, then the tab-list display name, then the profile name.
     * Returns {@code "?"} when no name is found.
     */
    public static String playerName(Minecraft mc, UUID id) {
        // Lookup order is loaded entity, then non-blank tab-list display name, then profile name,
        // then "?".
        if (id == null) return "?";
        if (mc != null && mc.f_91073_ != null) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) return p.m_7755_().getString();
        }
        if (mc != null && mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                Component display = info.m_105342_();
                // A blank display name falls through to the profile name instead of being
                // returned.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is read reflectively so either a name() or a getName() accessor
                // works.
                Object profile = info.m_105312_();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /**
     * Reads the profile name reflectively through {@code name()} or
     * {@code getName()}, caching the method for the last profile class seen.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // Only one class is cached; a profile of another class re-resolves the accessor and
            // replaces the cache.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first; if getName() is also missing, its
                    // NoSuchMethodException reaches the outer catch and null is returned.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result gives null, so playerName falls back to "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Build-specific "send bytes to server" hook. */
    public interface PacketSender { void send(byte[] data); }
}
