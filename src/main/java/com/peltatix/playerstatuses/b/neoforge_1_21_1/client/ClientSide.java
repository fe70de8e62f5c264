/*
 * Keeps one process-wide StatusClient and drives it from the client tick. Each tick feeds input
 * changes to the idle timer, composes the local player's status and projection, stores them and
 * sends them, works out which projection slot the crosshair is on and sends pings or knocks, and
 * now and then reloads the config. Server payloads are moved onto the client thread, passed to the
 * core, and shown as a banner and sound when they target the local player. Render code calls the
 * public hooks, which read the same core and the hover and aim state that tick writes. init must
 * run before the first core() call or the config file is never loaded, because the core is started
 * only once.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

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
 * Client-only glue: owns the single {@link StatusClient} for the game session,
 * pumps it on the client tick, and answers the decision questions the render
 * code asks.
 */
public final class ClientSide {

    /**
     * tick() checks ticks % RELOAD_CHECK_TICKS, so the reload check runs on ticks 40, 80, 120 and
     * so on.
     */
    private static final int RELOAD_CHECK_TICKS = 40; // ~2s
    /**
     * Created eagerly but started lazily by core(). Every static method shares this one instance.
     */
    private static final StatusClient CORE = new StatusClient();

    private ClientSide() {}

    /**
     * Set by init. If it is still null when core() first runs, the core is never started with a
     * config file, and a later init does not change that.
     */
    private static Path configDir;
    /**
     * Every send site checks this for null, so outgoing status, projection and interaction
     * messages are dropped until useSender is called.
     */
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Written each tick by updateHoloInteraction and exposed through aimedTarget() and
     * aimedSlot(). A null target with slot -1 means nothing is aimed.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a right-click triggers only on the press edge and
     * not on every tick the key is held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * One timestamp shared by all ping targets, whereas knocks are timed per target in
     * LAST_KNOCK_SENT_MS.
     */
    private static long lastPingSentMs;

    /**
     * Read and written only inside synchronized core(). Once true, start is never tried again,
     * even if configDir was null at that moment.
     */
    private static boolean started;
    /**
     * Tracks the in-world/out-of-world edge across ticks, so resets run once per transition and
     * not on every tick.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * Baselines for trackInput's change checks. The mouse starts as NaN, so the first sample is
     * never counted as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    // Draw counters for instrumentation.
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Cleared and refilled every tick, so it holds at most one entry: the player whose projection
     * slot the crosshair is on.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    // Locally recorded "shown since" times for projections the core does not track.
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached reflective name accessor. It is valid only while profileNameOwner equals the
     * profile's runtime class.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;
    /**
     * Counts in-world ticks for the reload poll. It is not reset when the world changes.
     */
    private static int ticks;

    /** Sends a payload to the server. */
    public interface PacketSender {
        void send(byte[] payload);
    }

    /**
     * Must be called before anything calls core(), because core() reads configDir only on its
     * first call.
     */
    public static void init(Path configDirectory) {
        configDir = configDirectory;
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

    /** The client's single core instance, started once with the config dir. */
    public static synchronized StatusClient core() {
        // The method is synchronized, so two first calls cannot both start the core. started is
        // set even when configDir is null, so a missing config dir is never retried.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Entry point for server payload bytes; handled on the client thread. */
    public static void onServerMessage(byte[] payload) {
        // Null payloads are dropped before any thread hop.
        if (payload == null) return;

        Minecraft mc = Minecraft.getInstance();
        // Runs inline when already on the client thread or when there is no client instance.
        // Otherwise the work is queued with execute, so the core and world are touched on the
        // client thread.
        if (mc == null || mc.isSameThread()) {
            handleServerMessage(mc, payload);
            return;
        }
        mc.execute(() -> handleServerMessage(mc, payload));
    }

    /**
     * The core decodes the payload and may return an event. Feedback is given only for an event
     * whose target is the local player, and only while a level is loaded.
     */
    private static void handleServerMessage(Minecraft mc, byte[] payload) {
        long now = System.currentTimeMillis();
        UUID self = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event received = core().onServerMessageWithEvent(payload, self, now);
        if (received != null
                && mc != null
                && self != null
                && self.equals(received.target())
                && mc.level != null) {
            ClientSettings settings = core().settings();
            // Boolean.TRUE.equals treats a missing setting as off. The banner needs
            // ALLOW_HOLO_PINGS, and the sound also needs HOLO_SOUND.
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, received));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
                    // A received knock plays the pickup sound at pitch 1.15 and any other action
                    // plays it at 1.45, both at volume 0.35.
                    float pitch = received.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
                }
            }
        }
    }

    /**
     * Clears every piece of interaction state kept in this class. It is called on both entering
     * and leaving a world, so nothing carries over between sessions.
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

    /** Client-tick pump: input tracking → own status → hot-reload poll. */
    public static void tick(Minecraft mc) {
        // core() is called first, so the core is started even on ticks spent outside a world.
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drains every queued press of the settings key. The settings screen opens only when no
        // screen is showing, and presses made while one is open are used up without effect.
        while (settingsKey != null && settingsKey.consumeClick()) {
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Outside a world only key handling runs. The reset happens only on the first tick after
        // leaving, guarded by wasInWorld.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }

        // wasInWorld starts false, so this also runs on the very first world joined after startup.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now); // clean session for the fresh world
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        trackInput(mc, client, now);

        // Activity comes from the open screen minus the IGNORED_SCREENS setting. AFK here means
        // only that the game window lacks focus.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean afk = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, afk, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);

        client.setStatus(mc.player.getUUID(), own, now); // your own card is instant, no echo wait

        // A null result means the core has nothing due to send this tick.
        byte[] toSend = client.pollSend(own, now);
        if (toSend != null && sender != null) {
            sender.send(toSend);
        }

        boolean sendHolo = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean includeSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections turned off, EMPTY is still stored and polled rather than skipped.
        HoloState.Projection ownProjection = sendHolo
                ? HoloCapture.capture(mc, own, includeSlots)
                : HoloState.Projection.EMPTY;

        client.setProjection(mc.player.getUUID(), ownProjection, now);

        byte[] holoToSend = client.pollProjectionSend(ownProjection, now);
        if (holoToSend != null && sender != null) {
            sender.send(holoToSend);
        }

        // Hover detection runs after the local projection is stored, and the tab list updates
        // after that.
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // Pre-increment, so the first check falls on tick 40 and not tick 0.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged(); // hot-reload: external props edit applies live
        }
    }

    /**
     * Casts a ray from the local eye along the look direction against each other player's
     * projection. It keeps the nearest hit within reach, records the hovered slot, and on a
     * ping-key press or a new right-click sends a ping or a knock.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        // Cleared first, so a hover from the last tick never survives a tick where nothing is
        // aimed.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null
                || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // With a screen open, in spectator mode, or with projections hidden, queued ping
            // presses are thrown away so they don't fire once interaction resumes.
            while (holoPingKey != null && holoPingKey.consumeClick()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The unit look vector comes from yaw and pitch in degrees. For example, yaw 0 and pitch 0
        // give (0,0,1), and pitch 90 gives (0,-1,0).
        double ex = mc.player.getX(), ey = mc.player.getEyeY(), ez = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosPitch = Math.cos(pitchRad);
        double dx = -Math.sin(yawRad) * cosPitch;
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * cosPitch;
        // Reach is 4.5 blocks, cut down to the distance of any block under the crosshair, so a
        // projection behind a block can't be hit.
        double maxReach = 4.5;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDistance = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(ex, ey, ez));
            maxReach = Math.min(maxReach, blockDistance);
        }
        // ICON_SCALE is a percentage floored at 0.5. For example, 150 gives 1.5 and 20 gives 0.5.
        double iconScale = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);

        double bestDistance = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player player : mc.level.players()) {
            if (player == mc.player || player.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus status = client.statusOf(player.getUUID(), now);
            HoloState.Projection projection = holoToRender(player, status, now);
            if (projection.isNone()) continue;

            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    player.getX(), player.getY(), player.getZ(), player.yBodyRot, player.isDiscrete());
            // The eye is pulled toward the basis centre by 1/iconScale, so the ray is tested
            // against unscaled geometry, and hit distances are scaled back after. With iconScale
            // 2, an eye 4 blocks from the centre counts as 2 blocks away, and a raw hit at 1.5
            // counts as 3.
            double eyeX = basis.cx + (ex - basis.cx) / iconScale;
            double eyeY = basis.cy + (ey - basis.cy) / iconScale;
            double eyeZ = basis.cz + (ez - basis.cz) / iconScale;
            HoloGeometry.Hit hit = HoloGeometry.raycast(
                    basis, eyeX, eyeY, eyeZ, dx, dy, dz, projection, maxReach / iconScale);
            if (hit == null) continue;
            double distance = hit.distance * iconScale;
            // The strict < keeps the first player found when two hits tie.
            if (distance < bestDistance && distance <= maxReach) {
                bestDistance = distance;
                bestTarget = player;
                bestHit = hit;
            }
        }

        // A hit on the projection with a negative slot counts as no aim.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTriggered = false;
        while (holoPingKey != null && holoPingKey.consumeClick()) keyTriggered = true;

        // A right-click counts only on the press edge, and only with an empty main hand or while
        // sneaking, so normal item use isn't also a ping.
        boolean rightDown = mc.options.keyUse.isDown();
        boolean rightTriggered = rightDown
                && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = rightDown;

        // Presses were already used up above, so a trigger with no target, no slot or no sender is
        // lost, not deferred.
        if ((keyTriggered || rightTriggered)
                && bestTarget != null
                && bestHit != null
                && bestHit.hoveredSlot >= 0
                && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // Slot 60 is the AFK knock target; every other slot is a ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long last = LAST_KNOCK_SENT_MS.get(targetId);
                // Each target has its own 20 s knock cooldown, and a blocked try doesn't restart
                // it. For example, after a knock at 100000 ms, a try at 115000 is dropped and one
                // at 120000 is sent. The now >= last check lets a clock that went backwards
                // through.
                if (last != null && now >= last && now - last < 20000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // One 1.2 s cooldown covers pings to all targets. With the initial 0 and
                // epoch-millisecond times, the first ping always passes.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // A held-item hint goes only on slot pings made while sneaking or with the ping key. A
            // plain right-click ping carries no hint.
            String itemRef = "";
            if (action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTriggered)) {
                itemRef = HoloCapture.heldGhostHint(mc.player);
            }
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemRef)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(
                    mc,
                    action == HoloState.Action.KNOCK_AFK
                            ? StatusText.holoKnockSent(targetName)
                            : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.getSoundManager() != null) {
                // The confirmation for the sender is higher and quieter than the sound for
                // receiving: pitch 1.65, volume 0.18.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
            }
        }
    }

    /**
     * Reports activity to the idle timer. Look angles are passed every tick, and these also count
     * as input: held movement or action keys, a different screen object, changed chat text, and
     * the cursor moving inside a screen.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Mouse-look and movement keys feed the idle timer.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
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

        Screen screen = ClientAccess.screen(mc);
        // Compared by reference, so replacing the screen with a new instance counts as input.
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
        // Movement of more than 0.5 in either axis counts. Outside screens the cursor is ignored,
        // because mouse-look already reaches the timer through look().
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now); // cursor moving inside a screen
        }
        // The baseline is updated every tick, even with no screen, so opening a screen compares
        // against a recent position.
        lastMouseX = mx;
        lastMouseY = my;
    }

    // ---- render decision hooks -----

    /** The status the player nameplate should draw for {@code player}, or NONE. */
    public static PlayerStatus statusToRender(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // Checks run in order: the core's status, then team name-tag visibility for other players,
        // then the core's shouldShowOverhead.
        if (mc.level == null || mc.player == null || player == null) return PlayerStatus.NONE;

        StatusClient client = core();
        PlayerStatus status = client.statusOf(player.getUUID(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;

        boolean self = player == mc.player || player.getUUID().equals(mc.player.getUUID());
        if (!self && !isTeamNameVisible(player, mc.player)) return PlayerStatus.NONE;

        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !self && player.isInvisibleTo(mc.player);
        boolean spectator = player.isSpectator();
        boolean hasPassengers = player.isVehicle();
        boolean discrete = player.isDiscrete();
        double distanceSq = player.distanceToSqr(mc.player);

        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), self, thirdPerson, invisible, spectator,
                hasPassengers, discrete, distanceSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /** Status for arm poses, gated by camera, visibility and view distance. */
    public static PlayerStatus statusForArmPose(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || player == null) return PlayerStatus.NONE;

        StatusClient client = core();
        // Arm poses skip the team name-tag check that nameplates apply.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }

        boolean self = player == mc.player || player.getUUID().equals(mc.player.getUUID());
        if (self && mc.options.getCameraType().isFirstPerson()) return PlayerStatus.NONE;

        // && binds tighter than ||, so spectators are hidden even when it is the local player,
        // while invisibility hides only other players.
        if (!self && player.isInvisibleTo(mc.player) || player.isSpectator()) return PlayerStatus.NONE;

        int viewDistance = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Compared in squared units. For example, a VIEW_DISTANCE of 32 hides players farther than
        // 32 blocks (1024 squared).
        if (player.distanceToSqr(mc.player) > (double) viewDistance * viewDistance) {
            return PlayerStatus.NONE;
        }

        // This can still be NONE when the core has no status for the player.
        return client.statusOf(player.getUUID(), System.currentTimeMillis());
    }

    /** True when the player's team nametag visibility lets the viewer see the name tag. */
    public static boolean isTeamNameVisible(Player player, Player viewer) {
        Team team = player.getTeam();
        // A player with no team is always visible.
        if (team == null) return true;

        Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        Team.Visibility visibility = team.getNameTagVisibility();
        if (visibility == Team.Visibility.NEVER) return false;
        // Shown only to viewers on an allied team or on no team.
        if (visibility == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        // Hidden only from allies, so a viewer with no team always sees it.
        if (visibility == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        // ALWAYS, and any value not handled above, counts as visible.
        return true;
    }

    /**
     * These counters are only incremented and read. Nothing in this class resets them.
     */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }

    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /** The holo projection to draw for {@code player}, or EMPTY. */
    public static HoloState.Projection holoToRender(Player player, PlayerStatus status,
                                                    long now) {
        Minecraft mc = Minecraft.getInstance();
        // Gated like statusToRender, but by shouldShowHolo. When the core has no projection, or
        // shouldShowHolo refuses it, the fallback shown-since time is dropped, so the next
        // appearance starts timing again.
        if (mc == null || mc.level == null || mc.player == null
                || player == null || status == null || status.isNone()) {
            if (player != null) FALLBACK_SHOWN_SINCE.remove(player.getUUID());
            return HoloState.Projection.EMPTY;
        }

        StatusClient client = core();
        HoloState.Projection pack = client.projectionOf(player.getUUID(), status, now);

        if (pack.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(player.getUUID());
            return HoloState.Projection.EMPTY;
        }

        boolean self = player == mc.player || player.getUUID().equals(mc.player.getUUID());
        if (!self && !isTeamNameVisible(player, mc.player)) {
            FALLBACK_SHOWN_SINCE.remove(player.getUUID());
            return HoloState.Projection.EMPTY;
        }

        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !self && player.isInvisibleTo(mc.player);
        boolean spectator = player.isSpectator();
        boolean hasPassengers = player.isVehicle();
        boolean discrete = player.isDiscrete();
        double distanceSq = player.distanceToSqr(mc.player);

        if (!client.shouldShowHolo(status, pack, ClientAccess.hideGui(mc), self, thirdPerson, invisible, spectator,
                hasPassengers, discrete, distanceSq)) {
            FALLBACK_SHOWN_SINCE.remove(player.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return pack;
    }

    /**
     * When this player's projection was first shown. Uses the core's tracked time
     * when available, otherwise a locally recorded time kept until it is hidden.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A -1 from the core means it does not track this player. A tracked time wins and clears
        // any fallback. Otherwise the first call records now: asked first at 5000 and again at
        // 5200, it returns 5000 both times.
        if (playerId == null) return now;
        long tracked = core().projectionShownSinceMs(playerId, -1L);
        if (tracked >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return tracked;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, ignored -> now);
    }

    /**
     * -1 means the player has no hovered slot this tick.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Takes the last entry of the core's active list as the latest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle, in radians, from the latest active knock event. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0.0F;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Walks backward, so the newest knock sets the wobble. The age is clamped at 0, so an
        // event dated in the future wobbles as if it were zero age.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event event = events.get(i);
            if (event.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - event.createdAtMs()));
            }
        }
        return 0.0F;
    }

    public static UUID aimedTarget() { return aimedTarget; }

    public static int aimedSlot() { return aimedSlot; }

    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Best-effort current name for player-facing messages. Falls back from loaded
     * world entity to tab-list display name and then profile name, or "?".
     */
    public static String playerName(Minecraft mc, UUID id) {
        // The name is tried in order from the loaded entity, a non-empty tab-list display name,
        // and the profile name. If all fail, or the id is null, it returns "?".
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player player = mc.level.getPlayerByUUID(id);
            if (player != null) return player.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // The profile is read reflectively through either a name() or a getName()
                // accessor.
                Object profile = info.getProfile();
                if (profile != null) {
                    String profileName = readProfileName(profile);
                    if (profileName != null && !profileName.isEmpty()) {
                        return profileName;
                    }
                }
            }
        }
        return "?";
    }

    /**
     * Tries a public name() first, then getName(). Any reflective failure, including when neither
     * method exists, gives null, and so does a result that is not a String.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> type = profile.getClass();
            Method method = profileNameMethod;
            // The cache is rebuilt whenever the profile's class differs from the one the cached
            // method came from.
            if (method == null || profileNameOwner != type) {
                try {
                    method = type.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    method = type.getMethod("getName");
                }
                method.setAccessible(true);
                profileNameMethod = method;
                profileNameOwner = type;
            }
            Object value = method.invoke(profile);
            return value instanceof String ? (String) value : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
