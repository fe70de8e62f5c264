/*
 * Runs the client side of player statuses by feeding game state into one lazily started
 * StatusClient and reading results back for rendering. Each tick resets state on world entry or
 * exit, folds keyboard, mouse, screen and chat changes into idle tracking, then composes the local
 * status and projection and sends any packets the core releases through the bound PacketSender.
 * Hologram aiming casts the view ray against every other player's projection and records the
 * nearest hovered slot. A ping or knock on that slot is sent with cooldowns. Render hooks call the
 * static helpers, which reuse the same core, visibility rules and aim state.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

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
 * Client lifecycle: drives one shared {@link StatusClient} core from the
 * tick and render hooks.
 */
public final class ClientSide {
    /**
     * Config reload is checked on every 40th in-world tick, counted by ticks.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * Started at most once, through core(); every other method reaches it through core() so the
     * start happens before first use.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Incremented by render code through markOverheadDraws and read back through overheadDraws;
     * atomic because render and tick paths both touch it.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Cleared at the start of every updateHoloInteraction call, so it holds at most one entry: the
     * currently aimed player and slot.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last KNOCK_AFK sent, used for a 20 second cooldown per player.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First time a projection was asked about when the core reports no shown-since time; entries
     * are dropped once the core has a live value or the projection stops showing.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached reflective accessor for a profile's name, valid only while profileNameOwner matches
     * the profile's class.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous state of the use key, so a right click triggers only on its press edge.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Time of the last slot ping to any target; zero lets the first ping through.
     */
    private static long lastPingSentMs;

    /**
     * Set on the first core() call even when configDir is still null, in which case the core is
     * never started and later calls do not retry.
     */
    private static boolean started;
    /**
     * Lets tick run the reset sequence exactly once on each transition into or out of a world.
     */
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no mouse sample yet, so the first sample never counts as motion.
     */
    private static double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

    /** Bind the directory holding {@code playerstatuses.properties}. */
    public static void init(Path config) {
        configDir = config;
    }

    public static void useSender(PacketSender s) {
        sender = s;
    }

    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    public static synchronized StatusClient core() {
        // synchronized on the class so concurrent first calls cannot start the core twice.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * Dispatch an inbound server frame, hopping to the client thread first
     * when called from another thread.
     */
    public static void onServerMessage(byte[] data) {
        // Null frames are dropped before any thread hop.
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no Minecraft instance the frame is handled on the calling thread with a null mc,
        // which only skips the banner and sound.
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc == null || mc.player == null ? null : mc.player.getUUID();
        // The core gets the local id so it can return an event aimed at this player; the banner is
        // shown only when that target matches and a level is loaded.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev != null && mc != null && localId != null && localId.equals(ev.target()) && mc.level != null) {
            ClientSettings settings = core().settings();
            // Boolean.TRUE.equals treats a null setting as off.
            if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
                ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
                if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
                    // Knocks play at pitch 1.15 and all other actions at 1.45, so the two can be
                    // told apart by ear.
                    float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
                }
            }
        }
    }

    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        lastPingSentMs = 0L;
        // Clears every aim, cooldown and hover field so nothing from a previous world session
        // leaks into the next.
        HoloCapture.resetPulse();
    }

    /** Per-tick work: detect activity, fold input, push status + projection to the wire. */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // All queued presses are drained even when a screen is open, so stacked presses open the
        // settings screen at most once and only over the game view.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        // Outside a world nothing further runs, including the reload counter; the reset happens
        // only on the tick the world is lost.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entering a world also resets, covering joins where no out-of-world tick was seen between
        // servers.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        // Attach the holo overlay to the current screen if needed.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        // Input is tracked before composing the status so this tick's activity already affects
        // idle state.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The own status is stored under the local id like any remote one, so render helpers can
        // treat self and others the same way.
        client.setStatus(mc.player.getUUID(), own, now);
        // pollSend returns null when the core has nothing to send this tick; packets are also
        // dropped while no sender is bound.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled an EMPTY projection is still stored and polled, so the core
        // sees the change from a previous projection.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // ticks only advances while in a world, so the reload check runs every 40 in-world ticks.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        // While a screen is open, in spectator mode or with holograms off, queued ping presses are
        // discarded so they cannot fire later when aiming resumes.
        if (ClientAccess.screen(mc) != null || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) { /* drop */ }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The ray starts at the player's eye and its direction comes from yaw and pitch: yaw 0 and
        // pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0), pitch 90 gives (0, -1, 0).
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        double maxReach = 4.5; // vanilla survival reach
        // A block hit shortens the reach to the block distance; for example a wall 2.0 away caps
        // reach at 2.0 instead of 4.5.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            // Never aim through solid blocks.
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Icon scale is in percent with a floor of 0.5. The eye offset from the hologram centre is
        // divided by the factor so the raycast runs in unscaled space. With scale 200 an eye 4
        // blocks from centre sits 2 units away, and a hit at 1.5 maps back to 3.0 blocks.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;

        // Only players whose projection would actually render are tested, via holoToRender, so
        // hidden holograms cannot be aimed at.
        for (Player p : mc.level.players()) {
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.getX(), p.getY(), p.getZ(),
                    p.yBodyRot, p.isDiscrete());
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr,
                    maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // The strict comparison keeps the earlier player on equal distances, and bestDist
                // starting at maxReach rejects hits at or past the reach.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // The nearest hit wins before the slot check, so a nearer hologram hit with no slot clears
        // the aim even if a farther one had a slot.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // Several queued presses collapse into one trigger per tick.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // A right click counts only on the press edge and only with an empty main hand or with
        // sneak held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;

        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // A hovered slot of exactly 60 sends KNOCK_AFK; any other non-negative slot sends
            // PING_SLOT.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Knocks to the same target are dropped within 20000 ms; for example prev 1000 and
                // now 15000 gives 14000 and the knock is skipped. A clock that went backwards (now
                // < prev) does not block.
                if (prev != null && now >= prev && now - prev < 20_000L) {
                    return;
                }
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // The ping cooldown of 1200 ms is shared across all targets, unlike the per-target
                // knock cooldown.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // A held-item hint is attached only to slot pings triggered with sneak held or by the
            // ping key; otherwise the key is empty.
            String itemKey = (action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig))
                    ? HoloCapture.heldGhostHint(mc.player) : "";
            sender.send(StatusMessages.holoInteract(
                    new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.getSoundManager() != null) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
            }
        }
    }

    /** Fold camera / movement / screen / chat / mouse-motion input into idle tracking. */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        // Camera angles are passed every tick; the idle tracker itself decides whether they
        // changed.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown()
                || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        // Screen changes are compared by identity, so opening, closing or swapping screens counts
        // as input.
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
        // Mouse motion counts only while a screen is open and only past 0.5 on either axis; the
        // position is stored every tick so each check compares against the previous tick.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    // ---- Render-path helpers ----

    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.getInstance();
        // Returns NONE outside a world, so render code can call this at any time.
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Team name-tag rules apply to other players only; the local player's own status is never
        // hidden by them.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        // Squared distance is passed so the core compares it without a square root.
        double distSq = target.distanceToSqr(mc.player);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * The arm-pose-only status: the current status whenever arm poses are
     * enabled, without the overhead visibility checks. Own pose is hidden in
     * 1st person; skips invisible/spectator/far targets.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // Unlike statusToRender, this skips the team rule and the core's overhead checks, keeping
        // only the first-person, invisibility, spectator and distance tests below.
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.isInvisibleTo(mc.player)) || target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Both sides are squared; a view distance of 64 rejects targets past 4096 squared blocks,
        // and the cast to double avoids int overflow.
        if (target.distanceToSqr(mc.player) > (double) maxDist * (double) maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    public static boolean isTeamNameVisible(Player target, Player viewer) {
        // A target with no team is always visible, and a null viewer is treated as having no team.
        Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        Team viewerTeam = viewer == null ? null : viewer.getTeam();
        Team.Visibility vis = team.getNameTagVisibility();
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // HIDE_FOR_OTHER_TEAMS shows the name only to a viewer on an allied team.
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // HIDE_FOR_OWN_TEAM shows the name to viewers with no team or a team that is not
            // allied; every other visibility value shows it.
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

    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        // A missing or NONE status always yields EMPTY, so a projection never renders without a
        // status.
        if (mc == null || mc.level == null || mc.player == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // Clearing the fallback here means the next showing starts a fresh shown-since time.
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
        // Same inputs as the overhead check, plus the projection, so holograms follow the same
        // hide rules as the status icon.
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // The core's shown-since time wins when known, with -1 as the not-known sentinel; the
        // fallback is then dropped so the two never disagree.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first now seen, so repeated calls return a stable start time
        // until the entry is removed.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        // Only the currently aimed player has an entry; all others read -1.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element of the active list is returned, or null when none are active.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans newest first, so the most recent active knock drives the wobble; elapsed time is
        // clamped at zero for events stamped in the future.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /**
     * Updated each tick by updateHoloInteraction; null when nothing is aimed.
     */
    public static UUID aimedTarget() { return aimedTarget; }

    public static int aimedSlot() { return aimedSlot; }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** Best-effort display name for a player id. */
    public static String playerName(Minecraft mc, java.util.UUID id) {
        // Name lookup falls back from a loaded player entity to the tab-list display name to the
        // profile name, then to "?".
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
                Component display = info.getTabListDisplayName();
                // An empty display name is skipped so the profile name can be used instead.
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

    private static String readProfileName(Object profile) {
        // Tries a name() accessor first and falls back to getName(); any reflective failure,
        // including neither existing, yields null.
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The cache is refilled whenever the profile class differs from the cached owner, so a
            // method is never invoked on a class it was not looked up on.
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
            // Non-String results are treated as unresolved.
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Sends raw frame bytes to the server. */
    public interface PacketSender {
        /**
         * Receives fully built frames; tick and updateHoloInteraction only call it with a non-null
         * packet, and nothing is sent until useSender binds an implementation.
         */
        void send(byte[] packet);
    }
}
