/*
 * Connects Minecraft client ticks, render-time queries and incoming server messages to one lazily
 * started StatusClient core. Each tick samples local input into the idle tracker, composes and
 * stores the local status and hologram projection, and sends what the core decides to send through
 * the injected PacketSender. It then hit-tests other players' rendered holograms to record the
 * aimed slot and to send pings or knocks. Renderers call the query methods, which read the hover,
 * aim and fallback state the tick writes. init must run before the first core() call, because the
 * core is started only once.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusMessages;
import com.peltatix.playerstatuses.VoiceChatState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.player.Player;

/** Client-thread bridge between Minecraft/Forge and the shared {@link StatusClient}. */
public final class ClientSide {
    /**
     * tick asks the core to reload a changed config only on every 40th call.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    /**
     * The single core every static method shares; core() starts it on first use.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters are atomic so increments from any calling thread are never lost; they are only
     * ever read back through the getters.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Rebuilt on every updateHoloInteraction pass and never holds more than one entry: the nearest
     * aimed player and its slot.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, used for the 20-second knock cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * Start times that projectionShownSince hands out when the core has none; an entry is dropped
     * once the core reports a live time or holoToRender hides the projection.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    // Cached reflective accessor for the player profile's name, keyed by the profile's class.
    private static volatile java.lang.reflect.Method profileNameMethod;
    /**
     * Class that profileNameMethod was resolved from; a profile of any other class forces a fresh
     * lookup.
     */
    private static volatile Class<?> profileNameOwner;
    private static java.nio.file.Path configDir;
    private static PacketSender sender;
    private static net.minecraft.client.KeyMapping settingsKey;
    private static net.minecraft.client.KeyMapping holoPingKey;
    /**
     * Written only by updateHoloInteraction and exposed through aimedTarget() and aimedSlot(); -1
     * means no slot.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous use-key state, so a right-click triggers once per press rather than on every tick
     * it is held.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * Single ping cooldown shared across all targets; 0 means no ping has been sent yet.
     */
    private static long lastPingSentMs;
    /**
     * Becomes true on the first core() call even when configDir is null, so the core is never
     * started after that.
     */
    private static boolean started;
    /**
     * Edge flag for joining or leaving a world, so resets happen once per transition.
     */
    private static boolean wasInWorld;
    private static net.minecraft.client.gui.screens.Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN marks that no mouse sample exists yet, so the first sample never counts as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

    /**
     * Sink for outgoing encoded messages; while none is set, packets the core produces are polled
     * and dropped.
     */
    public interface PacketSender {
        void send(byte[] bytes);
    }

    /** Sets the instance config directory. */
    public static void init(java.nio.file.Path config) {
        // Must be called before anything calls core(), or the core never starts with a config
        // file.
        configDir = config;
    }

    public static void useSender(PacketSender packetSender) {
        sender = packetSender;
    }

    /** Sets the key that opens the settings screen (read on tick). */
    public static void bindSettingsKey(net.minecraft.client.KeyMapping key) {
        settingsKey = key;
    }

    /** Binds the hologram pixel-ping key (read on tick). */
    public static void bindHoloPingKey(net.minecraft.client.KeyMapping key) {
        holoPingKey = key;
    }

    /** The shared core, started once we know where the config lives. */
    public static synchronized StatusClient core() {
        // The method is synchronized, so concurrent first callers cannot start the core twice.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Handles an incoming plugin message, applying it on the client thread. */
    public static void onServerMessage(byte[] bytes) {
        // A null payload is ignored.
        if (bytes == null) {
            return;
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no Minecraft instance, or when already on the client thread, the message is applied
        // inline; otherwise it is queued onto the client thread.
        if (mc == null || mc.isSameThread()) {
            handleServerMessage(mc, bytes);
            return;
        }
        mc.execute(() -> handleServerMessage(mc, bytes));
    }

    private static void handleServerMessage(net.minecraft.client.Minecraft mc, byte[] bytes) {
        long now = System.currentTimeMillis();
        // With no local player the message is still applied to the core, but no banner or sound
        // can follow.
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(bytes, localId, now);
        // Feedback appears only for an event whose target is the local player while a world is
        // loaded.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.level == null) {
            return;
        }
        ClientSettings settings = core().settings();
        // Boolean.TRUE.equals treats a missing setting as off.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                && mc.getSoundManager() != null) {
            // Knocks play at pitch 1.15 and other actions at 1.45, both at volume 0.35.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35F));
        }
    }

    private static void resetHoloState() {
        HOVERED_SLOTS.clear();
        LAST_KNOCK_SENT_MS.clear();
        FALLBACK_SHOWN_SINCE.clear();
        aimedTarget = null;
        aimedSlot = -1;
        lastHoloRightClickDown = false;
        // Zero lets the very next ping through, since now minus 0 is far beyond the 1200 ms
        // cooldown.
        lastPingSentMs = 0L;
        HoloCapture.resetPulse();
    }

    /** Samples local input, composes and sends our status, decorates the tab list, and hot-reloads config. */
    public static void tick(net.minecraft.client.Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // Every queued press is drained; a press only opens settings when no screen is showing, so
        // presses made while a screen is open are discarded.
        while (settingsKey != null && settingsKey.consumeClick()) {
            if (ClientAccess.screen(mc) == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        // Outside a world the state is reset once, on the tick the player leaves, and nothing else
        // runs.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The reset also runs on entry, so status and hologram state from an earlier session never
        // carry into the new one.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Input rolls the idle clock over before we read/send our status.
        trackInput(mc, client, now);
        // The ignored-screens setting is passed to the detector to decide which screens affect the
        // activity.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // Own status is stored under the local UUID, the same key statusToRender and
        // statusForArmPose look up for self.
        client.setStatus(mc.player.getUUID(), own, now);
        // pollSend returns null when nothing is due; a packet polled while no sender is set is
        // lost.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled, EMPTY is still stored and polled, so the core always holds
        // the current value.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // ticks is pre-incremented, so the first reload check comes on the 40th call.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Ray-tests other players' holograms along the local view ray to find the nearest hovered
     * slot, then turns a hotkey press or right-click into a throttled ping or knock sent to the
     * server.
     */
    private static void updateHoloInteraction(net.minecraft.client.Minecraft mc, StatusClient client, long now) {
        // Cleared first so a pass that finds no hit leaves no stale hover.
        HOVERED_SLOTS.clear();
        // While a screen is open, while spectating, or with holograms off, nothing can be aimed:
        // queued hotkey presses are discarded so they cannot fire later, and aim and right-click
        // edge state are reset.
        if (ClientAccess.screen(mc) != null
                || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Drain queued presses — no target to ping in this context.
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // The ray starts at eye height above the player's feet X/Z.
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        // Yaw and pitch in degrees become a unit direction: yaw 0 and pitch 0 give (0, 0, 1); yaw
        // 90 gives (-1, 0, 0); pitch -90 gives dirY = 1.
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // Solid blocks occlude holograms too — don't ping or hover through walls.
        double maxReach = 4.5;
        // A crosshair block hit caps reach at that block's distance; distanceToSqr is squared,
        // hence the sqrt. A block 2.0 away lowers reach from 4.5 to 2.0.
        if (mc.hitResult != null && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            double blockDist = mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ);
            maxReach = Math.min(maxReach, Math.sqrt(blockDist));
        }

        // ICON_SCALE is a percentage clamped to at least 0.5: 150 gives 1.5, and 30 gives 0.5.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100.0);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            // Self is skipped whether matched by reference or by UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Going through holoToRender means only holograms that would actually be drawn can be
            // aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // The eye is mapped into unscaled hologram space by dividing its offset from the basis
            // centre by the scale, and reach is divided the same way; the direction stays as is
            // under uniform scaling. At scale 1.5, an eye 3 blocks from the centre sits 2 units
            // away, and a hit at 2 units maps back to 3 blocks.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // The nearest hit wins; with strict less-than, a tie keeps the player seen first.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }

        // A hit that lands on no slot (hoveredSlot below 0) counts as no aim.
        if (bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0) {
            aimedTarget = null;
            aimedSlot = -1;
        } else {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        }

        boolean keyTrig = false;
        // All queued presses collapse into a single trigger.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // Right-click triggers only on the press edge, and only with an empty main hand or sneak
        // held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        // Updated on every pass, so holding the key never re-triggers.
        lastHoloRightClickDown = useDown;

        // Sending needs a slotted hit and a sender; without a sender the trigger is ignored and no
        // cooldown is consumed.
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // A hovered slot of 60 is sent as KNOCK_AFK; every other slot is sent as PING_SLOT.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Knocks are limited per target to one per 20000 ms: prev 10000 with now 25000
                // gives 15000, which is dropped. If the clock went backwards (now < prev), the
                // knock goes through.
                if (prev != null && now >= prev && now - prev < 20000L) {
                    return;
                }
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Pings share one 1200 ms window across all targets, with the same backwards-clock
                // allowance.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // Shift/hotkey pings toward a slot carry a hint for the held item.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.options.keyShift.isDown() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.player) : "";
            // itemKey is empty for knocks and for right-click pings made without sneak.
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            // The confirmation sound uses pitch 1.65 and volume 0.18, distinct from the
            // incoming-event sound.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.getSoundManager() != null) {
                mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65F, 0.18F));
            }
        }
    }

    /** Feeds the idle tracker from our own inputs. Any change counts as activity. */
    private static void trackInput(net.minecraft.client.Minecraft mc, StatusClient client, long now) {
        // View angles go to the idle tracker every tick; whether they count as activity is decided
        // there.
        client.idle().look(now, mc.player.getYRot(), mc.player.getXRot());
        // Each tick any movement or action key is held counts as input again.
        if (mc.options.keyUp.isDown() || mc.options.keyDown.isDown() || mc.options.keyLeft.isDown()
                || mc.options.keyRight.isDown() || mc.options.keyJump.isDown() || mc.options.keyShift.isDown()
                || mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) {
            client.idle().input(now);
        }
        net.minecraft.client.gui.screens.Screen screen = ClientAccess.screen(mc);
        // Opening, closing or switching a screen counts, compared by reference.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // A change in chat text counts, so typing keeps the player active.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mx = mc.mouseHandler.xpos();
        double my = mc.mouseHandler.ypos();
        // Mouse motion counts only while a screen is open, with more than 0.5 on either axis;
        // in-world looking is covered by look above.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Stored on every tick, so motion made without a screen cannot build up into a later
        // trigger.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** Status to render above {@code target}, or {@link PlayerStatus#NONE}. */
    public static PlayerStatus statusToRender(Player target) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.getUUID(), System.currentTimeMillis());
        // A player with no known status is never drawn, before any visibility checks run.
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        // Scoreboard nametag visibility applies to other players but never to self.
        if (!isSelf && !isTeamNameVisible(target, mc.player)) {
            return PlayerStatus.NONE;
        }
        boolean thirdPerson = !mc.options.getCameraType().isFirstPerson();
        boolean invisible = !isSelf && target.isInvisibleTo(mc.player);
        boolean spectator = target.isSpectator();
        boolean hasPassengers = target.isVehicle();
        boolean sneaking = target.isDiscrete();
        double distSq = target.distanceToSqr(mc.player);
        // The remaining gates (hidden GUI, camera mode, invisibility, spectator, passengers,
        // sneaking, distance) are decided by the core.
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Status for resolving arm poses, independent of the nameplate gates. Still honors the opt-out,
     * view distance, self in first person, invisibility and spectators.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        // Unlike statusToRender, the settings gate comes first, and team nametag rules are not
        // applied.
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
        // The distance is compared squared in double: a VIEW_DISTANCE of 64 allows distSq up to
        // 4096.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /**
     * Applies scoreboard nametag visibility: true when the target has no team.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        net.minecraft.world.scores.Team team = target.getTeam();
        if (team == null) {
            return true;
        }
        net.minecraft.world.scores.Team viewerTeam = viewer != null ? viewer.getTeam() : null;
        net.minecraft.world.scores.Team.Visibility vis = team.getNameTagVisibility();
        if (vis == net.minecraft.world.scores.Team.Visibility.NEVER) {
            return false;
        }
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // HIDE_FOR_OTHER_TEAMS shows the name only to viewers on an allied team or on no team.
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // HIDE_FOR_OWN_TEAM hides the name only from allied viewers.
            return viewerTeam == null || !team.isAlliedTo(viewerTeam);
        }
        // Any other visibility value shows the name.
        return true;
    }

    /** Counts an overhead icon draw. */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * Projection to render as a hologram above {@code target}, or
     * {@link HoloState.Projection#EMPTY}.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        // When the core has no projection, the fallback start time is dropped so a later
        // appearance starts fresh.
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
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc),
                isSelf, thirdPerson, invisible, spectator, hasPassengers, sneaking, distSq)) {
            // Hidden by the core's gates, the fallback start time is dropped as well.
            FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /** When this player's projection was first shown. */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        // -1 is the sentinel default; any non-negative live time wins and discards the fallback
        // entry.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // Otherwise the now of the first call is remembered: first called at 1000 returns 1000,
        // and a call at 1500 still returns 1000 until the entry is removed.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        // Only the single best target from the last pass has an entry; every other player reads
        // -1.
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element of the core's list is treated as the latest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0.0F;
        }
        java.util.List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end for the most recent knock; age is clamped at 0 if the clock went
        // backwards.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return com.peltatix.playerstatuses.HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0.0F;
    }

    /** The player currently aimed at by this client (rendered-hologram hit test), or null. */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    /** The slot currently aimed at on {@link #aimedTarget()}, or -1. */
    public static int aimedSlot() {
        return aimedSlot;
    }

    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /** A player's display name from the local client — no server query. */
    public static String playerName(net.minecraft.client.Minecraft mc, UUID id) {
        // Returns "?" for a null id or when no name can be found.
        if (id == null) {
            return "?";
        }
        // Lookup order: loaded player entity, then a non-blank tab-list display name, then the
        // profile name.
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) {
                return p.getName().getString();
            }
        }
        if (mc != null && mc.getConnection() != null) {
            net.minecraft.client.multiplayer.PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                // Prefer the tab-list display name.
                net.minecraft.network.chat.Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                // Fall back to the profile name, read reflectively via the object's own class.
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
        try {
            Class<?> cls = profile.getClass();
            java.lang.reflect.Method m = profileNameMethod;
            // Re-resolves when nothing is cached or the profile's class changed: name() is tried
            // first, then getName(); if neither exists, the exception is caught below and null is
            // returned.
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
            // A non-String result yields null, so playerName falls back to "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException failure) {
            return null;
        }
    }
}
