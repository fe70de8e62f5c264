/*
 * Drives the client half of the player-status feature on this loader. Each client tick reads keys
 * and input, resets state when entering or leaving a world, and composes the local player's status
 * and hologram projection. It then hands any encoded packets to the installed PacketSender.
 * Incoming server bytes are moved to the client thread and may raise an action-bar banner and
 * chime when an event targets the local player. Renderers call the static query methods to learn
 * what to draw, and those answers come from the shared StatusClient plus static fields that tick
 * keeps current. init and useSender must run before the first core() or tick call, or config
 * loading and sending never happen.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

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

/** Client-side status and hologram logic for this loader. */
public final class ClientSide {

    /**
     * Ticks between config reload checks; with the counter in tick, reloadIfChanged runs on
     * in-world ticks 40, 80, 120 and so on.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The single StatusClient shared by every static method here; it is started lazily by core(),
     * so reach it through core() rather than directly.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Counters bumped by the markOverheadDrawn/markHoloDrawn hooks and read back by the
     * diagnostics getters; atomic so increments from any thread are not lost.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /** Latest hovered projection slot per rendered player. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /** Raycast-targeted projection slot — feeds the click-to-ping interaction. */
    private static UUID aimedTarget;
    /**
     * -1 means no slot is aimed; set together with aimedTarget by updateHoloInteraction and
     * cleared on world change.
     */
    private static int aimedSlot = -1;
    /** Client-local knock throttle: per-target last-sent ms. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Time of the last ping sent to any target: one shared flood guard, unlike the per-target
     * knock map.
     */
    private static long lastPingSentMs;
    /**
     * Previous tick's use-key state, kept so a held right-click fires one interaction on its press
     * edge rather than on every tick.
     */
    private static boolean lastHoloRightClickDown;

    /**
     * Config folder from init; core() resolves the properties file inside it on first use.
     */
    private static Path configDir;
    /**
     * Outgoing channel; while it is null, tick and updateHoloInteraction drop every packet they
     * would send.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    /**
     * Guards the one-time CORE.start in core(). It is set even when configDir is null, so an init
     * after the first core() call never starts the client.
     */
    private static boolean started;
    /**
     * World-presence flag from the previous tick; its transitions trigger the per-world resets in
     * tick.
     */
    private static boolean wasInWorld;
    /**
     * Previous-tick snapshots compared in trackInput; a change in any of them counts as player
     * input. The mouse starts as NaN so the first sample never counts as movement.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counter for the reload check; it increments only on ticks spent in a world, because tick
     * returns early otherwise.
     */
    private static int ticks;

    /**
     * Static holder only; never instantiated.
     */
    private ClientSide() {}

    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /**
     * Synchronized so concurrent first calls start the core exactly once; later calls just return
     * CORE.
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
     * Null payloads are ignored. Off the client thread the message is queued with mc.execute and
     * handled later; on it, it is handled immediately.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // State and GUI touches must happen on the client thread, so hop there first.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
            return;
        }
        handleServerMessage(mc, data);
    }

    /**
     * Feeds the bytes to the core, which returns an event or null. The ping banner shows only for
     * an event whose target equals the local UUID, while a level is loaded and ALLOW_HOLO_PINGS is
     * true. The chime also needs HOLO_SOUND; knocks play at pitch 1.15 and other actions at 1.45,
     * both at volume 0.35.
     */
    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        // The core call happens even when localId is null, so messages are still processed without
        // a local player; only the feedback below needs the id.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // An event aimed at our own hologram: notice on the action bar + a soft chime,
        // gated by opt-in + the sound toggle.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.level == null) {
            return;
        }
        ClientSettings settings = core().settings();
        // Boolean.TRUE.equals treats a missing or null setting as off, the same pattern used for
        // every toggle here.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
        }
    }

    /**
     * Runs once per client tick. The settings key is handled first so it works outside a world.
     * World entry and exit resets follow, then input tracking before status composition so idle
     * state is current. Status and projection sends come next, then hologram interaction, the tab
     * list and the periodic reload.
     */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drains every queued press; presses made while another screen is open are discarded, not
        // kept for later.
        while (settingsKey != null && settingsKey.consumeClick()) {
            // Only open settings when no other screen is showing.
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Out of a world the reset runs once, on the transition, and every later tick returns here
        // doing nothing more.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The same reset on entering, so state held from before this world is cleared before the
        // first in-world update.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        // Own status combines the detected screen activity, window focus and voice-chat mic and
        // sound state. It is stored under the local UUID so the local player renders through the
        // same lookup as everyone else.
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.player.getUUID(), own, now);

        // pollSend returns null when nothing needs sending this tick, so the core alone decides
        // when a status packet goes out.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // Re-capture own projection every tick, respecting the projections toggle;
        // OFF publishes an explicit EMPTY.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        // sendSlots only matters inside capture; with projections off it has no effect.
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        HoloState.Projection ownProj =
                sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        // Hologram hover and click interactions (ping a slot, knock an AFK player).
        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // Pre-increment, so the first check happens on the 40th in-world tick, not the first.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /** Drop all per-world hologram state. */
    private static void resetHoloState() {
        // Also restarts HoloCapture's pulse and clears the shown-since fallbacks, so hologram
        // timers start fresh in the new world.
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    /** Client-side "shown since" fallback — see {@link StatusClient#projectionShownSinceMs}. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /** Raycast the camera against rendered projections: publish the hovered slot, pick the
     *  aimed icon, and on an interaction click send one HOLO_INTERACT + a local
     *  confirmation banner. */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared every tick and refilled with at most one entry, the nearest hit, so stale hovers
        // never linger.
        HOVERED_SLOTS.clear();
        // Interaction needs no open screen, a non-spectator local player and HOLO_PROJECTIONS on.
        boolean canInteract = ClientAccess.screen(mc) == null
                && !mc.player.isSpectator()
                && Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS));
        if (!canInteract) {
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            // Still consume queued presses so they don't fire the instant a GUI closes.
            while (holoPingKey != null && holoPingKey.consumeClick()) {/* swallow */}
            return;
        }

        // The ray origin uses the feet X and Z with the eye height as Y.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        // Yaw and pitch to a unit direction: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0,
        // 0); pitch -90, looking up, gives (0, 1, 0).
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Base reach is 4.5 blocks, lowered below to the distance of a targeted block.
        double maxReach = 4.5;
        // A block in front of the hologram limits the reach: never aim through geometry.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Icon scale percent becomes a factor floored at 0.5: 150 gives 1.5, while 30 gives 0.5
        // instead of 0.3, so the divisions below never use a tiny or zero factor.
        double sFactor = Math.max(0.5,
                client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);

        // bestDist starts at maxReach, so only hits strictly closer than the reach limit can win,
        // and across players the nearest real-world hit is kept.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            // Self is skipped by identity and by UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Uses the same visibility rules as rendering, so only holograms that would actually
            // be drawn can be hit.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis b = HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // The hologram is drawn scaled by the icon scale, so the eye is inverse-scaled
            // about the basis center before testing the unscaled slot layout.
            double sEyeX = b.cx + (eyeX - b.cx) / sFactor;
            double sEyeY = b.cy + (eyeY - b.cy) / sFactor;
            double sEyeZ = b.cz + (eyeZ - b.cz) / sFactor;
            // Example: at factor 1.5, an eye 3 blocks from the basis center is treated as 2 blocks
            // away. The direction stays unchanged, and the reach shrinks by the same factor.
            HoloGeometry.Hit h = HoloGeometry.raycast(b, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr,
                    maxReach / sFactor);
            if (h != null) {
                double realDist = h.distance * sFactor; // back to true-world distance
                // A scaled hit distance of 2 at factor 1.5 is 3 real blocks, compared against the
                // best so far and the block-limited reach.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = h;
                    bestTarget = p;
                }
            }
        }

        // A hit whose hoveredSlot is negative aims at nothing and clears the aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // Drains all queued ping-key presses; several presses in one tick still yield a single
        // interaction.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        // Right-click also triggers when the main hand is empty or while sneaking;
        // edge-detected on the raw use-key state.
        boolean useDown = mc.options.keyUse.isDown();
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Stored before the early return below, so a press that finds no target still uses up its
        // edge and holding the key does not fire later.
        lastHoloRightClickDown = useDown;
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null
                || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }
        UUID targetId = bestTarget.getUUID();
        // Slot 60 is the knock target; every other slot is pinged.
        HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            // A knock on the same target is refused for 20000 ms after the last one: sent at
            // 100000, the next is allowed from 120000. If the clock moves backwards (now < prev),
            // the cooldown does not block.
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            if (prev != null && now >= prev && now - prev < 20000L) {
                return; // knock cooldown per target
            }
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Ping flood guard.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                return;
            }
            // One ping per 1200 ms across all targets. The stamp updates only when a ping is
            // actually sent, and a backwards clock also passes the check.
            lastPingSentMs = now;
        }
        // Keyed or sneaking pings carry a hint for the held item; otherwise empty.
        String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                ? HoloCapture.heldGhostHint(mc.player) : "";
        // The packet carries target, action, slot and hint. The local banner and a quieter, higher
        // chime (pitch 1.65, volume 0.18) confirm the send without waiting for the server.
        sender.send(
                StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
        String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc,
                action == HoloState.Action.KNOCK_AFK ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            mc.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
        }
    }

    /**
     * Reports activity to the idle tracker. Look angles go in every tick. An input mark goes in
     * for any held movement or action key, a screen change, a chat-text change, or mouse movement
     * over 0.5 pixels on either axis while a screen is open.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Angles are passed unconditionally; comparing them is left to the tracker.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());

        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }

        Screen screen = ClientAccess.screen(mc);
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }

        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse motion counts only inside screens, and the NaN check skips the first sample.
        // Positions are saved even with no screen open, so movement made before opening one is not
        // counted.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** The overhead status for this player this frame, after every client-side rule. */
    public static PlayerStatus statusToRender(Player target) {
        // Filters run in order: missing level or player, no status, team name-tag visibility for
        // others, then the core's shouldShowOverhead. That last rule gets the camera mode,
        // invisibility, spectator, passenger and sneak flags, hideGui and the squared distance.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }

        // Identity or a UUID match both count as self, so a separate Player instance carrying the
        // local UUID is still treated as self.
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }

        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);

        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * The status whose activity may drive arm poses. NONE unless the ARM_POSES setting is
     * on; the local player only outside first person. Suppressed for invisible players
     * (other than self), spectators, and beyond VIEW_DISTANCE. Team name-tag visibility
     * and hideGui do not apply here.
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
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        // && binds tighter than ||, so this reads (not self and invisible) or spectator;
        // spectators are hidden even when the target is self.
        if (!isSelf && target.isInvisibleTo(mc.player) || target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compared on squared distance: VIEW_DISTANCE 32 allows distSq up to 1024. The cast to
        // double keeps the square out of int arithmetic.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** Vanilla name-tag visibility rules for the target's team as seen by the viewer. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // No team means always visible. NEVER hides from everyone, HIDE_FOR_OTHER_TEAMS shows only
        // to allied or teamless viewers, HIDE_FOR_OWN_TEAM shows only to teamless or non-allied
        // viewers, and any other value shows. Example: a target with HIDE_FOR_OWN_TEAM and a viewer
        // on the same team are allied, so the tag is hidden.
        Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility vis = team.getNameTagVisibility();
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

    /** Diagnostics hook: overhead icon draws since start. */
    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * The projected hologram for this player this frame, after every client rule; empty
     * without a non-NONE status or when the visibility rules hide it.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        // Same rule chain as statusToRender, but ending in shouldShowHolo. When the core has no
        // projection, or its rule hides it, the player's fallback shown-since stamp is dropped so
        // the clock restarts on reappearance. The team-visibility exit leaves the stamp in place.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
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
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** The "shown since" clock for the projection — core's value when known, else a
     *  locally stamped first-seen time. */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is the not-known sentinel; a nonnegative core value wins and any local stamp is
        // dropped. Otherwise the first call stamps now and later calls return that same time:
        // asked first at 5000 and again at 7000, both return 5000.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The projection slot the hologram raycast is aiming at for this player (-1 = not
     *  aimed). */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        // Reads the map refilled each tick by updateHoloInteraction; every player except the
        // nearest hit gets -1.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot.intValue();
    }

    /** Newest active hologram world event on this player, or null. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last element of the active list as the newest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Clock off the newest knock.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** The player the local crosshair is aiming at, or null — the click target. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** The projection slot under the crosshair, or -1 — the click payload slot. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    /** Diagnostics hook: hologram panels drawn since start. */
    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /**
     * Lookup order: the loaded entity's name, then a non-empty tab-list display name, then the
     * profile name read reflectively. "?" is returned when none of these apply or the id is null.
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                return p.getName().getString();
            }
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                // Tab display name first, reflected profile name second.
                Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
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
     * Cache of the resolved accessor and the class it was resolved for; a profile of a different
     * class triggers a fresh lookup and replaces both.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /** The profile's name via name() or getName(), resolved reflectively and cached.
     *  Null on failure. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            if (m == null || profileNameOwner != cls) {
                try {
                    // name() is tried first. If neither accessor exists, getName's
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
            // Non-String results also yield null, which playerName treats as unresolved.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Sends an encoded packet to the server. */
    public interface PacketSender {
        /**
         * Receives fully encoded packets from tick and updateHoloInteraction; it is called on the
         * client thread during a tick.
         */
        void send(byte[] packet);
    }
}
