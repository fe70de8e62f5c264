/*
 * Runs the client half of the status system once per tick: it lazily starts a shared StatusClient
 * and resets it whenever the player enters or leaves a world. It feeds the core input activity for
 * idle detection, composes the local status and hologram projection, and sends whatever packets
 * the core hands back through the installed PacketSender. Incoming server bytes are moved onto the
 * game thread and decoded by the core; when they target the local player they become an actionbar
 * banner and chime. Each tick also ray-casts from the local eye into every other player's
 * projection to find the hovered slot, which renderers read through hoveredSlotFor, aimedTarget
 * and aimedSlot, and which the ping key or a right-click turns into a rate-limited interact
 * packet. init, useSender and the key binders should run before the first tick, since core() only
 * tries to start once.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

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
 * Client-side glue for the forge-26 build. It owns the {@link StatusClient} core, tracks
 * local input for idle detection, ships the local status and hologram projection to the
 * server, and drives the hologram hover / ping interaction.
 */
public final class ClientSide {
    private ClientSide() {}

    /** Re-check the settings file this often (~2 s). */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Shared core holding statuses, projections, settings and the idle tracker; reach it through
     * core() so the start attempt has happened before use.
     */
    private static final StatusClient CORE = new StatusClient();

    /** Counts overhead-status renders. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();

    /** Counts activity-hologram draws. */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Hovered slot index per remote player UUID, refreshed in {@link #updateHoloInteraction} each tick. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();

    /** Last sent “knock” timestamp per target (ms). */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();

    /** Fallback shown-since time per player, used when the core has no shown-since time for the projection. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Paired with profileNameOwner: readProfileName reuses the cached method only while the
     * profile object's class equals that owner.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /**
     * Null until init runs; core() only starts the core when this is set at the time of its first
     * call.
     */
    private static Path configDir;
    /**
     * Null until useSender runs; every send site checks for null and drops the packet when no
     * sender is installed.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    /** Interact with a projection slot under the crosshair. */
    private static KeyMapping holoPingKey;
    /**
     * Currently hovered (target, slot) under the crosshair. Refreshed in
     * {@link #updateHoloInteraction} each tick. {@code null} target = nothing aimed at.
     */
    private static UUID aimedTarget;
    /**
     * -1 means no slot; it is always set together with aimedTarget.
     */
    private static int aimedSlot = -1;
    /**
     * True while {@code keyUse} (right mouse) was held last tick. Used to fire the
     * right-click ping on the press edge only (not on hold) when the player's main
     * hand is empty or they are sneaking.
     */
    private static boolean lastHoloRightClickDown;

    /** Cooldown on regular slot pings, shared across all targets. */
    private static long lastPingSentMs;

    /**
     * Set by core() on its first call whether or not configDir was known, so starting is attempted
     * exactly once.
     */
    private static boolean started;
    /**
     * Edge flag comparing this tick's in-world state with the last, so reset work runs once on
     * join and once on leave.
     */
    private static boolean wasInWorld;
    /**
     * Last seen screen, chat text and cursor position, used by trackInput to count a change as
     * activity; NaN mouse values mean no earlier sample, so the first tick never counts as a move.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Tick counter; every RELOAD_CHECK_TICKS-th in-world tick triggers a settings reload check.
     */
    private static int ticks;

    /** Sets the config folder that holds the settings file. */
    public static void init(Path config) {
        configDir = config;
    }

    /** The transport used to send packets to the server. */
    public static void useSender(PacketSender newSender) {
        sender = newSender;
    }

    /** Claims the “open settings” keybind (polled in {@link #tick}). */
    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    /** Claims the projection ping keybind (polled in {@link #updateHoloInteraction}). */
    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /** Lazily starts the client core on first use. */
    public static synchronized StatusClient core() {
        // started flips before start is called, and the method is synchronized, so concurrent or
        // repeated first calls never start the core twice.
        if (!started) {
            started = true;
            // With no config folder the core is returned unstarted, and because started is already
            // true a later init will not start it.
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** The server plugin message handler — applies a status/projection/event update from the server. */
    public static void onServerMessage(byte[] data) {
        // Null payloads are dropped before any thread hop.
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Hop to the game thread when called off it.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
            return;
        }
        handleServerMessage(mc, data);
    }

    /** Game-thread half of {@link #onServerMessage(byte[])}. */
    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null when no player is loaded; the core still applies the update, and the
        // event branch below is then skipped.
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        // ev may be null, in which case only the core's stored state changes.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // A server-relayed event targeted at the local player: show a banner in the
        // actionbar and play a soft chime, if hologram pings are allowed.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target())
                && mc.level != null) {
            ClientSettings settings = core().settings();
            // Boolean.TRUE.equals treats a null or false setting as off; returning skips both
            // banner and sound, although the core has already applied the message.
            if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
            // The chime uses pitch 1.15 for a knock and 1.45 for any other action, both at volume
            // 0.35.
            if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                    && mc.getSoundManager() != null) {
                // Slightly different notes for the two actions; volume stays low.
                float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
            }
        }
    }

    /** Clears all client-side caches for a fresh world/session. */
    private static void resetHoloState() {
        // Called on both world join and world leave, so no hover, aim, cooldown or shown-since
        // time carries over between sessions.
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        // Zero lets the first ping of a session through, since now minus 0 is far beyond the 1.2 s
        // window.
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    /** Called once per client tick: drive the status core and ship any update. */
    public static void tick(Minecraft mc) {
        // Usually the first caller of core(), so the core is started on the first client tick.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Open the settings GUI when its keybind is pressed (only when no other screen
        // is up, so it doesn't fight chat / inventory).
        while (settingsKey != null && settingsKey.consumeClick()) {
            // Each queued press is consumed even when a screen is open, so presses made over a
            // screen are discarded rather than replayed later.
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Missing level, player or connection all count as out of world; nothing is tracked or
        // sent then.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {                       // we just left a world — reset for the next one
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Reset on join too, so the session starts from the join time even if no leave was seen
        // before it.
        if (!wasInWorld) {                          // we just joined a world — start a session
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is recorded before the status is composed, so this tick's activity is already in
        // the idle tracker.
        trackInput(mc, client, now);

        // Activity is derived from the open screen, skipping screens listed in IGNORED_SCREENS.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        // A window without focus is passed as its own flag rather than as missing input.
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The local status is stored under the local UUID so self-render paths read it the same
        // way as remote statuses.
        client.setStatus(mc.player.getUUID(), own, now);

        // pollSend returns null when nothing needs sending this tick.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // Capture the local player's own hologram each tick (empty when sending
        // projections is off; slot contents only when slot sending is on) and ship it.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections off, EMPTY still goes through setProjection and pollProjectionSend, so
        // the local entry is replaced rather than left stale.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Refresh the per-player hovered-slot cache and drive the ping interaction.
        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // 40 ticks at the normal 20 ticks per second gives the roughly 2 s check; ticks only
        // advance past the world gate, so the first check is on the 40th in-world tick.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Per-tick hovered-slot lookup (ray-cast from the local player) and the ping
     * interaction. Hover updates {@link #HOVERED_SLOTS}; a trigger sends a
     * {@link HoloState.Interact} outbound. Disabled while a screen is open, while
     * spectating, or when hologram projections are off.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared first so every early return leaves no hover from an earlier tick; at most one
        // entry is put back below.
        HOVERED_SLOTS.clear();
        // A null HOLO_PROJECTIONS setting counts as off.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drop queued ping-key presses so they don't fire later, and reset the
            // right-click edge.
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // discard
            }
            aimedTarget = null;
            aimedSlot = -1;
            // Clearing the edge flag means a use button still held when this block ends counts as
            // a fresh press on the next active tick.
            lastHoloRightClickDown = false;
            return;
        }
        // The ray starts at eye height above the player's feet position.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        // Unit look vector from yaw and pitch in degrees: yaw 0 pitch 0 gives (0, 0, 1), yaw 90
        // gives (-1, 0, 0), and pitch 90 (looking down) gives (0, -1, 0).
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach cap for aiming at a slot, shortened further by a block in the way.
        double maxReach = 4.5;
        // A block under the vanilla crosshair caps reach at its distance, so a slot behind a wall
        // is not hovered; a block 2.0 away shortens reach from 4.5 to 2.0.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Starting best at maxReach means only strictly nearer hits are taken, so the nearest
        // player along the ray wins.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        // ICON_SCALE is a percentage floored at 0.5: 150 gives 1.5 and 30 gives 0.5, which also
        // keeps the divisions below away from zero.
        double sFactor = Math.max(0.5, (double) client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        for (Player p : mc.level.players()) {
            // Skips the local player by reference and by UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Reusing holoToRender means only projections that would actually be drawn can be
            // aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Ray-cast in unscaled hologram space, then scale the distance back.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            // The eye is pulled toward the basis center by the scale so the ray can be tested
            // against unscaled geometry with the same direction; with factor 2, an eye 3 blocks
            // from center becomes 1.5 and reach 4.5 becomes 2.25.
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(
                    basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) {
                continue;
            }
            // Multiplying back gives world blocks again: 2.0 unscaled at factor 1.5 is 3.0; the
            // second test also rejects anything past maxReach.
            double realDist = hit.distance * sFactor;
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }
        // A nearest hit that lands on the projection but on no slot (hoveredSlot below 0) counts
        // as nothing aimed; the trigger check below rejects it the same way.
        if (bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0) {
            aimedTarget = null;
            aimedSlot = -1;
        } else {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        }

        // Interaction triggers (any one fires):
        //   1. The hologram ping key.
        //   2. A fresh right-click press with an empty main hand or while sneaking.
        // KNOCK_AFK has a per-target cooldown; PING_SLOT has one global cooldown.
        boolean keyTrig = false;
        // All queued presses are drained each tick, so several presses in one tick still send at
        // most one interact.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // Fires only on the tick the use key goes from up to down, and only with an empty main
        // hand or sneak held; holding the button afterwards does nothing.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Stored on every active tick so the edge is tracked even when nothing is aimed.
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig)
                && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0
                && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // Slot index 60 selects a knock; every other hovered slot is a slot ping.
            HoloState.Action action =
                    bestHit.hoveredSlot == 60
                            ? HoloState.Action.KNOCK_AFK
                            : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // now >= prev lets a knock through if the wall clock went backwards; otherwise a
                // repeat knock on the same target within 20 s returns silently. With prev 1000,
                // now 15000 is blocked (14000 < 20000) and now 21000 passes.
                if (prev != null && now >= prev && now - prev < 20000L) {
                    return;
                }
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // PING_SLOT is rate-limited globally (all slots, 1.2 s) so holding or tapping
                // the ping key / RMB does not spam the target; KNOCK_AFK keeps its own 20 s cooldown.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // Attach a hint of the held item to slot pings sent via the ping key or
            // while sneaking; knocks never carry one.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.options.keyShift.isDown() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.player)
                    : "";
            // itemKey is the held-item hint only for key-triggered or sneaking slot pings, so a
            // right-click ping with an empty hand and no sneak carries an empty hint.
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            // Local feedback: actionbar banner and a soft ding.
            String targetName = bestTarget.getName().getString();
            // Local feedback plays once per interact, after the packet is handed to the sender.
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.getSoundManager() != null) {
                // Higher pitch and lower volume than the received-event chime in
                // handleServerMessage.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
            }
        }
    }

    /** Records this frame's look and any movement / screen / chat / mouse activity, feeding the idle tracker. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Raw yaw and pitch go to the idle tracker every tick; it decides what counts as looking
        // around.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());

        // Any of these keys held counts as input on every tick it stays down, not just on the
        // press.
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }

        Screen screen = ClientAccess.screen(mc);
        // Compared by reference, so opening, closing or switching screens each counts once as
        // input.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        String chat = ScreenDetector.chatText(screen);
        // Typing or clearing chat text counts as activity on each tick the text changes.
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        // Mouse-over-GUI activity: a screen is open and the cursor is actually moving.
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Cursor motion counts only while a screen is open and only past 0.5 on an axis, so tiny
        // jitter does not keep the player active.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Stored every tick, even with no screen open, so the first move after opening a screen is
        // measured from the real cursor position.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * The status to show on {@code target}'s label, or {@link PlayerStatus#NONE} if
     * nothing should be drawn. Remote players are also gated on the vanilla team
     * name-tag visibility; the rest is decided by {@link StatusClient#shouldShowOverhead}.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // Checked first so the remaining gates are skipped for players with no status.
        PlayerStatus s = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (s.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // The team gate applies only to other players; the local player's own label is never
        // hidden by team rules.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        // The core makes the final call from the hide-GUI flag, camera mode, these target flags
        // and the squared distance.
        if (!client.shouldShowOverhead(s, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return s;
    }

    /**
     * The status that should drive {@code target}'s arm pose, or {@link PlayerStatus#NONE}
     * when arm poses are off, the local player is in first person, the target is
     * invisible, a spectator, or beyond the view distance.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // The setting is unboxed directly, so ARM_POSES must hold a non-null value.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Only the local player's own pose is suppressed in first person; other targets still get
        // theirs.
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        if (!isSelf && target.isInvisibleTo(mc.player)) {
            // Match the overhead bubble — invisible players don't leak their status.
            return PlayerStatus.NONE;
        }
        if (target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        // VIEW_DISTANCE is compared squared and multiplied as a double so large values cannot
        // overflow int; with 32, a target at 33 blocks (1089 > 1024) gets NONE.
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        // Unlike statusToRender there is no team name-tag check here, and a NONE status from the
        // core is returned as is.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /**
     * Vanilla team name-tag visibility for {@code target} as seen by {@code viewer}.
     * Returns {@code true} when the nametag would be shown, so the status shows too.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // A target with no team always shows.
        Team team = target.getTeam();
        if (team == null) {
            return true; // no team → vanilla shows the nametag → so do we
        }
        Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility vis = team.getNameTagVisibility();
        // HIDE_FOR_OTHER_TEAMS shows only to teamless viewers and viewers on an allied team;
        // HIDE_FOR_OWN_TEAM shows to teamless viewers and unallied teams.
        if (vis == Team.Visibility.NEVER) return false;
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return viewerTeam == null || team.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        return true; // ALWAYS
    }

    /** Records one overhead-status render. */
    public static void markOverheadDrawn() {
        // Atomic, so increments from render calls on any thread are all counted.
        OVERHEAD_DRAWS.incrementAndGet();
    }

    /** Number of overhead-status renders since start. */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * The projection to float over {@code target}'s head, or {@link HoloState.Projection#EMPTY}
     * when it is absent or hidden by the team / visibility / distance gates.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        // A missing or NONE status returns EMPTY before the core is asked, so a player with no
        // status never gets a projection.
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // The fallback shown-since time is dropped whenever the projection is absent or gated
            // out by shouldShowHolo, so the next showing restarts its timer; the team gate below
            // returns without clearing it.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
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
        // The same gate inputs as statusToRender, decided by shouldShowHolo with the projection
        // included.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Wall-clock ms at which {@code playerId}'s hologram started showing. Prefers the
     * core's value; otherwise falls back to the first time this was asked.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id gets now, as for a projection that has just started.
        if (playerId == null) {
            return now;
        }
        // -1 is the default for an unknown time, so any non-negative value is taken as the core's
        // real time.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            // Once the core knows the time, the local fallback is discarded so the two values
            // cannot disagree later.
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call stores now and later calls return that same time until the entry is
        // removed here, in holoToRender or in resetHoloState; asked at 5000 and then at 8000, both
        // return 5000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * Slot index hovered by the local crosshair on {@code playerId}'s projection,
     * or {@code -1} when nothing is hovered. Reads the cache that
     * {@link #updateHoloInteraction(Minecraft, StatusClient, long)} refreshes
     * every tick.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        // Only the nearest aimed player has an entry, so every other UUID yields -1.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /**
     * Most recent active world-space interaction event for {@code playerId}, or
     * {@code null} if none. Delegates to {@link StatusClient#activeWorldEvents}.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element is taken as the most recent, relying on the core's list order.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Current wobble angle (radians) from the latest active knock on {@code playerId}; 0 when there is none. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walks from the end so the newest knock decides the angle; other actions never cause a
        // wobble.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // The age is clamped at 0 so an event stamped after now does not give a negative
                // age.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Player whose projection is under the local crosshair right now, or {@code null}. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** Slot under the local crosshair right now, or {@code -1}. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    /** Records one hologram draw. */
    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    /** Number of activity-hologram draws since start. */
    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /**
     * Display name for a player: the live player's name if loaded, else their
     * tab-list display name, else their profile name, else "?".
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) {
            return "?";
        }
        // A loaded player entity wins over tab-list data.
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                return p.getName().getString();
            }
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                // Prefer the tab-list display name over the raw profile name.
                Component display = info.getTabListDisplayName();
                // An empty display name is skipped rather than returned.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is handled as Object and read reflectively, so the name accessor is
                // found at run time.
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

    /** Cached reflective lookup of the profile name; tries {@code name()} and then {@code getName()}. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // Looked up again whenever the profile's class differs from the cached owner.
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first; getName() only when name() does not exist.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result, including null, maps to null so playerName falls back to "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Sends a plugin packet to the server. */
    public interface PacketSender {
        /**
         * Receives the finished byte payload built by StatusClient or StatusMessages; installed
         * through useSender.
         */
        void send(byte[] data);
    }
}
