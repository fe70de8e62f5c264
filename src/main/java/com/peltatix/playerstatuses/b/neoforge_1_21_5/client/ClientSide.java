/*
 * Bridges the Minecraft client and the platform-free StatusClient core through static state. Each
 * client tick runs the work in order: it opens the settings screen, detects joining or leaving a
 * world, records input for idle detection, then composes, stores and sends the local status and
 * holo projection. After that it raycasts against other players' holos to find the hovered slot
 * and send pings or knocks, and it updates the tab list. Server frames enter through
 * onServerMessage and are moved onto the client thread. Renderers read the gated status and
 * projection, the hover state and the animation timings through the public getters. init and
 * useSender must be called before the first tick.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

/** Static bridge between the platform mixins/event buses and the platform-free {@link StatusClient}. */
public final class ClientSide {

    /** Poll for on-disk config changes every 40 client ticks. */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single core instance. It is started lazily by core(), and every tick, message and render
     * query goes through it.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Counters that are only ever incremented and read. Nothing shown resets them, so they survive
     * world changes.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Rebuilt every tick by updateHoloInteraction. It holds at most one entry: the best-hit target
     * and its hovered slot. It is read by hoveredSlotFor.
     */
    private static final java.util.Map<java.util.UUID, Integer> HOVERED_SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Time of the last knock sent to each target, used by the 20-second per-target limit. It is
     * cleared on every world join or leave.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST_KNOCK_SENT_MS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Local draw-in start times for targets whose projection has no authoritative shown-since
     * time. Entries are removed when that time appears or when the holo is hidden.
     */
    private static final java.util.Map<java.util.UUID, Long> FALLBACK_SHOWN_SINCE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached GameProfile name accessor. Resolved once per profile class because the method name
     * (`name()` on Mojang's record, `getName()` on legacy classes) differs between MC versions.
     */
    private static volatile Method profileNameMethod;
    /**
     * The class that the cached accessor was resolved from. A profile of any other class forces a
     * new lookup.
     */
    private static volatile Class<?> profileNameOwner;
    private static java.nio.file.Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * The aimed target and slot are written once per tick and exposed to renderers. They are null
     * and -1 when nothing is hovered.
     */
    private static java.util.UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * The previous tick's use-key state. It lets a right click trigger only on the press edge, not
     * while the key is held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * A single timestamp shared by all targets, so the ping cooldown is global. Knocks, by
     * contrast, are limited per target.
     */
    private static long lastPingSentMs;
    /**
     * Guarded by synchronized core(), so start runs at most once.
     */
    private static boolean started;
    /**
     * Lets tick see the transition into or out of a world and reset state exactly once per
     * transition.
     */
    private static boolean wasInWorld;
    /**
     * Previous screen, chat text and mouse position, compared each tick in trackInput. NaN means
     * no earlier mouse sample, so the first sample never counts as movement.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts ticks spent in a world and paces the config reload check.
     */
    private static int ticks;

    private ClientSide() {}

    /** Sets the config directory used when the core starts. */
    public static void init(java.nio.file.Path config) {
        configDir = config;
    }

    /** Sets the sender used for outgoing packets. */
    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /** Binds the key mapping that opens the settings screen. */
    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /** Lazily starts the core on first use. */
    public static synchronized StatusClient core() {
        // The flag is set even when configDir is still null. In that case the core never starts,
        // and a later init has no effect, so init must come first.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Handles a frame from the server, on the client thread. */
    public static void onServerMessage(byte[] data) {
        // A null frame is ignored.
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Frames arriving off the client thread are queued with execute. If there is no client
        // instance, the frame is handled on the calling thread.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    /**
     * The core always consumes the frame. A banner and sound follow only when the decoded event
     * targets the local player, a level is loaded and holo pings are allowed.
     */
    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        // This is null when no player exists. The message is still passed to the core, but the
        // early return below then skips any feedback.
        java.util.UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())) return;
        if (mc.level == null) return;
        com.peltatix.playerstatuses.ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(com.peltatix.playerstatuses.ClientSettings.ALLOW_HOLO_PINGS))) return;

        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(com.peltatix.playerstatuses.ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            // Knocks play at a lower pitch than pings: 1.15 against 1.45, both at volume 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
        }
    }

    /**
     * Clears only hover, aim, cooldown and draw-in state. The draw counters and the input-tracking
     * fields are left as they are.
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

    /** Called once per client tick: drains the local update to the server and reloads config on change. */
    public static void tick(Minecraft mc) {
        // The first tick starts the core through this call.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drain all settings key presses; open the settings screen only when no screen is open.
        while (settingsKey != null && settingsKey.consumeClick()) {
            // The first queued press opens the screen. Any further presses in the same tick find
            // that screen open and are discarded.
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // While not in a world, the core, holo state and tab list are reset once on leaving, and
        // the tick stops there.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        if (!wasInWorld) {
            // Just (re)joined a world: drop state from the previous session so statuses from the
            // other server never leak in, and we join this server's session fresh.
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        // Checked every tick, so the overlay follows whatever screen is currently open.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before the status is composed, so this tick's keys and mouse count
        // toward idle detection.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        com.peltatix.playerstatuses.PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The local player's own status is stored under its UUID, so statusToRender handles it
        // like anyone else's.
        client.setStatus(mc.player.getUUID(), own, now);
        // pollSend returns null when nothing needs sending. Without a sender, the packet is
        // dropped.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }
        // Capture the local view only when sending projections is enabled; otherwise contribute
        // an empty projection.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        com.peltatix.playerstatuses.HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        // The projection is stored before the raycast below, so the local player's data is current
        // this tick.
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // With a limit of 40, the reload check runs on ticks 40, 80, 120 and so on.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Finds the other player whose holo slot the crosshair ray hits nearest within reach. It
     * publishes the hover and, on a ping-key press or a right-click edge, sends a ping or knock
     * subject to cooldowns.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared first, so a hover from the previous tick never lingers.
        HOVERED_SLOTS.clear();
        // While a screen is open, while spectating, or with projections off, nothing can be aimed,
        // and the right-click edge state is reset.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drain pending presses so they don't fire stale the moment a screen closes.
            while (holoPingKey != null && holoPingKey.consumeClick()) { /* drain */ }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The ray starts at the player's X and Z at eye height.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        // Yaw 0 and pitch 0 give (0, 0, 1). Yaw 90 gives (-1, 0, 0). Pitch 90 gives dirY = -1, and
        // cosP = 0 removes the horizontal part.
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        double maxReach = 4.5D;
        // A targeted block caps the reach at its distance, so holos behind it cannot be aimed.
        if (mc.hitResult != null && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // ICON_SCALE is a percentage with a floor of 0.5. For example, 150 gives 1.5, and 30 gives
        // 0.3, raised to 0.5.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        net.minecraft.world.entity.player.Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (net.minecraft.world.entity.player.Player p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            com.peltatix.playerstatuses.HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Scaling the eye about the holo centre by 1/sFactor moves the ray into unscaled holo
            // space, and the direction stays the same. For example, an eye 3 blocks from the
            // centre at sFactor 1.5 lands 2 blocks away.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Reach is scaled the same way, and the hit distance is multiplied back below to
            // compare in world units.
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) continue;
            double realDist = hit.distance * sFactor;
            // bestDist starts at maxReach. The strict comparison keeps the earlier player on ties.
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }
        // A hit without a hovered slot, such as slot -1, counts as no aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.consumeClick()) keyTrig = true;
        boolean useDown = mc.options.keyUse.isDown();
        // A right click triggers only on the tick the use key goes down, and only with an empty
        // main hand or sneak held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0) return;
        // Returning here, before the cooldowns are updated, means that without a sender no
        // cooldown time is spent.
        if (sender == null) return;

        java.util.UUID targetId = bestTarget.getUUID();
        // Slot 60 is the AFK slot; hitting it knocks instead of pinging.
        com.peltatix.playerstatuses.HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK
                : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            // Rate-limit knocks to one per target every 20 seconds.
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // For example, with prev = 100000, a knock at 115000 is dropped and one at 121000 is
            // sent. If the clock moved back (now < prev), the limit is skipped.
            if (prev != null && now >= prev && now - prev < 20_000L) return;
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Same protection for pings: 1.2s client cooldown keeps hover-spam manageable.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) return;
            // Recorded only when the ping passes, so dropped presses do not extend the cooldown.
            lastPingSentMs = now;
        }

        // Attach the held-item hint only to pings triggered with shift or the ping key, not knocks.
        String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.player)
                : "";
        // The interaction carries the target, action, slot and item hint, and is encoded by
        // StatusMessages.
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
        }
    }

    /**
     * Feeds the core's idle tracker. It reports the view angles every tick and reports input on
     * held movement or action keys, screen changes, chat edits and mouse moves.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // The angles are passed every tick. Whether they changed is left to the idle tracker.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }

        Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            // Any screen transition counts as input.
            lastScreen = screen;
            client.idle().input(now);
        }
        // Changes in chat text count as typing, even with no other key held.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse motion counts only while a screen is open and only above 0.5 on either axis since
        // the last tick.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5D || Math.abs(my - lastMouseY) > 0.5D)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** What the overhead mixin should render for this target this frame (honoring the gates). */
    public static PlayerStatus statusToRender(Player target) {
        // The gates run in order: a world and a target exist, the status is not NONE, team nametag
        // visibility applies (others only), and finally the core's overhead rules get camera,
        // visibility, spectator, passenger, sneak and distance inputs.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        // The player counts as self either by identity or by matching UUID.
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());

        // Respect the scoreboard team's nametag visibility for other players; the local player's
        // own status is always shown.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }

        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        // The invisibility check is skipped for the local player.
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);

        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** Variant for the arm-pose override: skips the team nametag gate but keeps the invisibility, spectator and distance checks. */
    public static PlayerStatus statusForArmPose(Player target) {
        // A missing world, player or target yields NONE.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(com.peltatix.playerstatuses.ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf) {
            // The local player's own pose applies only outside first person.
            if (mc.options.getCameraType().isFirstPerson()) return PlayerStatus.NONE;
        } else {
            if (target.isInvisibleTo(mc.player)) return PlayerStatus.NONE;
        }
        if (target.isSpectator()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(com.peltatix.playerstatuses.ClientSettings.VIEW_DISTANCE);
        // Compares squared distances. For example, VIEW_DISTANCE 32 gives 1024.0, and the double
        // cast keeps the product from overflowing int.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // This may still be NONE when the core has no status for the target.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /**
     * Whether {@code target}'s name tag is visible to {@code viewer} under its scoreboard team:
     * false when the team sets NEVER, HIDE_FOR_OTHER_TEAMS while not allied, or
     * HIDE_FOR_OWN_TEAM while allied.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // A target with no team is always visible.
        Team team = target.getTeam();
        if (team == null) return true;
        Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility vis = team.getNameTagVisibility();
        if (vis == Team.Visibility.NEVER) return false;
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // Under HIDE_FOR_OTHER_TEAMS, a viewer without a team still sees the tag.
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // Under HIDE_FOR_OWN_TEAM, a viewer without a team still sees the tag.
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        // Any other visibility value shows the tag.
        return true;
    }

    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Returns the target's projection when the core and the same gates as statusToRender allow it,
     * otherwise EMPTY. The raycast and renderers both use it, so aiming matches what is drawn.
     */
    public static com.peltatix.playerstatuses.HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        com.peltatix.playerstatuses.HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        // Removing the fallback means the draw-in animation restarts the next time this holo
        // appears.
        if (proj.isNone()) { FALLBACK_SHOWN_SINCE.remove(target.getUUID()); return com.peltatix.playerstatuses.HoloState.Projection.EMPTY; }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            // A hidden holo loses its fallback start time for the same reason.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return com.peltatix.playerstatuses.HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** When this target's holo became visible, for the draw-in animation. Authoritative when the
     *  target broadcasts a projection; otherwise a local fallback anchored to the first time it
     *  was asked for while visible. */
    public static long projectionShownSince(java.util.UUID playerId, long now) {
        // With no id, the draw-in counts as starting now.
        if (playerId == null) return now;
        // The core reports -1 when the target has no authoritative shown-since time.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            // Authoritative source now driving the draw-in — drop the local fallback, else the
            // map grows by one entry per ever-seen player.
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // Only the first call stores a time. For example, if the first call comes at 5000, a later
        // call at 5400 still returns 5000, giving 400 ms of animation.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The hovered holo slot for this player, or -1. */
    public static int hoveredSlotFor(java.util.UUID playerId) {
        if (playerId == null) return -1;
        // A missing entry means nothing is hovered on that player.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    public static com.peltatix.playerstatuses.HoloState.Event latestWorldEvent(java.util.UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last entry of the core's active list is taken as the latest.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble (knock) angle for a target's holo at {@code now}, from its latest active AFK knock.
     *  Returns 0 when the target has no active AFK knock. */
    public static float holoWobbleRad(java.util.UUID playerId, long now) {
        if (playerId == null) return 0.0F;
        java.util.List<com.peltatix.playerstatuses.HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scanning from the end finds the newest active knock. Elapsed time is clamped at 0 when
        // the knock's creation time is ahead of now.
        for (int i = events.size() - 1; i >= 0; i--) {
            com.peltatix.playerstatuses.HoloState.Event ev = events.get(i);
            if (ev.action() == com.peltatix.playerstatuses.HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0F;
    }

    /** Which player the crosshair raycast last hit a holo slot of, or null. */
    public static java.util.UUID aimedTarget() {
        return aimedTarget;
    }

    /** The specific aimed slot, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Resolves a player's name by UUID: live world entity first, then the tab-list display name,
     *  then the profile name; "?" when none is known. */
    public static String playerName(Minecraft mc, java.util.UUID id) {
        // Fallback order: a loaded entity, a non-empty tab-list display name, the profile name,
        // and finally "?".
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) return p.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                // Prefer the tab-list display name over the raw profile name.
                net.minecraft.network.chat.Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is handled as Object and read reflectively, because the name
                // accessor differs between profile classes.
                Object profile = info.getProfile();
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
     * Reflectively reads a GameProfile's name: tries a {@code name()} accessor first, then a
     * {@code getName()} getter. The resolved method is cached per profile class.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The lookup runs when nothing is cached or the cached method belongs to another
            // class.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException nsm) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result yields null, which playerName treats as unknown.
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Sends an already-encoded frame to the server. */
    public interface PacketSender {
        /**
         * Receives fully encoded frames from the core or StatusMessages. It is installed through
         * useSender, and while it is absent, sends are skipped.
         */
        void send(byte[] packet);
    }
}
