/*
 * Runs the client side of player statuses as static state shared by tick, network and render
 * calls. Each client tick it detects the local player's activity and input, builds and sends its
 * own status and holo projection through the installed sender, raycasts the crosshair against
 * other players' holos to find a hovered slot and send pings or knocks, and updates the tab list.
 * Renderers call the query methods per player, which apply team visibility and the core's show
 * rules. The core starts lazily and reads config from the directory passed to init, so init must
 * run before the first core() call. Inbound server packets are moved onto the client thread before
 * they reach the core.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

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

/**
 * One-per-process client controller. Owns the shared {@link StatusClient} core and exposes the
 * tick / message / render integration points called by the loader's client events.
 */
public final class ClientSide {

    /** Re-check config every N ticks. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The single core instance. Entry points reach it through core(), so the config is loaded
     * before the core is first used.
     */
    private static final StatusClient CORE = new StatusClient();

    /** Incremented by the overhead renderer each time something is drawn (for diagnostics),
     *  and by the holo renderer the same way for holo projections. */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /**
     * Both counters only ever increase. They are changed only through markOverheadDrawn and
     * markHoloDrawn and read through the matching getters.
     */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();

    /** Hovered slot per target from the local aim pass. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Time each target was last knocked, which enforces the 20 second per-target knock cooldown.
     * It is cleared whenever the player enters or leaves a world.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /** Locally tracked projection start times, used when the core has none. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    // Cached reflection lookup for the profile name accessor, resolved lazily from playerName.
    private static volatile Method profileNameMethod;
    /**
     * profileNameOwner records which class the cached method was looked up on, so a profile of a
     * different class triggers a fresh lookup.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * When this is still null at the first core() call, the core is marked started without loading
     * any config file.
     */
    private static Path configDir;
    /**
     * While this is null, outbound status, projection and interact packets are dropped.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Result of the latest aim pass. It is null and -1 whenever no holo slot is under the
     * crosshair.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a held right click fires only once, on the press
     * edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * A single ping throttle shared by all targets. Its initial 0 lets the first ping through,
     * because now - 0 is far above 1200.
     */
    private static long lastPingSentMs;

    /**
     * Guarded by the synchronized core().
     */
    private static boolean started;
    /**
     * Tracks moves into and out of a world, so the resets run once per move rather than every
     * tick.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no earlier sample exists, so the first tick never counts mouse movement as input.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts in-world ticks only, because tick() returns earlier while the player is outside a
     * world.
     */
    private static int ticks;

    /**
     * The class has only static members.
     */
    private ClientSide() {
    }

    /** Config root. Set before the first use of {@link #core()}. */
    public static void init(Path config) {
        // Only the directory is stored here. core() appends the properties file name.
        configDir = config;
    }

    /** Wire outbound packets to the loader's channel. */
    public static void useSender(PacketSender newSender) {
        sender = newSender;
    }

    /** The settings keybind. */
    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    /** Holo-ping keybind. */
    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /** The shared client core; started (config) on first use. */
    public static synchronized StatusClient core() {
        // The flag is set before start is called, so a start is attempted at most once and a later
        // call never retries.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Handle an inbound (server→client) raw packet on the client thread. */
    public static void onServerMessage(byte[] data) {
        // Null packets are ignored.
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Off the client thread, the packet is queued with execute. Without a Minecraft instance,
        // it is handled right away on the calling thread.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId is null when no player is loaded. The core still receives and processes the
        // message in that case.
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Only events aimed at the local player, while a level is loaded, go on to show a banner
        // or play a sound.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.level == null) {
            return;
        }
        ClientSettings settings = core().settings();
        // Boolean.TRUE.equals makes a missing or null setting count as off.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // A knock plays at a lower pitch (1.15) than a slot ping (1.45). Both play at volume
            // 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /**
     * Clears all per-session holo data, including the pulse in HoloCapture. It runs on both
     * entering and leaving a world.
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

    /** Drive the aim+input pass, send our status, and decorate the player list. */
    public static void tick(Minecraft mc) {
        // core() is called first, so the config loads even before any world is joined.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drains every queued settings press. The screen opens only when no other screen is
        // showing, and this works outside a world too.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // With no level, player or connection, the core, holo state and tab list are reset once on
        // leaving the world, and the rest of the tick is skipped.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The same reset runs on entering a world, so statuses from a previous session are not
        // shown.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Input is recorded before the status is composed, so idle detection sees this tick's
        // activity.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);

        // The own status is stored locally, so the local player's overhead shows without waiting
        // for the server.
        client.setStatus(mc.player.getUUID(), own, now);
        // A null packet means the core has nothing to send this tick.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // When projections are disabled, EMPTY is still stored and polled, so the core sees the
        // projection as turned off.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Runs after the own projection is stored, and before the tab list is updated.
        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // Checks the config every 40 ticks, which is two seconds at the standard 20 ticks per
        // second.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared every tick, so renderers only see the hover from the current aim pass.
        HOVERED_SLOTS.clear();
        // While a screen is open, the player is spectating or holos are off, queued ping presses
        // are drained so they cannot fire later. The right-click edge state is also reset.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // discard queued presses
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        // Unit look vector from yaw and pitch in degrees. Yaw 0 with pitch 0 gives (0, 0, 1).
        // Pitch -90, looking straight up, gives dirY = 1.
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Default reach in blocks.
        double maxReach = 4.5;
        // A targeted block in front of the holo cuts the reach short.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            // For example, a targeted block 3 blocks away cuts the reach from 4.5 to 3.
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Holos are drawn scaled by the icon scale; raycast in unscaled holo space.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        // sFactor is ICON_SCALE as a fraction, floored at 0.5, so 150 gives 1.5 and 20 gives 0.5.
        // bestDist starts at the reach, so only hits closer than every earlier one are kept.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;

        for (Player p : mc.level.players()) {
            // The local player is skipped, matched by reference or by UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Uses the same visibility rules as drawing, so only holos that are actually shown can
            // be aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // The eye is scaled toward the holo centre by 1/sFactor. The direction is left
            // unchanged, because a uniform scale keeps it. With sFactor 2, an eye 4 blocks from
            // the centre becomes 2 blocks away, and the reach becomes 2.25.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr,
                    maxReach / sFactor);
            if (hit != null) {
                // The hit distance is converted back to world units. The nearest hit across all
                // players wins, and on a tie the earlier player is kept.
                double realDist = hit.distance * sFactor;
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A hit with a negative hoveredSlot counts as no aim at all.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // All queued presses are drained, so at most one interaction is sent per tick.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // Fires only on the press edge, and only with an empty main hand or while sneaking, so
        // normal item use with a held item does not send a ping.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // Slot index 60 maps to a knock. Every other slot sends a slot ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Per-target knock cooldown. With prev = 100000 and now = 115000 the gap is 15000,
                // so the knock is skipped. A clock that jumps backwards (now < prev) is always
                // allowed.
                if (prev == null || now < prev || now - prev >= 20000L) {
                    LAST_KNOCK_SENT_MS.put(targetId, now);
                } else {
                    return;
                }
            } else if (now < lastPingSentMs || now - lastPingSentMs >= 1200L) {
                lastPingSentMs = now;
            } else {
                return;
            }
            // The held-item hint is attached only to slot pings triggered by the ping key or made
            // while sneaking. Otherwise an empty key is sent.
            String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.player)
                    : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(mc,
                    action == HoloState.Action.KNOCK_AFK
                            ? StatusText.holoKnockSent(targetName)
                            : StatusText.holoPingSent(targetName));
            // The confirmation sound is quieter and higher than the sound for a received ping.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
            }
        }
    }

    /** Gather input signals for idle detection (client knows input, not server). */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Rotation is reported every tick, and the idle tracker is given the current angles.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        // Any movement, jump, sneak, attack or use key held down counts as input.
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown()
                || mc.options.keyShift.isDown() || mc.options.keyAttack.isDown()
                || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching a screen counts as input. Screens are compared by
        // reference.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // A change in the chat text while typing counts as input.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse movement over 0.5 counts only while a screen is open. In-world camera movement is
        // covered by look().
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // The position is stored every tick, so closing a screen does not later register one large
        // jump.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** The status the renderer should show for {@code target}, or NONE to hide. */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        // The target counts as the local player when it is the same object or has the same UUID.
        boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!self && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE; // team-aware: honour scoreboard nameTagVisibility (no reveal)
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !self && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        // The final decision is delegated to the core with every view fact. Distance is passed
        // squared.
        return client.shouldShowOverhead(status, ClientAccess.hideGui(mc), self, thirdPerson, invisible, spectator,
                hasPassengers, sneaking, distSq) ? status : PlayerStatus.NONE;
    }

    /**
     * Status for arm poses. Ignores HUD hiding, but still checks the arm-pose setting, own first
     * person view, invisibility, spectator mode and view distance.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // The local player's own arm pose is hidden in first person.
        if (self && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        if (!self && target.isInvisibleTo(mc.player)) {
            return PlayerStatus.NONE;
        }
        if (target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // The cast makes the product a double, so a large setting cannot overflow int. With
        // VIEW_DISTANCE 32 the limit is 1024, so a target 33 blocks away (1089) is hidden.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        // Unlike statusToRender, there is no team visibility check and no HUD-hidden check here.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** Scoreboard nameTagVisibility gate. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        net.minecraft.world.scores.Team team = target.getTeam();
        // A target without a team is always visible.
        if (team == null) {
            return true;
        }
        net.minecraft.world.scores.Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        net.minecraft.world.scores.Team.Visibility vis = team.getNameTagVisibility();
        if (vis == net.minecraft.world.scores.Team.Visibility.NEVER) {
            return false;
        }
        // Visible only to an allied viewer or a viewer with no team.
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        // Visible unless the viewer is allied. A viewer with no team always sees it.
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        return true; // ALWAYS
    }

    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /** The holo projection to render for {@code target}, or EMPTY to hide.
     *  {@code status} is that player's current status. */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        // The projection comes from the core and is checked against the status passed in.
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // Dropping the fallback start time means a holo that reappears later starts its timer
            // again.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        boolean self = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!self && !isTeamNameVisible(target, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY; // team-aware visibility, same as overhead
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !self && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        // Same inputs as the overhead check, plus the projection itself.
        boolean ok = client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), self, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq);
        if (!ok) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** When {@code playerId}'s projection started showing; falls back to a locally tracked start
     *  time when the core has none. */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id is treated as having just started.
        if (playerId == null) {
            return now;
        }
        // -1 is the "none" marker. When the core has a time, it wins and the local fallback is
        // discarded.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call records now. Later calls return that same time until holoToRender hides
        // the holo or the holo state is reset.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** GUI slot index under the local crosshair for {@code playerId}'s holo, or -1 if none. */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        // A missing entry reads as -1, the same value as no hover.
        return slot == null ? -1 : slot;
    }

    /** Latest active world event for {@code playerId}'s holo, or null. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last entry in the core's list is taken as the latest.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Knock wobble angle (radians) from the latest active knock event's creation time. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walks from newest to oldest and uses the first knock found. An age below zero, from a
        // creation time in the future, is clamped to 0.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Last aimed target UUID, or null. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** Last aimed GUI slot index, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Display name of {@code id}: the loaded player's name, else the tab-list display name,
     *  else the profile name, else {@code "?"}. */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) {
            return "?";
        }
        // Player loaded in the current level.
        if (mc != null && mc.level != null) {
            // A loaded entity's name is preferred over tab-list data.
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                return p.getName().getString();
            }
        }
        // Tab-list display name, then the profile name if that is missing or empty.
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                // An empty display name falls through to the profile name.
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is held as Object and read through reflection in readProfileName.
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

    /** Read the name off a profile via reflection, trying {@code name()} then {@code getName()};
     *  the resolved method is cached per class. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The lookup runs again on first use or when the profile's class differs from the
            // cached one.
            if (m == null || profileNameOwner != cls) {
                try {
                    // If neither name() nor getName() exists, the second NoSuchMethodException
                    // reaches the outer catch and the result is null.
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A result that is not a String gives null, which makes playerName fall through to
            // "?".
            return result instanceof String s ? s : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Minimal outbound-packet sender, implemented by the loader channel. */
    public interface PacketSender {
        /**
         * Receives the fully encoded bytes produced by the core or by StatusMessages.
         */
        void send(byte[] packet);
    }
}
