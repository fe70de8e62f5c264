/*
 * Keeps one shared StatusClient and drives it from the client tick. Each tick it records input for
 * idle tracking, composes the local player's status and hologram projection, stores both in the
 * core, and forwards any packet the core's polling returns through the installed PacketSender.
 * Incoming server bytes are moved onto the game thread and fed to the core; if the returned event
 * targets the local player, it becomes a banner and a sound. Renderers call statusToRender,
 * statusForArmPose and holoToRender, which combine core data with team, camera, invisibility and
 * distance checks. Static fields hold hologram aim, hover and cooldown state, and this state is
 * cleared whenever the player enters or leaves a world.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;

/**
 * Shared client core for Forge. Hold one StatusClient; let the loader
 * adapters deliver server packets and drive tick().
 */
public final class ClientSide {
    /**
     * Ticks between config reload checks; at the usual 20 client ticks per second this is every
     * two seconds of in-world play.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single core instance, started at most once by core().
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters are only bumped by markOverheadDrawn/markHoloDrawn and read through their
     * getters; they are atomic so no increment is lost whichever thread calls them.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Maps a projection owner to the slot under the crosshair for the current tick; it is cleared
     * at the start of every updateHoloInteraction and holds at most one entry.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Send time of the last knock per target, backing the 20-second per-target knock cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Fallback start times for projection beams when the core has no shown-since
     * stamp. {@code computeIfAbsent} anchors to "now" on first draw of each owner
     * UUID. Cleared on reset and when the projection is hidden.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    private ClientSide() {
    }

    /**
     * Receives fully encoded packets; while no sender is installed, outgoing status, projection
     * and interaction packets are dropped.
     */
    public interface PacketSender { void send(byte[] packet); }

    /**
     * Set by init. If still null when core() first runs, the core is marked started without a
     * config file, and a later init has no effect.
     */
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /** Holo target/slot the crosshair is aiming at this tick (or none). */
    private static UUID aimedTarget;
    /**
     * -1 means no slot is aimed; it is always reset together with aimedTarget.
     */
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a held right click triggers only once, on its press
     * edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Last ping time shared across all targets; starting at 0 lets the first ping through the
     * 1.2-second cooldown.
     */
    private static long lastPingSentMs;

    public static void init(Path config) { configDir = config; }
    public static void useSender(PacketSender newSender) { sender = newSender; }
    public static void bindSettingsKey(KeyMapping key) { settingsKey = key; }
    public static void bindHoloPingKey(KeyMapping key) { holoPingKey = key; }

    /**
     * Synchronized so that concurrent first callers start the core exactly once.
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
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Server packets can arrive off the game thread, so handling is queued onto it. With no
        // Minecraft instance the message is handled inline, and handleServerMessage copes with the
        // null.
        if (mc != null && !mc.isSameThread()) {
            final Minecraft capturedMc = mc;
            mc.execute(() -> handleServerMessage(capturedMc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        // The core always ingests the message, even with no local player; only the feedback below
        // is gated.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only events whose target is the local player, received while in a world, produce a
        // banner or sound.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())) return;
        if (mc.level == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // Knocks sound lower (pitch 1.15) than pings (1.45), so the two can be told apart by
            // ear.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /**
     * Clears per-session hologram interaction state. tick calls it together with client.reset on
     * both entering and leaving a world, so stale aim, cooldowns and beam start times never carry
     * over.
     */
    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0;
        HoloCapture.resetPulse();
    }

    /** Per-client-tick: detect screen, tick the core, capture/cache and broadcast the hologram. */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Settings keybind: auto-open when pressed and no other screen is open.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Out of a world, the reset runs once on the in-world to out-of-world edge; after that,
        // ticks return early and the tick counter stops.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The first in-world tick also resets, discarding anything recorded before the session
        // started.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is tracked before the status is composed, so this tick's activity counts toward
        // idle state.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // Storing the own status in the core lets statusToRender for the local player read the
        // same value that is sent.
        client.setStatus(mc.player.getUUID(), own, now);
        // The core decides whether a send is due; null means nothing to send this tick.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // Self hologram: capture the own projection and send it through the
        // core batching policy.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // When projections are disabled, EMPTY is still recorded and offered to the core rather
        // than skipping the step.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // Example: reloadIfChanged runs on in-world ticks 40, 80, 120 and so on, because the
        // counter advances only past the early return.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    private static int ticks;
    private static String lastChatText = "";
    /**
     * NaN marks "no previous sample", so the very first mouse reading never counts as movement.
     */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;

    /**
     * Ray-tests every other player's drawable projection against the crosshair, records the
     * nearest hovered slot for renderers, and on a fresh trigger sends a knock or ping, subject to
     * cooldowns.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Draining presses here stops a press made while unavailable from firing later, once
            // holograms become usable again.
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Clear any old presses while unavailable.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // Builds a unit view direction from yaw and pitch in Minecraft's convention. Example: yaw
        // 90 and pitch 0 give dirX = -1, dirY = 0, dirZ = 0.
        double eyeX = mc.player.getX(), eyeY = mc.player.getEyeY(), eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Base reach is 4.5 blocks, shortened to the distance of a targeted block so holograms
        // behind that block cannot be aimed.
        double maxReach = 4.5D;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // ICON_SCALE is read as a percentage with a floor of 0.5. Example: 150 gives 1.5, while 20
        // is clamped to 0.5.
        double sFactor = Math.max(0.5D, client.settings().get(ClientSettings.ICON_SCALE) / 100.0D);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Instead of scaling the hologram geometry, the eye is pulled toward the basis centre
            // by 1/sFactor and the reach is divided to match; hit distances are then multiplied
            // back. Example: with sFactor 2, an eye 4 blocks from the centre sits 2 away in
            // unscaled space, and an unscaled hit at 1.5 becomes 3.0.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ,
                    pr, maxReach / sFactor);
            if (hit == null) continue;
            double realDist = hit.distance * sFactor;
            // Keeps only strictly closer hits, so on a tie the player iterated first wins.
            if (realDist >= bestDist || realDist > maxReach) continue;
            bestDist = realDist;
            bestHit = hit;
            bestTarget = p;
        }

        // A ray that hits the projection but no slot counts as not aimed.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), Integer.valueOf(bestHit.hoveredSlot));
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.consumeClick()) keyTrig = true;
        boolean useDown = mc.options.keyUse.isDown();
        // A right click triggers only on its press edge, and only with an empty main hand or the
        // sneak key held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;
        // Without a sender, nothing is sent and the cooldown stamps stay untouched.
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // Slot 60 is the knock target; every other slot is a ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Knocks have a 20-second cooldown per target, and a rejected attempt leaves the
                // method silently. Example: prev 10000 and now 25000 give 15000 < 20000, so
                // nothing is sent. If the clock runs backwards (now < prev), the cooldown does not
                // block.
                if (prev != null && now >= prev && now - prev < 20000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, Long.valueOf(now));
            } else {
                // Pings have a 1.2-second cooldown shared by all targets, with the same guard
                // against a clock that runs backwards.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // A held-item hint goes only with pings made while sneaking or via the ping key;
            // otherwise no hint is attached.
            String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.player) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                    targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
            }
        }
    }

    /**
     * Feeds the idle tracker. Look angles are sent every tick; an input mark is added for any held
     * movement or action key, a screen change, a change in chat text, or cursor motion above 0.5
     * while a screen is open.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) { lastScreen = screen; client.idle().input(now); }

        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) { lastChatText = chat; client.idle().input(now); }

        double mx = mc.mouseHandler.xpos(), my = mc.mouseHandler.ypos();
        // Cursor motion counts only while a screen is open. The last position is still updated
        // without one, so opening a screen later does not count the earlier motion.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    private static Screen lastScreen;
    /**
     * Drives the edge-triggered session reset in tick.
     */
    private static boolean wasInWorld;
    /**
     * Guards the one-time CORE.start in core().
     */
    private static boolean started;

    /** Nearby-client status to render above target, or NONE. */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        // The local player is recognised by identity or by matching UUID.
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf) {
            // The team name-tag rule applies only to other players; a player always sees their own
            // status.
            if (!isTeamNameVisible(target, mc.player)) return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        // The core makes the final visibility decision from the camera mode, HUD state, target
        // state and squared distance gathered above.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Arm-pose variant of {@link #statusToRender}: ignores sneaking and team
     * name-tag visibility, but requires arm poses to be enabled and a nearby,
     * non-invisible, non-spectator target; the local player is skipped in
     * first person.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES).booleanValue()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            // Vanilla hides the own body in first person; an override there has no effect.
            return PlayerStatus.NONE;
        }
        if (!isSelf && target.isInvisibleTo(mc.player)) return PlayerStatus.NONE;
        if (target.isSpectator()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compares squared distances to avoid a square root. Example: a view distance of 32 allows
        // up to 1024 squared blocks.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) return PlayerStatus.NONE;
        // Raw status value, without the overhead visibility checks.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** True when the target's team name-tag visibility lets the viewer see the status. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // With no team there is no restriction; a null viewer is treated as having no team.
        net.minecraft.world.scores.Team team = target.getTeam();
        if (team == null) return true;
        net.minecraft.world.scores.Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        net.minecraft.world.scores.Team.Visibility vis = team.getNameTagVisibility();
        if (vis == net.minecraft.world.scores.Team.Visibility.NEVER) return false;
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // Visible only to viewers whose team is allied with the target's team.
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // Visible to viewers with no team or a non-allied team.
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        // Any other visibility value shows the status.
        return true;
    }

    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }
    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /** Hologram projection to render for a target this frame, or EMPTY when not drawable. */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // Dropping the fallback start time when the projection disappears lets the grow-in
            // play again when it next appears.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Unlike statusToRender, the team check runs before the core's visibility test; self
        // projections skip it.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            // Same as above: a projection hidden by visibility rules restarts its grow-in when
            // shown again.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Ms timestamp for when an owner's beam started showing. Uses the core's
     * shown-since stamp when present, else the time of the first draw so the
     * grow-in still plays.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        // -1 is passed as the "no stamp" default; once the core has a live stamp, it wins and any
        // fallback is discarded.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first draw time, so later frames return the same start until
        // the entry is removed.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Slot under the aiming ray for a player's current projection, or -1. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /** Freshest active world event for a player, or null. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last list element is taken as the freshest.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Sway angle in radians for the freshest KNOCK_AFK event on {@code playerId},
     * or 0 when none.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scanning from the end makes the latest knock win. Age is clamped at 0 when the event's
        // creation time is ahead of now.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Holo target currently aimed by the local camera crosshair, if any. */
    public static java.util.UUID aimedTarget() { return aimedTarget; }
    public static int aimedSlot() { return aimedSlot; }

    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }
    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /** Display name for a UUID: online entity, else tab list. */
    public static String playerName(Minecraft mc, java.util.UUID id) {
        // Lookup order: loaded player entity, then tab-list display name, then profile name; "?"
        // when all of these fail.
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) return p.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            net.minecraft.client.multiplayer.PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                net.minecraft.network.chat.Component display = info.getTabListDisplayName();
                if (display != null) {
                    String s = display.getString();
                    // An empty display name falls through to the profile name.
                    if (!s.isEmpty()) return s;
                }
                Object profile = info.getProfile();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /**
     * Profile name accessor, looked up reflectively so both {@code name()} and
     * {@code getName()} profile implementations work; cached per profile class.
     */
    private static volatile java.lang.reflect.Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = profileNameMethod;
            // The cached accessor is reused only for the same profile class; another class
            // resolves again, trying name() before getName().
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
            // A non-String result yields null, which leads playerName to its fallback.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
