/*
 * Bridges the game client to the shared StatusClient core. Each client tick, tick() resets state
 * on world entry or exit and feeds input into the idle tracker. It then composes and sends the
 * local player's status and projection through the PacketSender, and works out which peer hologram
 * slot the crosshair aims at. Inbound bytes arrive through onServerMessage and are handled on the
 * client thread, possibly raising a banner and a sound. Renderers query statusToRender,
 * statusForArmPose, holoToRender, hoveredSlotFor and the event and wobble helpers, which read the
 * same core and the per-target maps filled during the tick. All state is static, and init must run
 * before the first core() call so the core can load its settings file.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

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
 * Client half of the mod. Drives the cross-platform {@link StatusClient} for
 * the local player, observed peers and their projections (slot grid, state
 * glyphs and holo interactions).
 */
public final class ClientSide {

    /**
     * Reload interval in client ticks. tick() calls reloadIfChanged when its counter is a multiple
     * of this, so at the game's 20 ticks per second the settings file is checked every 2 seconds.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Single shared core, always reached through core() so that it is started lazily and exactly
     * once.
     */
    private static final StatusClient CORE = new StatusClient();

    /**
     * Draw counters, bumped by markOverheadDrawn and markHoloDrawn and read back through
     * overheadDraws and holoDraws. Nothing in this class resets them, so they only grow.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Most recently hovered slot per target so the renderer can highlight. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Client-local knock cooldown per target, so spamming the ping key does not flood the wire. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();

    /**
     * Client-local "shown since" timestamps, used when the core has no live
     * value for a target. Keyed by target UUID.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE =
        new ConcurrentHashMap<>();

    /**
     * Cached reflection-resolved name accessor of the profile object
     * ({@code name()} or {@code getName()}), used by {@link #playerName} as
     * the last fallback.
     */
    private static volatile Method profileNameMethod;
    /**
     * Class the cached profileNameMethod was resolved on. A profile of any other class forces a
     * fresh lookup.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * Both stay null until init and useSender run. While sender is null, every outgoing packet in
     * tick and updateHoloInteraction is skipped.
     */
    private static Path configDir;
    private static PacketSender sender;

    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    /**
     * The local player's currently aimed peer and slot. Updated by
     * {@link #updateHoloInteraction} each tick while no screen is open; cleared when the
     * crosshair drifts off-target.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick. It is compared against the current state to detect the
     * press edge, so a held right-click fires only once.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Wall-clock time of the last PING_SLOT sent. It is shared across all targets to drive the
     * global ping throttle.
     */
    private static long lastPingSentMs;

    /**
     * Set by the first core() call, whether or not a config directory was available at that
     * moment.
     */
    private static boolean started;
    /**
     * Whether the previous tick had a level, a player and a connection. Its transitions trigger
     * the resets in tick.
     */
    private static boolean wasInWorld;
    /**
     * Idle-tracking baselines from the previous tick. A change in open screen, chat text or, while
     * a screen is open, mouse position counts as input. NaN marks the mouse as not yet sampled.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

    /**
     * Stores the directory only; the settings file inside it is opened by the first core() call,
     * so this must run before anything calls core().
     */
    public static void init(final Path config) {
        configDir = config;
    }

    public static void useSender(final PacketSender s) {
        sender = s;
    }

    public static void bindSettingsKey(final KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(final KeyMapping key) {
        holoPingKey = key;
    }

    /**
     * Synchronized lazy start: the first caller flips started and starts the core on
     * playerstatuses.properties under configDir. If configDir is still null at that point, the
     * core is never started, because every later call already sees started as true.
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
     * Inbound packet entry. Routes through the cross-platform StatusClient
     * on the client thread; when a holo event targets the local player it
     * also shows an overlay-message banner and optionally plays a sound.
     */
    public static void onServerMessage(final byte[] data) {
        // A null payload is dropped before any thread hop.
        if (data == null) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // With no client instance, or when already on the client thread, the message is handled
        // inline. Otherwise it is queued with execute, so the core is only mutated from the client
        // thread.
        if (mc == null || mc.isSameThread()) {
            handleServerMessage(mc, data);
        } else {
            mc.execute(() -> handleServerMessage(mc, data));
        }
    }

    private static void handleServerMessage(final Minecraft mc, final byte[] data) {
        final long now = System.currentTimeMillis();
        final UUID localId = (mc != null && mc.player != null) ? mc.player.getUUID() : null;
        // The core decodes the payload and returns a holo event only when the message carried one.
        // Messages without an event end here.
        final HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev == null) {
            return;
        }
        // Only events aimed at the local player while a level is loaded produce a banner or sound.
        // Events for other targets stop here.
        if (mc == null || localId == null || !localId.equals(ev.target()) || mc.level == null) {
            return;
        }
        final ClientSettings settings = core().settings();
        // Incoming pings show only if the local player allows them. Boolean.TRUE.equals treats a
        // missing or null setting as off.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
            && mc.getSoundManager() != null) {
            // Knocks play at pitch 1.15 and pings at 1.45, both at volume 0.35, so the two are
            // audibly distinct.
            final float pitch = (ev.action() == HoloState.Action.KNOCK_AFK)
                ? 1.15f : 1.45f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /** Clears transient holo + aim state on world transition. */
    private static void resetHoloState() {
        // Runs on both world exit and world entry, so no hover, throttle, fallback timestamp, aim
        // or pulse carries over between worlds.
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    public static void tick(final Minecraft mc) {
        final StatusClient client = core();
        final long now = System.currentTimeMillis();

        // Drained before the world check, so presses made outside a world are consumed as well.
        // The settings screen opens only when no screen is showing, and any further queued presses
        // in the same tick do nothing.
        while (settingsKey != null && settingsKey.consumeClick()) {
            final Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Leaving a world (no level, player or connection) resets the core, the holo state and the
        // tab list once, on the transition, and then skips all per-world work.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }

        // Entering a world runs the same resets on the first in-world tick, so a reconnect starts
        // clean even if no out-of-world tick was observed in between.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is tracked before the status is composed, so this tick's activity already counts
        // toward idle detection.
        trackInput(mc, client, now);

        final Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        final boolean unfocused = !mc.isWindowActive();
        // The own status combines detected screen activity, window focus, and voice-chat mic and
        // sound state. Storing it under the local UUID lets the local player be looked up from the
        // same per-UUID status as peers.
        final PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.player.getUUID(), own, now);
        // pollSend returns bytes only when the core decides a send is due, and null otherwise.
        final byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        final boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        final boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled, EMPTY is stored and passed to pollProjectionSend in place of
        // a capture. Slot data is captured only when SEND_PROJECTION_SLOTS is also set.
        final HoloState.Projection ownProj = sendProj
            ? HoloCapture.capture(mc, own, sendSlots)
            : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        final byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Holo interaction runs after the own projection is stored. The tab list is then refreshed
        // from the same core state.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Per-tick interaction routine: pick the nearest hologram the crosshair
     * ray passes through (within reach), refresh {@link #HOVERED_SLOTS} so
     * {@link #hoveredSlotFor} returns the right index for the renderer, then
     * dispatch a ping or knock on a ping-key press or a right-click (empty hand
     * or sneaking). Skipped while a screen is open, while spectating, and when
     * the holo-projections feature is off.
     */
    private static void updateHoloInteraction(final Minecraft mc, final StatusClient client, final long now) {
        // Cleared first on every tick, so a slot highlighted last tick disappears unless it is
        // hovered again.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
            || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drain stray ping-key presses so they don't fire later.
            while (holoPingKey != null && holoPingKey.consumeClick()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }
        // The look vector is built from yaw and pitch in degrees. Yaw 0 and pitch 0 give (0, 0,
        // 1), yaw 90 gives (-1, 0, 0), and pitch 90 (straight down) gives (0, -1, 0). The ray
        // starts at the player's X/Z at eye height.
        final double eyeX = mc.player.getX();
        final double eyeY = mc.player.getEyeY();
        final double eyeZ = mc.player.getZ();
        final double yawRad = Math.toRadians(mc.player.getYRot());
        final double pitchRad = Math.toRadians(mc.player.getXRot());
        final double cosP = Math.cos(pitchRad);
        final double dirX = -Math.sin(yawRad) * cosP;
        final double dirY = -Math.sin(pitchRad);
        final double dirZ = Math.cos(yawRad) * cosP;
        double maxReach = 4.5;
        // Clip the holo reach to the first block the crosshair ray hits, so a hologram
        // can't be aimed at or pinged through a wall.
        final HitResult blockHit = mc.hitResult;
        if (blockHit != null && blockHit.getType() == HitResult.Type.BLOCK) {
            // Example: a block hit 3.0 blocks away shrinks the reach from 4.5 to 3.0.
            final double blockDist = Math.sqrt(blockHit.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // ICON_SCALE is a percentage, floored at 0.5: a value of 200 gives 2.0, and 25 gives 0.5.
        final double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        // bestDist starts at the reach, so only hits closer than the reach are accepted. On equal
        // distance, the earlier player in the list wins.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (final Player p : mc.level.players()) {
            // The local player is skipped both by identity and by UUID.
            if (p == mc.player) {
                continue;
            }
            if (p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            final var st = client.statusOf(p.getUUID(), now);
            // Peers whose projection is gated out (team visibility, distance, invisibility and the
            // like) cannot be aimed at, so aiming follows the same gates as holoToRender.
            final var pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            final var basis = HoloGeometry.basisFor(
                p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Intersect in the renderer's unscaled box space: stretch the eye outward from the
            // pivot by 1/sFactor, so the box size is constant and `maxReach / sFactor` is the
            // real-world reach.
            final double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            final double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            final double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            // Example with sFactor 2.0: an eye 3 blocks from the pivot maps to 1.5 in box space,
            // the reach of 4.5 becomes 2.25, and a box-space hit at distance 1.0 is 2.0 blocks
            // away in the world.
            final var hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) {
                continue;
            }
            // Scale the hit distance back to real world units before comparing.
            final double realDist = hit.distance * sFactor;
            if (realDist >= bestDist || realDist > maxReach) {
                continue;
            }
            bestDist = realDist;
            bestHit = hit;
            bestTarget = p;
        }

        // A target counts as aimed only if the ray hit one of its slots. A hit with hoveredSlot -1
        // clears the aim just like a miss.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Triggers: a ping-key press, or a fresh right-click with an empty main hand or
        // while sneaking, so right-clicks meant for items keep working.
        boolean keyTrig = false;
        // All ping-key presses queued this tick collapse into a single trigger.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        final boolean useDown = mc.options.keyUse.isDown();
        final boolean rightClickTrig = useDown && !lastHoloRightClickDown
            && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Stored on every tick, even when nothing fires, so the next press edge is measured
        // against the latest state.
        lastHoloRightClickDown = useDown;
        final boolean trig = keyTrig || rightClickTrig;
        // Only send when actually aiming at a slot of an in-range target.
        if (!trig || bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        final UUID targetId = bestTarget.getUUID();
        // Slot index 60 sends KNOCK_AFK. Every other slot sends PING_SLOT with that slot index.
        final HoloState.Action action = (bestHit.hoveredSlot == 60)
            ? HoloState.Action.KNOCK_AFK
            : HoloState.Action.PING_SLOT;
        // Throttle: KNOCK_AFK is per-target (20s); PING_SLOT is a shared global throttle (1.2s).
        if (action == HoloState.Action.KNOCK_AFK) {
            final Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // A knock is dropped if one went to this target less than 20000 ms ago; requiring now
            // >= prev lets a send through when the clock has moved backwards. Example: with a
            // previous knock at 50000, now 65000 is dropped and now 70000 is sent and recorded.
            if (prev != null && now >= prev && now - prev < 20000L) {
                return;
            }
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Pings share one timestamp across all targets. With the last ping at 10000, now 10800
            // (800 < 1200) is dropped and now 11200 is sent. A clock earlier than the stored time
            // also sends. The timestamp is updated before the packet goes out.
            if (now < lastPingSentMs || now - lastPingSentMs >= 1200L) {
                lastPingSentMs = now;
            } else {
                return;
            }
        }
        // Held-item hint: only for pings, and only when sneaking or using the ping key.
        String itemKey = "";
        if (action == HoloState.Action.PING_SLOT
            && (keyTrig || mc.options.keyShift.isDown())) {
            // Knocks and plain right-clicks without sneaking send an empty item key.
            itemKey = HoloCapture.heldGhostHint(mc.player);
        }
        sender.send(StatusMessages.holoInteract(
            new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        // Local feedback banner so the action is visible immediately.
        final String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
            ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));

        // Confirmation sound, if enabled and the sound manager is available.
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
            && mc.getSoundManager() != null) {
            // Pitch 1.65 at volume 0.18 differs from the incoming-event sounds in
            // handleServerMessage, so sent and received feedback are told apart.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
        }
    }

    private static void trackInput(final Minecraft mc, final StatusClient client, final long now) {
        // The idle tracker receives the current yaw and pitch on every tick.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        // Holding any movement, jump, sneak, attack or use key marks input on every tick it is
        // held, not just on the press.
        if (mc.options.keyUp.isDown()
            || mc.options.keyDown.isDown()
            || mc.options.keyLeft.isDown()
            || mc.options.keyRight.isDown()
            || mc.options.keyJump.isDown()
            || mc.options.keyShift.isDown()
            || mc.options.keyAttack.isDown()
            || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        final Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // Any change of the chat text counts as input.
        final String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        final double mx = mc.mouseHandler.xpos();
        final double my = mc.mouseHandler.ypos();
        // Mouse motion counts only while a screen is open and only beyond half a unit on either
        // axis. The first sample, with its NaN baseline, never counts.
        if (screen != null && !Double.isNaN(lastMouseX)
            && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // The baseline updates every tick, even with no screen open. The first tick with a screen
        // therefore compares against the previous tick's position rather than an older one.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Gates the overhead status. It returns NONE outside a world, when the core has no status,
     * when team name-tag rules hide the target, or when shouldShowOverhead rejects the camera,
     * visibility, mount, sneak and distance inputs. The local player skips the team and
     * invisibility checks.
     */
    public static PlayerStatus statusToRender(final Player target) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        final StatusClient client = core();
        final PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        final boolean isSelf = (target == mc.player) || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }
        final boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        final boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        final boolean spectator = target.isSpectator();
        final boolean hasPassengers = target.isVehicle();
        final boolean sneaking = target.isDiscrete();
        final double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowOverhead(
            status, ClientAccess.hideGui(mc),
            isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking,
            distSq
        )) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Status to use for arm poses. Returns {@link PlayerStatus#NONE} when the
     * Arm-Poses setting is off, for the local player in first person, for
     * invisible or spectating targets, and beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(final Player target) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        final StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        final boolean isSelf = (target == mc.player) || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        // && binds tighter than ||, so spectators are excluded even when they are the local
        // player, while invisibility applies only to others.
        if (!isSelf && target.isInvisibleTo(mc.player) || target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        // Distance cap: no pose override for targets beyond the view distance.
        final int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Squared comparison: VIEW_DISTANCE 32 rejects targets whose squared distance exceeds
        // 1024, i.e. beyond 32 blocks.
        if (target.distanceToSqr(mc.player) > (double) maxDist * (double) maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /**
     * Follows name-tag visibility. A target with no team always shows, NEVER hides,
     * HIDE_FOR_OTHER_TEAMS shows only to a viewer on an allied team, HIDE_FOR_OWN_TEAM shows to a
     * viewer with no team or a non-allied team, and any other value shows. A null viewer counts as
     * teamless.
     */
    public static boolean isTeamNameVisible(final Player target, final Player viewer) {
        final Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        final Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        final Team.Visibility vis = team.getNameTagVisibility();
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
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
     * Returns the projection to render for the target, or
     * {@link HoloState.Projection#EMPTY} if any gate trips. Uses the same
     * gate set as {@link #statusToRender(Player)}, applied via
     * {@code shouldShowHolo}.
     */
    public static HoloState.Projection holoToRender(final Player target, final PlayerStatus status, final long now) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        final StatusClient client = core();
        final HoloState.Projection proj = client.projectionOf(
            target.getUUID(), status, now);
        if (proj.isNone()) {
            // No projection: drop the fallback entry so the next one starts fresh.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        // Applies the same team and visibility inputs as statusToRender, but the final decision
        // goes to shouldShowHolo, which also receives the projection.
        final boolean isSelf = (target == mc.player) || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        final boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        final boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        final boolean spectator = target.isSpectator();
        final boolean hasPassengers = target.isVehicle();
        final boolean sneaking = target.isDiscrete();
        final double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowHolo(
            status, proj,
            ClientAccess.hideGui(mc),
            isSelf, thirdPerson, invisible, spectator,
            hasPassengers, sneaking, distSq
        )) {
            // Dropping the fallback timestamp here means projectionShownSince restarts its clock
            // when the projection becomes visible again.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Time since which the projection of {@code playerId} has been shown.
     * Uses the core's value when available; otherwise falls back to a
     * client-local timestamp recorded on first call.
     */
    public static long projectionShownSince(final UUID playerId, final long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is passed as the default, so any non-negative answer is a live core value, and it
        // also discards the local fallback.
        final long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // Fallback: record the first time seen and return it.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Currently-hovered slot index for {@code playerId} (-1 if none). */
    public static int hoveredSlotFor(final UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        final Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * Most recent active world {@link HoloState.Event} for {@code playerId},
     * or {@code null}.
     */
    public static HoloState.Event latestWorldEvent(final UUID playerId, final long now) {
        if (playerId == null) {
            return null;
        }
        final var events = core().activeWorldEvents(playerId, now);
        // Takes the last element of the core's active-event list; an empty list yields null.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Wobble tilt (radians) for {@code playerId} derived from the
     * latest active KNOCK event. Returns 0 if none.
     */
    public static float holoWobbleRad(final UUID playerId, final long now) {
        if (playerId == null) {
            return 0F;
        }
        final var events = core().activeWorldEvents(playerId, now);
        // Scanned from the end, so the latest KNOCK_AFK wins even if pings follow it. Its age is
        // clamped at zero when the creation time lies ahead of now.
        for (int i = events.size() - 1; i >= 0; i--) {
            final HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0F;
    }

    /** Read-only accessor of {@link #aimedTarget}. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** Read-only accessor of {@link #aimedSlot}. */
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
     * Resolves a UUID to a display name: the loaded player entity first, then
     * the tab-list display name, then the profile name. Falls back to
     * {@code '?'}.
     */
    public static String playerName(final Minecraft mc, final UUID id) {
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.level != null) {
            final Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                return p.getName().getString();
            }
        }
        if (mc != null && mc.getConnection() != null) {
            final PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                final Component display = info.getTabListDisplayName();
                if (display != null) {
                    final String text = display.getString();
                    // An empty tab-list name falls through to the profile name instead of
                    // returning a blank string.
                    if (text != null && !text.isEmpty()) {
                        return text;
                    }
                }
                // The profile is held as Object and its name is read reflectively, so either a
                // name() or a getName() accessor works.
                final Object profile = info.getProfile();
                if (profile != null) {
                    final String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) {
                        return resolved;
                    }
                }
            }
        }
        return "?";
    }

    /**
     * Best-effort profile name lookup via reflection: tries {@code name()}
     * first, then {@code getName()}. Returns {@code null} on failure.
     */
    private static String readProfileName(final Object profile) {
        try {
            final Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cached method is reused only for the same profile class; otherwise name() is
            // tried, then getName(). If neither exists, the NoSuchMethodException is caught below
            // and null is returned.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (final NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            final Object result = m.invoke(profile);
            // A non-String result also yields null, which lets playerName fall back to '?'.
            return result instanceof String s ? s : null;
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Outgoing transport installed through useSender. It receives fully encoded packets from
     * pollSend, pollProjectionSend and StatusMessages.holoInteract.
     */
    public interface PacketSender {
        void send(byte[] data);
    }
}
