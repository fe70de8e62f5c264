/*
 * Runs the client side of player statuses on Forge 1.16.5, driven by the per-tick call to tick.
 * Each in-world tick it feeds local input to the idle monitor and composes the player's own status
 * and projection. It stores them in the shared StatusClient and sends any packet the core produces
 * through the bound PacketSender. It then resolves which hologram slot the eye ray hovers and
 * sends pings or knocks for it. Renderers read the per-tick results through statusToRender,
 * holoToRender, hoveredSlotFor and the aim getters. init, useSender and the key binders must run
 * before the first core() or tick call, or the config and sending stay off.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SimpleSound;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.ITextComponent;

/**
 * Shared Forge 1.16.5 client-side state and logic: own status and projection upload, the overhead and
 * hologram render gates, hologram hover and the ping/knock interaction, and the banners for received
 * pings/knocks.
 */
public final class ClientSide {
    /**
     * Config reload is checked once every 40 ticks that reach the end of tick; off-world ticks
     * return early and are not counted.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single status core for this client; always reach it through core() so it has been
     * started first.
     */
    private static final StatusClient CORE = new StatusClient();
    /** Counts overhead status draws on this client. */
    private static final java.util.concurrent.atomic.AtomicInteger OVERHEAD_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Counts hologram draws on this client. */
    private static final java.util.concurrent.atomic.AtomicInteger HOLO_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Per-target hovered slot for the current tick. */
    private static final java.util.Map<UUID, Integer> HOVERED_SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Per-target time of the last KNOCK sent, for rate limiting. */
    private static final java.util.Map<UUID, Long> LAST_KNOCK_SENT_MS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Fallback shown-since times for players without a live projection stamp (see {@link #projectionShownSince}). */
    private static final java.util.Map<UUID, Long> FALLBACK_SHOWN_SINCE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached accessor for the profile name, valid only while PROFILE_NAME_OWNER matches the
     * profile's class; readProfileName writes both fields together.
     */
    private static volatile java.lang.reflect.Method PROFILE_NAME_METHOD;
    private static volatile Class<?> PROFILE_NAME_OWNER;
    /**
     * Read only on the first core() call; setting it later has no effect because started is
     * already true by then.
     */
    private static Path configDir;
    /**
     * While null, packets are still polled from the core each tick but are dropped.
     */
    private static PacketSender sender;
    private static KeyBinding settingsKey;
    private static KeyBinding holoPingKey;
    /**
     * Written every tick by updateHoloInteraction: the current hover target and slot, or null and
     * -1 when nothing is hovered.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a right-click triggers only on its press edge and
     * not while held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Shared by all targets, unlike the per-target knock times; 0 means no ping has been sent yet.
     */
    private static long lastPingSentMs;
    /**
     * Guarded by the synchronized core(), so the core is started at most once.
     */
    private static boolean started;
    /**
     * Lets tick reset session data only on the transitions into and out of a world, not on every
     * off-world tick.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the first mouse reading is never counted as movement.
     */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    private static int ticks;

    /**
     * Static holder only; never instantiated.
     */
    private ClientSide() {}

    public static void init(java.nio.file.Path config) { configDir = config; }
    public static void useSender(PacketSender s) { sender = s; }
    public static void bindSettingsKey(KeyBinding key) { settingsKey = key; }
    /** Binds the hologram ping/knock key. */
    public static void bindHoloPingKey(KeyBinding key) { holoPingKey = key; }

    /** Lazily starts the core with its config file on first use. */
    public static synchronized StatusClient core() {
        // Flagged before starting, so a start without a config directory still counts and is never
        // retried.
        if (!started) {
            started = true;
            if (configDir != null) CORE.start(configDir.resolve("playerstatuses.properties"));
        }
        return CORE;
    }

    /**
     * Entry point for server messages. When called off the client thread, handling is scheduled onto it
     * via {@link Minecraft#execute}; otherwise (or without a client instance) it runs inline.
     */
    public static void onServerMessage(byte[] data) {
        // A null payload is dropped before any thread scheduling.
        if (data == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && !mc.func_213162_bc()) mc.execute(() -> handleServerMessage(mc, data));
        else handleServerMessage(mc, data);
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId stays null without a local player; then the core still processes the message,
        // but no banner is shown.
        UUID localId = mc != null && mc.field_71439_g != null ? mc.field_71439_g.func_110124_au() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // A ping or knock aimed at the local player: show a banner and, if enabled, play a soft bell.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target())
                && mc.field_71441_e != null) {
            ClientSettings settings = core().settings();
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                        && mc.func_147118_V() != null) {
                    // A knock plays the bell lower (pitch 1.15) than a ping (1.45), both at volume
                    // 0.35.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                    mc.func_147118_V().func_147682_a(
                            SimpleSound.func_194007_a(SoundEvents.field_187604_bf, pitch, 0.35f));
                }
            }
        }
    }

    /**
     * Drops hover, rate-limit and fallback data from the previous world, so knock and ping limits
     * do not carry over between sessions.
     */
    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        // Resetting to 0 makes the first ping in a new session pass the 1.2 s limit for any
        // current clock value.
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // Drains every queued press of the settings key; after the first opens the screen, later
        // presses see it open and do nothing.
        while (settingsKey != null && settingsKey.func_151468_f()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) {
            // Off-world: reset only on the in-world → out-of-world transition.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        if (!wasInWorld) {
            // Entering a world: drop the previous session's data.
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        // Attach the hologram overlay to the open screen.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is tracked before the status is composed, so this tick's activity already counts
        // against idle time.
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.func_195544_aj();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The own status is stored like anyone else's, so the local player's overhead uses the
        // same lookup path as other players.
        client.setStatus(mc.field_71439_g.func_110124_au(), own, now);
        byte[] packet = client.pollSend(own, now);
        // A packet is sent only when the core returns one and a sender is bound.
        if (packet != null && sender != null) sender.send(packet);
        // Own projection, built from the just-composed own status and respecting the send toggles.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections switched off, EMPTY is still stored and polled, so the core can see
        // that the projection was cleared.
        com.peltatix.playerstatuses.HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        client.setProjection(mc.field_71439_g.func_110124_au(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        // Hologram hover and ping/knock.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // Example: on the 40th, 80th and later in-world ticks, ++ticks % 40 is 0 and the config
        // file is checked for changes.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /**
     * Eye-ray hover over other players' holograms, clamped to the block under the crosshair, plus sending
     * pings and knocks for the hovered slot.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared first, so renderers see a hover only for the tick in which the ray actually
        // found it.
        HOVERED_SLOTS.clear();
        // Hovering and triggering happen only with no screen open, when not spectating, and with
        // holograms enabled.
        if (ClientAccess.screen(mc) == null && !mc.field_71439_g.func_175149_v()
                && Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Eye ray cast against each rendered projection, clamped to the block raycast.
            double eyeX = mc.field_71439_g.func_226277_ct_(), eyeY = mc.field_71439_g.func_226280_cw_(),
                    eyeZ = mc.field_71439_g.func_226281_cx_();
            double yawRad = Math.toRadians(mc.field_71439_g.field_70177_z);
            double pitchRad = Math.toRadians(mc.field_71439_g.field_70125_A);
            double cosP = Math.cos(pitchRad);
            // The look vector from yaw and pitch in degrees: yaw 0 and pitch 0 give (0, 0, 1), yaw
            // 90 gives (-1, 0, 0), and pitch 90 gives (0, -1, 0).
            double dirX = -Math.sin(yawRad) * cosP, dirY = -Math.sin(pitchRad), dirZ = Math.cos(yawRad) * cosP;
            double maxReach = 4.5;
            if (mc.field_71476_x != null
                    && mc.field_71476_x.func_216346_c() == net.minecraft.util.math.RayTraceResult.Type.BLOCK) {
                // The distance from the eye to the block hit; if a block is 3 blocks away, reach
                // drops from 4.5 to 3, so holograms behind the block cannot be hovered.
                double blockDist = Math.sqrt(mc.field_71476_x.func_216347_e().func_186679_c(eyeX, eyeY, eyeZ));
                maxReach = Math.min(maxReach, blockDist);
            }
            // Holograms are scaled by the icon scale around their pivot, so the eye is moved into the
            // unscaled frame by that factor before casting.
            double sFactor = Math.max(0.5,
                    client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
            double bestDist = maxReach;
            PlayerEntity bestTarget = null;
            HoloGeometry.Hit bestHit = null;
            for (PlayerEntity p : mc.field_71441_e.func_217369_A()) {
                if (p == mc.field_71439_g || p.func_110124_au().equals(mc.field_71439_g.func_110124_au())) continue;
                PlayerStatus st = client.statusOf(p.func_110124_au(), now);
                // The same gate as rendering, so only holograms actually drawn for this viewer can
                // be hovered.
                com.peltatix.playerstatuses.HoloState.Projection pr = holoToRender(p, st, now);
                if (pr.isNone()) continue;
                HoloGeometry.Basis basis = HoloGeometry.basisFor(p.func_226277_ct_(), p.func_226278_cu_(),
                        p.func_226281_cx_(), p.field_70761_aq, p.func_226273_bm_());
                // The eye is pulled toward the pivot by the scale factor: with ICON_SCALE 150 the
                // factor is 1.5, and an eye 3 blocks from the pivot lands 2 blocks away.
                // ICON_SCALE 30 is clamped to 0.5.
                double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
                double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
                double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
                // The ray length is also divided by the factor, and hit distances are multiplied
                // back before comparison, so every candidate is compared in world blocks.
                HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ,
                        pr, maxReach / sFactor);
                // A strict less-than means that of two equally near hits the player met first
                // keeps the hover.
                if (hit != null && hit.distance * sFactor < bestDist && hit.distance * sFactor <= maxReach) {
                    bestDist = hit.distance * sFactor;
                    bestHit = hit;
                    bestTarget = p;
                }
            }

            // A hit with no slot (hoveredSlot below 0) counts as no hover and clears the aim.
            if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
                aimedTarget = bestTarget.func_110124_au();
                aimedSlot = bestHit.hoveredSlot;
                HOVERED_SLOTS.put(bestTarget.func_110124_au(), bestHit.hoveredSlot);
            } else {
                aimedTarget = null;
                aimedSlot = -1;
            }

            // Triggered by the hologram key, or by a fresh right-click with an empty main hand or while
            // sneaking. Slot 60 sends a KNOCK, any other slot a PING.
            boolean keyTrig = false;
            while (holoPingKey != null && holoPingKey.func_151468_f()) keyTrig = true;
            // Besides the hologram key drained just above, a trigger can come from the use key,
            // which must be pressed this tick and not on the previous one.
            boolean useDown = mc.field_71474_y.field_74313_G.func_151470_d();
            boolean rightClickTrig = useDown && !lastHoloRightClickDown
                    && (mc.field_71439_g.func_184614_ca().func_190926_b()
                        || mc.field_71474_y.field_228046_af_.func_151470_d());
            // Updated on every tick whether or not anything fired, so holding the use key fires
            // only once.
            lastHoloRightClickDown = useDown;
            if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                    && bestHit.hoveredSlot >= 0 && sender != null) {
                UUID targetId = bestTarget.func_110124_au();
                com.peltatix.playerstatuses.HoloState.Action action = bestHit.hoveredSlot == 60
                        ? com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                        : com.peltatix.playerstatuses.HoloState.Action.PING_SLOT;
                // Knocks are limited per target: with the previous knock at 10000 ms and now at
                // 25000 ms, 15 s have passed, which is under 20 s, so the method returns without
                // sending. A clock that moved backwards (now < prev) lets the knock through.
                if (action == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK) {
                    // At most one knock per target every 20 s.
                    Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                    if (prev != null && now >= prev && (now - prev) < 20_000L) return;
                    LAST_KNOCK_SENT_MS.put(targetId, now);
                } else {
                    // At most one ping every 1.2 s.
                    if (now >= lastPingSentMs && (now - lastPingSentMs) < 1_200L) return;
                    // Reached only after 1.2 s since the last ping to any target: with the last
                    // ping at 5000 ms, a trigger at 5800 ms returns above and one at 6300 ms
                    // passes.
                    lastPingSentMs = now;
                }
                // A held-item hint goes only with pings fired by the hologram key or with sneak
                // held; a plain empty-hand click sends an empty key.
                String itemKey = action == com.peltatix.playerstatuses.HoloState.Action.PING_SLOT
                        && (mc.field_71474_y.field_228046_af_.func_151470_d() || keyTrig)
                        ? HoloCapture.heldGhostHint(mc.field_71439_g) : "";
                sender.send(StatusMessages.holoInteract(new com.peltatix.playerstatuses.HoloState.Interact(
                        targetId, action, bestHit.hoveredSlot, itemKey)));
                String targetName = bestTarget.func_200200_C_().getString();
                ClientAccess.showOverlayMessage(mc,
                        action == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK
                                ? StatusText.holoKnockSent(targetName)
                                : StatusText.holoPingSent(targetName));
                if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                        && mc.func_147118_V() != null) {
                    // The sender's own confirmation uses a higher, quieter bell (pitch 1.65,
                    // volume 0.18) than the received banner.
                    mc.func_147118_V().func_147682_a(SimpleSound.func_194007_a(
                            SoundEvents.field_187604_bf, 1.65f, 0.18f));
                }
            }
            // Returns here so that the key-draining branch below runs only while hovering is
            // disabled.
            return;
        }

        // Screen open, spectating or holograms off: drain the key so buffered presses do not fire later.
        while (holoPingKey != null && holoPingKey.func_151468_f()) { /* drain */ }
        aimedTarget = null;
        aimedSlot = -1;
        // Cleared so that a use key still held when hovering becomes possible again counts as a
        // new press.
        lastHoloRightClickDown = false;
    }

    /**
     * Feeds the idle monitor from several signals, each counting as input: look angles, held keys,
     * screen changes, chat edits and mouse motion on screens.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Feed the live look angles to the idle monitor.
        client.idle().look(now, mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A);
        // Any of these key bindings being held counts as input on every tick, so holding one keeps
        // the player from going idle.
        if (mc.field_71474_y.field_74351_w.func_151470_d() || mc.field_71474_y.field_74368_y.func_151470_d()
                || mc.field_71474_y.field_74370_x.func_151470_d() || mc.field_71474_y.field_74366_z.func_151470_d()
                || mc.field_71474_y.field_74314_A.func_151470_d() || mc.field_71474_y.field_228046_af_.func_151470_d()
                || mc.field_71474_y.field_74312_F.func_151470_d() || mc.field_71474_y.field_74313_G.func_151470_d()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching screens counts as input.
        if (screen != lastScreen) { lastScreen = screen; client.idle().input(now); }
        String chat = ScreenDetector.chatText(screen);
        // Any change in the chat text, such as typing or deleting, counts as input.
        if (!chat.equals(lastChatText)) { lastChatText = chat; client.idle().input(now); }
        double mx = mc.field_71417_B.func_198024_e(), my = mc.field_71417_B.func_198026_f();
        // Mouse moves of more than 0.5 count only while a screen is open; in-world looking already
        // reaches the monitor through the look angles.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Stored on every tick, with or without a screen, so movement is measured against the
        // previous tick only.
        lastMouseX = mx; lastMouseY = my;
    }

    /**
     * The status to render above {@code target} — or {@link PlayerStatus#NONE} when it must stay hidden.
     * The core's gate decides show/hide; the scoreboard nametag rule is checked here first
     * (see {@link #isTeamNameVisible}).
     */
    public static PlayerStatus statusToRender(PlayerEntity target) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.func_110124_au(), System.currentTimeMillis());
        // A player without a status is hidden before any view checks run.
        if (status.isNone()) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_71439_g || target.func_110124_au().equals(mc.field_71439_g.func_110124_au());
        // The local player is never hidden by the scoreboard rule.
        if (!isSelf && !isTeamNameVisible(target, mc.field_71439_g)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_71474_y.func_243230_g().func_243192_a();
        boolean invisible = !isSelf && target.func_98034_c(mc.field_71439_g);
        boolean spectator = target.func_175149_v();
        boolean hasPassengers = target.func_184207_aI();
        boolean sneaking = target.func_226273_bm_();
        double distSq = target.func_70068_e(mc.field_71439_g);
        // The core makes the final decision from the hide-GUI state, the camera mode,
        // invisibility, spectating, passengers, sneaking and squared distance.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) return PlayerStatus.NONE;
        return status;
    }

    /**
     * The status driving arm poses: requires the arm-pose setting, and stays {@link PlayerStatus#NONE} for
     * the local player in first person, invisible targets, spectators and targets beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(PlayerEntity target) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // The setting is unboxed directly, unlike the Boolean.TRUE.equals checks used elsewhere.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_71439_g || target.func_110124_au().equals(mc.field_71439_g.func_110124_au());
        if (isSelf && mc.field_71474_y.func_243230_g().func_243192_a()) return PlayerStatus.NONE;
        if ((!isSelf && target.func_98034_c(mc.field_71439_g)) || target.func_175149_v()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Squared distances are compared: with VIEW_DISTANCE 32 the limit is 1024, so a target 33
        // blocks away (1089) is dropped.
        if (target.func_70068_e(mc.field_71439_g) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // The status is returned as the core gives it, with no scoreboard rule and no empty check.
        return client.statusOf(target.func_110124_au(), System.currentTimeMillis());
    }

    /**
     * Scoreboard nametag visibility for {@code target} as seen by {@code viewer}:
     * NEVER → hide, HIDE_FOR_OTHER_TEAMS → show only to members of the same team,
     * HIDE_FOR_OWN_TEAM → show only to players not on that team, otherwise → show.
     */
    public static boolean isTeamNameVisible(PlayerEntity target, PlayerEntity viewer) {
        Team team = target.func_96124_cp();
        if (team == null) return true; // no team → nametag always shown
        Team viewerTeam = viewer != null ? viewer.func_96124_cp() : null;
        Team.Visible visibility = team.func_178770_i();
        if (visibility == Team.Visible.NEVER) return false;
        if (visibility == Team.Visible.HIDE_FOR_OTHER_TEAMS) {
            // A viewer with no team sees names hidden from other teams too.
            return viewerTeam == null || team.func_142054_a(viewerTeam);
        }
        if (visibility == Team.Visible.HIDE_FOR_OWN_TEAM) {
            // A viewer with no team always sees names hidden only from the target's own team.
            return viewerTeam == null || !team.func_142054_a(viewerTeam);
        }
        return true;
    }

    /** Records one overhead status draw. */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }

    /** How many overhead status draws this client made. */
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    // ---- Projection holograms ----

    /**
     * The projection to render above {@code target}: {@link HoloState.Projection#EMPTY} when the player has
     * no projection or the same visibility gate as the overhead status hides it.
     */
    public static com.peltatix.playerstatuses.HoloState.Projection holoToRender(
            PlayerEntity target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71441_e == null || mc.field_71439_g == null
                || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.func_110124_au());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        com.peltatix.playerstatuses.HoloState.Projection proj = client.projectionOf(target.func_110124_au(), status, now);
        if (proj.isNone()) {
            // The fallback stamp is dropped whenever there is no projection, so the shown-since
            // time starts over when a projection next appears.
            FALLBACK_SHOWN_SINCE.remove(target.func_110124_au());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_71439_g || target.func_110124_au().equals(mc.field_71439_g.func_110124_au());
        if (!isSelf && !isTeamNameVisible(target, mc.field_71439_g)) {
            FALLBACK_SHOWN_SINCE.remove(target.func_110124_au());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_71474_y.func_243230_g().func_243192_a();
        boolean invisible = !isSelf && target.func_98034_c(mc.field_71439_g);
        boolean spectator = target.func_175149_v();
        boolean hasPassengers = target.func_184207_aI();
        boolean sneaking = target.func_226273_bm_();
        double distSq = target.func_70068_e(mc.field_71439_g);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            // Hidden by the gate: the fallback stamp is dropped as well, so the hologram counts as
            // newly shown when it returns.
            FALLBACK_SHOWN_SINCE.remove(target.func_110124_au());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Shown-since time for a player's hologram: the core's stamp when it has one, otherwise the time of
     * the first request, kept until a live stamp appears or the hologram state is reset.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // Without an id, every call reports now.
        if (playerId == null) return now;
        // -1 is passed as the "no stamp" value, so any non-negative result is the core's live
        // stamp.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first caller's time is kept: a first call at 1000 ms stores 1000, and a call at 1500
        // ms still returns 1000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The slot hovered on this target this tick, or -1. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        // Reflects only the current tick, since HOVERED_SLOTS is cleared at the start of each
        // hover pass.
        return slot == null ? -1 : slot;
    }

    /** Latest active world event for this player, or {@code null}. */
    public static com.peltatix.playerstatuses.HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        // The last element of the core's list is taken as the latest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Whole-hologram wobble angle from the latest active KNOCK on this player, or 0. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events =
                core().activeWorldEvents(playerId, now);
        // Scans from the end of the list, so the most recent knock sets the wobble and older
        // knocks are ignored.
        for (int i = events.size() - 1; i >= 0; i--) {
            com.peltatix.playerstatuses.HoloState.Event ev = events.get(i);
            if (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK) {
                // An event stamped in the future gets age 0 instead of a negative age.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** The target and slot picked by this tick's eye ray ({@code null}/-1 when none). */
    public static UUID aimedTarget() { return aimedTarget; }
    public static int aimedSlot() { return aimedSlot; }

    /** Records one hologram draw. */
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    /** How many holograms this client drew. */
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Best-effort player name, never null: the loaded entity's name, then the tab-list display name, then
     * the game profile's name, else "?".
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_71441_e != null) {
            // A loaded entity's name is used first; the tab list is consulted only when the player
            // is not in the world.
            PlayerEntity p = mc.field_71441_e.func_217371_b(id);
            if (p != null) return p.func_200200_C_().getString();
        }
        if (mc != null && mc.func_147114_u() != null) {
            NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(id);
            if (info != null) {
                ITextComponent display = info.func_178854_k();
                // An empty display name is skipped, so the lookup falls through to the profile
                // name.
                if (display != null && !display.getString().isEmpty()) return display.getString();
                // The profile is held as an Object and its name is read reflectively through
                // readProfileName.
                Object profile = info.func_178845_a();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /** Reads the game-profile name via its accessor ({@code name()}, else {@code getName()}), caching the
     *  resolved method and re-resolving when the profile class changes. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = PROFILE_NAME_METHOD;
            // Resolves the method when none is cached or when the profile's class differs from the
            // one it was resolved for.
            if (m == null || PROFILE_NAME_OWNER != cls) {
                // Tries name() first; if getName() is also missing, the exception is caught below
                // and the result is null.
                try { m = cls.getMethod("name"); } catch (NoSuchMethodException ignored) { m = cls.getMethod("getName"); }
                m.setAccessible(true);
                PROFILE_NAME_METHOD = m;
                PROFILE_NAME_OWNER = cls;
            }
            Object result = m.invoke(profile);
            // Any non-String result is treated as no name.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            // Failures return null, so playerName falls back to "?".
            return null;
        }
    }

    /** Sends a packet to the server. */
    public interface PacketSender { void send(byte[] packet); }
}
