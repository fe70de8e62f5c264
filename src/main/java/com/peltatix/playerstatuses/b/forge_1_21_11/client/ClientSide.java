/*
 * Connects the game client to one shared StatusClient. Every tick it tracks input for idle
 * detection, works out the local player's activity and sends the resulting status and optional
 * hologram projection through the registered PacketSender. It also raycasts other players'
 * holograms so that a key press or right-click can ping a slot or knock on an AFK player. Server
 * payloads are moved onto the client thread and fed into the same core, and render hooks query
 * statusToRender, statusForArmPose and holoToRender, which combine cached state with team and
 * visibility rules. All state is static, so init and useSender must run before the first core()
 * call, and entering or leaving a world resets both the core and the hologram state.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.scores.Team;

public final class ClientSide {
    /** How often, in ticks, the config file is checked for changes. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /** How many times the overhead icon render hook fired. */
    private static final java.util.concurrent.atomic.AtomicInteger OVERHEAD_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();
    /** How many times a hologram was rendered. */
    private static final java.util.concurrent.atomic.AtomicInteger HOLO_DRAWS =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Rebuilt on every tick by updateHoloInteraction: it is cleared first and then holds at most
     * one entry, the nearest hit player mapped to the slot under the crosshair. hoveredSlotFor
     * reads it.
     */
    private static final java.util.Map<java.util.UUID, Integer> HOVERED_SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Per-target time of the last Knock-AFK sent, used as a client-side cooldown. */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long> LAST_KNOCK_SENT_MS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Fallback start times for players whose projection start is not known to the core.
     * projectionShownSince fills it lazily, and entries are dropped when the core reports a live
     * time or when holoToRender hides the projection, so the timer restarts the next time the
     * projection shows.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long>
            FALLBACK_SHOWN_SINCE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The cached reflective accessor for the profile name and the class it was resolved on. The
     * two fields are written separately, so readProfileName resolves again whenever the stored
     * owner does not match the profile's class.
     */
    private static volatile java.lang.reflect.Method PROFILE_NAME_METHOD;
    private static volatile Class<?> PROFILE_NAME_OWNER;

    /**
     * The single core instance. core() starts it lazily at most once.
     */
    private static final StatusClient CORE = new StatusClient();

    /**
     * Receives the encoded payloads built by the core and StatusMessages. Callers skip sending
     * whenever no sender is registered.
     */
    @FunctionalInterface
    public interface PacketSender {
        void send(byte[] packet);
    }

    /**
     * Set by init. If it is still null when core() first runs, the core is never started with a
     * properties file.
     */
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    // Player and hologram slot currently under the crosshair.
    private static java.util.UUID aimedTarget;
    /**
     * -1 means that no slot is aimed at. It is reset together with aimedTarget.
     */
    private static int aimedSlot = -1;
    /**
     * The state of the use key on the previous tick, used for edge detection so that holding
     * right-click fires only once.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * One shared timestamp for all targets, unlike the per-target knock map. It starts at 0, so
     * the first ping always passes the cooldown.
     */
    private static long lastPingSentMs;

    private static boolean started;
    /**
     * Lets tick detect the transitions into and out of a world, so resets run once per transition
     * rather than on every tick.
     */
    private static boolean wasInWorld;
    /**
     * The last screen, chat text and mouse position seen by trackInput. Any change from these
     * counts as input.
     */
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the first mouse reading is never counted as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {}

    /**
     * Takes effect only if called before the first core() call. core() marks itself started even
     * when configDir is null, and after that it never starts the core.
     */
    public static void init(Path config) {
        configDir = config;
    }

    /**
     * May be left null. Outgoing packets are then dropped silently, and hologram interactions
     * return before applying any cooldown.
     */
    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    /** Binds the key that pings or knocks on the aimed hologram slot. */
    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /**
     * Synchronized so that the lazy start runs exactly once, even when render hooks call before
     * tick does. started is set before CORE.start, so a failed start is never retried.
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

    /** Handles a server payload on the client thread, scheduling it there when called from elsewhere. */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        // When there is no Minecraft instance, the message is handled inline and
        // handleServerMessage copes with mc being null.
        boolean offFrame = mc != null && !mc.isSameThread();
        if (offFrame) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        java.util.UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        // ev is null when the payload carries no hologram event. The core still absorbs the status
        // or projection data either way.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // A hologram event aimed at the local player shows a banner and, if enabled, a sound.
        if (ev != null && mc != null && localId != null && localId.equals(ev.target()) && mc.level != null) {
            ClientSettings settings = core().settings();
            if (java.lang.Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (java.lang.Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                        && mc.getSoundManager() != null) {
                    // Knock events play at a lower pitch than slot pings, so the two can be told
                    // apart by ear.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
                    mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
                }
            }
        }
    }

    /**
     * Clears every piece of per-session hologram state, including both cooldowns, so a new world
     * never inherits aim, hover or cooldown data from the last one.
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

    /**
     * Runs once per client tick. The settings key is handled first so it works even outside a
     * world. Input is tracked before the activity is composed, so the idle detector sees this
     * tick's input. The status and projection are stored locally before pollSend and
     * pollProjectionSend, which return null when nothing needs to go out.
     */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Consume the settings-key clicks unconditionally; only open the GUI when no other screen is open.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Requires a connection as well as a level and player, so loading screens without a
        // connection count as outside the world.
        boolean inWorld = mc.level != null && mc.player != null && mc.getConnection() != null;
        if (!inWorld) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world resets again as well, so state left from before the first world, or
        // from a missed leave, is dropped.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        // Attaches the hologram overlay to the current screen when needed.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        // The voice-chat flags are read fresh each tick and composed together with the window
        // focus.
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.player.getUUID(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }
        boolean sendProj = java.lang.Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = java.lang.Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections switched off, EMPTY is still stored and passed to pollProjectionSend
        // rather than being skipped.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // At the usual 20 ticks per second, this checks the config file about every two seconds.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Finds the hologram slot under the crosshair and, on a fresh trigger, sends a ping or knock
     * subject to the client cooldowns. While a screen is open, while spectating, or when
     * projections are off, it only drains clicks and clears the aim.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null
                || mc.player.isSpectator()
                || !java.lang.Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Drain queued clicks so they don't fire once interaction resumes.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The eye position uses the feet X and Z with the eye height. The direction comes from yaw
        // and pitch: yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives (0, -1, 0), straight
        // down.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // The reach is 4.5 blocks, cut down to the distance of any targeted block so holograms
        // behind it can't be aimed at. For example, a wall 2.0 blocks away limits maxReach to 2.0.
        double maxReach = 4.5D;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Scale the eye position around the hologram anchor instead of the reach, so hit distances
        // stay in world units regardless of the icon scale.
        double sFactor = java.lang.Math.max(0.5D,
                client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0D);
        // Starts at the reach, so only hits strictly nearer than the reach or a nearer hologram
        // can win. A worked scale example: ICON_SCALE 150 gives sFactor 1.5, and 30 is clamped up
        // to 0.5.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            // Skips the local player by both identity and UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Uses the same visibility gate as rendering, so a hologram that isn't drawn can't be
            // aimed at either.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis b = HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // Pulls the eye toward the anchor by 1/sFactor so the raycast runs in unscaled
            // hologram space. With sFactor 2, an eye 4 blocks from the anchor becomes 2 blocks
            // away, and the reach is divided the same way.
            double rEyeX = b.cx + (eyeX - b.cx) / sFactor;
            double rEyeY = b.cy + (eyeY - b.cy) / sFactor;
            double rEyeZ = b.cz + (eyeZ - b.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(b, rEyeX, rEyeY, rEyeZ, dirX, dirY, dirZ, pr,
                    maxReach / sFactor);
            if (hit == null) continue;
            // Converts the hit back to world units. For example, 1.5 at sFactor 2 is a real
            // distance of 3.0, which is compared across players.
            double realDist = hit.distance * sFactor;
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }
        // A nearer hit that lands outside any slot still wins the loop above. It therefore hides
        // farther holograms and leaves nothing aimed.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // All queued clicks are consumed, so several presses within one tick give a single
        // trigger.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }

        // A fresh right-click also triggers when the main hand is empty or while sneaking.
        boolean useDown = mc.options.keyUse.isDown();
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Updated before the early return so the edge detection stays correct on ticks without a
        // target.
        lastHoloRightClickDown = useDown;
        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0 || sender == null) {
            return;
        }

        java.util.UUID targetId = bestTarget.getUUID();
        // Slot 60 is the AFK slot.
        HoloState.Action action = bestHit.hoveredSlot == 60
                ? HoloState.Action.KNOCK_AFK
                : HoloState.Action.PING_SLOT;

        if (action == HoloState.Action.KNOCK_AFK) {
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // A knock at time t blocks further knocks on the same target until t+20000. If the
            // clock went backwards (now < prev), the cooldown is skipped instead of blocking.
            if (prev != null && now >= prev && (now - prev) < 20000L) {
                return; // Client-side knock cooldown per target.
            }
            // The stamp is recorded before sending, so even a knock whose send fails starts the
            // cooldown.
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // For example, a ping at 5000 blocks every slot ping until 6200, for all targets.
            if (now >= lastPingSentMs && (now - lastPingSentMs) < 1200L) {
                return; // Client-side cooldown for slot pings.
            }
            lastPingSentMs = now;
        }

        // Only slot pings carry the held item hint, when sneaking or using the ping key.
        String itemKey = "";
        if (action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)) {
            itemKey = HoloCapture.heldGhostHint(mc.player);
        }

        // The interaction packet names the target, the action, the slot and the item hint, which
        // is empty unless it was set just above.
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                targetId, action, bestHit.hoveredSlot, itemKey)));
        // The confirmation banner uses the target's display name as it appears in the world.
        String targetName = bestTarget.getName().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        if (java.lang.Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            // This confirmation sound is higher and quieter than the sounds for incoming events.
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                    .forUI(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
        }
    }

    /** Feeds the idle detector from polled input: camera rotation, movement and action keys,
     *  screen changes, chat text changes and mouse movement while a screen is open. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();
        // The raw angles are passed every tick. In-game mouse look is therefore covered here
        // rather than through mouse position.
        client.idle().look(now, yaw, pitch);
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }

        Screen screen = ClientAccess.screen(mc);
        // Compared by reference, so opening, closing or swapping any screen counts as input.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // Typing in chat counts as input even though no movement key is pressed.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse movement counts only while a screen is open and only beyond half a unit on either
        // axis, which ignores tiny jitter. The position is stored every tick, so closing a screen
        // never produces a jump later.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * What status to draw over a player's nameplate, or {@link PlayerStatus#NONE} to draw
     * nothing. Applies the team name-tag visibility rule, then lets the client decide based on
     * perspective, invisibility, spectator mode, passengers, sneaking and distance.
     */
    public static PlayerStatus statusToRender(Player target) {
        // The shared client instance is read directly, so the method returns NONE before a world
        // and player exist.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }

        // The team rule and the invisibility check are skipped for the local player.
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
        // The final decision, including the hidden GUI and distance, belongs to the core's
        // shouldShowOverhead.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking,
                distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * What status should drive an arm pose, independent of the nametag rules in
     * {@link #statusToRender}. Requires the {@code ARM_POSES} setting, hides the own pose in
     * first person, skips invisible targets and spectators, and is limited by {@code VIEW_DISTANCE}.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // When arm poses are off, this returns before any other check.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE; // own arms aren't visible in first person
        }
        if ((!isSelf && target.isInvisibleTo(mc.player)) || target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compares squared distances. VIEW_DISTANCE 32 allows targets up to a squared distance of
        // 1024.
        if (target.distanceToSqr(mc.player) > (double) maxDist * (double) maxDist) {
            return PlayerStatus.NONE;
        }
        // Team name-tag visibility is not applied here.
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /** Applies the target team's name-tag visibility rule for the given viewer. */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // No team means always visible. NEVER hides from everyone. HIDE_FOR_OTHER_TEAMS shows only
        // to allied viewers and viewers without a team. HIDE_FOR_OWN_TEAM shows to
        // viewers without a team and to non-allied viewers. Any other value shows.
        net.minecraft.world.scores.Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        net.minecraft.world.scores.Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility vis = team.getNameTagVisibility();
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        } else if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        return true;
    }


    /** Counts how many times the overhead-icon render hook fired. */
    public static void markOverheadDrawn() {
        // Atomic so render hooks can count without locking. overheadDraws reads the total.
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Return the cached projection for a player, or EMPTY when there is no status or projection,
     * the team rule hides the name tag, or the client decides not to show it.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        // Applies the same gates as statusToRender, plus the projection itself and the core's
        // shouldShowHolo decision. A missing status always suppresses the projection.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null) {
            return HoloState.Projection.EMPTY;
        }
        if (status == null || status.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY; // Status gates the projection.
        }

        StatusClient client = core();
        // Projections are looked up together with the current status, so the core can tie the two
        // together.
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

    /**
     * Returns when this player's projection started showing. A null id returns now, meaning no
     * time has elapsed.
     */
    public static long projectionShownSince(java.util.UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is the "unknown" sentinel. A live core time always takes precedence and discards the
        // fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first call stores now, and later calls reuse it. For example, a first call at 1000
        // followed by a call at 1500 still returns 1000, which is 500 ms shown.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** Counts hologram renders. */
    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Hovered holo slot for this player, or -1 when none. */
    public static int hoveredSlotFor(java.util.UUID playerId) {
        // A missing entry and a null id both map to -1.
        if (playerId == null) return -1;
        java.lang.Integer s = HOVERED_SLOTS.get(playerId);
        return s == null ? -1 : s;
    }

    /** Return the newest active world-overlay event for this player, or {@code null}. */
    public static HoloState.Event latestWorldEvent(java.util.UUID playerId, long now) {
        if (playerId == null) return null;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last element of activeWorldEvents as the newest one.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(java.util.UUID playerId, long now) {
        if (playerId == null) return 0f;
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walks from the end, so the newest KNOCK_AFK event drives the wobble. The age is clamped
        // at 0 when the event's time lies ahead of now.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(java.lang.Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /** Player currently under the crosshair (projection-wise), or {@code null}. */
    public static java.util.UUID aimedTarget() {
        return aimedTarget;
    }

    /** Slot index currently under the crosshair, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    /**
     * Resolve a player name from the client world first, then from tab-list data when the target is
     * outside entity tracking range.
     */
    public static String playerName(Minecraft mc, java.util.UUID id) {
        // Looks up the loaded entity first, then the tab-list display name, then the profile name.
        // It returns "?" when none of these is found or the display name is empty.
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) return p.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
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

    /** Reads the profile name via {@code name()} or {@code getName()}, caching the resolved method;
     *  returns {@code null} when neither is available. */
    private static String readProfileName(Object profile) {
        // name() is tried before getName(). If neither exists, the second NoSuchMethodException
        // falls into the outer catch and the method returns null.
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = PROFILE_NAME_METHOD;
            if (m == null || PROFILE_NAME_OWNER != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                PROFILE_NAME_METHOD = m;
                PROFILE_NAME_OWNER = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result, including null, is reported as null, so playerName moves on to
            // "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

}
