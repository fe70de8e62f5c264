/*
 * Connects the Minecraft client to a shared StatusClient core, which holds all status state for
 * the session. Each client tick detects the local player's activity and input, then composes and
 * publishes the player's own status and hologram projection through a pluggable packet sender. It
 * also raycasts other players' holograms so the player can ping a slot or knock an AFK player.
 * Renderers call the static query methods to decide what status, projection, hovered slot and
 * wobble to draw. All state is static and lives on the client thread, except the concurrent maps
 * and counters. Entering or leaving a world resets the core, the hologram state and the tab list
 * decoration.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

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

public final class ClientSide {
    /**
     * Single core shared by every caller. It is only started through core(), never directly, so
     * the config file is loaded exactly once.
     */
    private static final StatusClient CORE = new StatusClient();

    /**
     * Draw counters that only ever increase through the mark methods and are read back by the
     * matching getters.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Rebuilt on every interaction update: cleared first, then given at most one entry, the
     * nearest aimed player and the slot under the crosshair.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Per-target time of the last knock sent, used for the 20-second knock cooldown. Emptied on
     * every world entry or exit.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First time a projection was shown for a player when the core reports no live start time.
     * Removed again once the core has a value or the projection stops showing.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /**
     * Cached reflective accessor, only valid while profileNameOwner still matches the profile's
     * class. The two fields are written separately, so readers compare the owner before reusing
     * the method.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;

    /**
     * Set by init and the bind/use methods. Any of these may still be null during a tick, and
     * every use checks for that.
     */
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;

    /**
     * Result of the latest raycast, exposed to renderers through aimedTarget() and aimedSlot(). -1
     * means no slot is aimed at.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Previous state of the use key, so a held right-click fires only on its press edge.
     */
    private static boolean lastHoloRightClickDown;
    private static long lastPingSentMs;

    private static boolean started;
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN until the first sample, so the very first mouse reading is never counted as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Counts world ticks only, because tick() returns before the increment while out of a world. A
     * config reload check runs every 40 of them.
     */
    private static int ticks;

    private ClientSide() {
    }

    /**
     * Outbound channel to the server. The core produces the bytes and this only transmits them.
     */
    public interface PacketSender {
        void send(byte[] data);
    }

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
     * Starts the core lazily on first call. If this runs before init, started is latched true with
     * no config path, and start is never called afterwards. Synchronized so that two threads
     * cannot start the core twice.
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
     * Null payloads are dropped. When called off the client thread, handling is queued with
     * mc.execute so that world and sound access happen on the client thread.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && !mc.isSameThread()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    /**
     * Every message is passed to the core first, so state updates even when nothing is shown. A
     * banner and sound follow only for an event aimed at the local player, while in a world, and
     * with holo pings allowed in the settings.
     */
    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.player != null ? mc.player.getUUID() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.level == null) return;
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;

        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
            // Knocks play a lower pitch than slot pings, so the two sound different.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.35f));
        }
    }

    /**
     * Clears every piece of per-session hologram interaction state, including the capture pulse,
     * so nothing aimed or cooled down carries over between worlds.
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
     * Runs once per client tick. It opens settings, tracks world entry and exit, records input,
     * publishes status and projection, handles hologram interaction, refreshes the tab list and
     * periodically reloads settings, in that order.
     */
    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drains every queued press of the settings key. It only opens the settings screen when no
        // other screen is open, so presses made inside a GUI are discarded.
        while (settingsKey != null && settingsKey.consumeClick()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }

        // Outside a world, the reset runs only on the transition out, not on every idle tick.
        if (mc.level == null || mc.player == null || mc.getConnection() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }

        // The same reset on entry clears anything left from a previous server before the first
        // status is composed.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);

        // Own status is built from the detected screen activity, window focus and voice chat
        // state. It is stored locally first so self-rendering sees it, and pollSend returns bytes
        // only when the core decides a send is due.
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.isWindowActive();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.player.getUUID(), own, now);
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) {
            sender.send(packet);
        }

        // When projections are disabled, EMPTY is still stored and polled, so the core can publish
        // the cleared projection.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.player.getUUID(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }

        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);

        // Pre-increment means the first reload check happens on the 40th world tick, not the
        // first.
        if (++ticks % 40 == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Finds the nearest hologram slot under the crosshair and turns a ping-key press or an
     * edge-triggered right-click into an interact packet. Knocks and pings have separate
     * cooldowns.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null
                || mc.player.isSpectator()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            while (holoPingKey != null && holoPingKey.consumeClick()) {
                // Purge stale ping clicks while GUIs or spectate block holo raycasts.
            }
            // Aim and the right-click edge are cleared too, so closing a GUI with the use key held
            // cannot fire immediately.
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // Eye X and Z come from the player position. The look vector is built from yaw and pitch:
        // yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (-1, 0, 0).
        double eyeX = mc.player.getX();
        double eyeY = mc.player.getEyeY();
        double eyeZ = mc.player.getZ();
        double yawRad = Math.toRadians(mc.player.getYRot());
        double pitchRad = Math.toRadians(mc.player.getXRot());
        double cosP = Math.cos(pitchRad);
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach is capped by any targeted block, so holograms behind a wall cannot be hit.
        double maxReach = 4.5;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.hitResult.getLocation().distanceToSqr(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Raycast in the icon-scaled frame: the eye is pulled toward the basis centre by 1/s,
        // and hit distances are scaled back by s.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        // Starts at maxReach, so only hits strictly closer than the reach limit or block can
        // become the best hit.
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.level.players()) {
            // Skips the local player by both reference and UUID.
            if (p == mc.player || p.getUUID().equals(mc.player.getUUID())) continue;
            PlayerStatus st = client.statusOf(p.getUUID(), now);
            // Uses the same visibility filtering as rendering, so only holograms actually drawn
            // can be hit.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(
                    p.getX(), p.getY(), p.getZ(), p.yBodyRot, p.isDiscrete());
            // With sFactor 2, an eye 4 blocks from the basis centre is placed 2 blocks away. Reach
            // is halved to match, and a scaled hit at 1.5 maps back to 3 real blocks.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(
                    basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) continue;
            double realDist = hit.distance * sFactor;
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }

        // A hit that lands on the hologram but on no slot (hoveredSlot below 0) aims at nothing.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.getUUID();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.getUUID(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        // Several queued key presses in one tick count as a single trigger.
        while (holoPingKey != null && holoPingKey.consumeClick()) {
            keyTrig = true;
        }
        boolean useDown = mc.options.keyUse.isDown();
        // Right-click triggers only on the press edge, and only with an empty main hand or while
        // sneaking, so normal item use is left alone.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.player.getMainHandItem().isEmpty() || mc.options.keyShift.isDown());
        lastHoloRightClickDown = useDown;
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0
                && sender != null) {
            UUID targetId = bestTarget.getUUID();
            // Slot 60 is the knock target. Every other slot is a ping.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK
                    : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // The now >= prev check means a clock that moved backwards does not hold the
                // cooldown. For example, prev = 1000 and now = 15000 is blocked, while now = 22000
                // passes.
                if (prev != null && now >= prev && now - prev < 20000L) {
                    return;
                }
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // The ping cooldown is global rather than per target. Because lastPingSentMs
                // starts at 0, the first ping always passes.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                    return;
                }
                lastPingSentMs = now;
            }
            // A held-item hint is attached only to pings made while sneaking or via the key.
            // Otherwise it is an empty string.
            String itemKey = action == HoloState.Action.PING_SLOT && (mc.options.keyShift.isDown() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.player) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.getName().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.getSoundManager() != null) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.65f, 0.18f));
            }
        }
    }

    /**
     * Feeds the idle tracker. Look angles are sampled every tick, and any movement or action key,
     * a screen change, a chat text change or mouse motion inside a screen counts as input.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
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
        // Opening or closing any screen counts as activity, compared by reference.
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
        // Mouse motion counts only while a screen is open and only above a half-pixel change on
        // either axis. The position is still recorded every tick.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Returns NONE whenever the status, team name-tag rules or the core's overhead filter would
     * hide the status, so renderers can draw whatever comes back.
     */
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
     * Status for arm-pose decoration, filtered by the arm-pose setting, first-person self view,
     * invisibility, spectator mode and view distance.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        // Unlike statusToRender, this path ignores team name-tag visibility and the hide-GUI flag.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES).booleanValue()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.player || target.getUUID().equals(mc.player.getUUID());
        if (isSelf && mc.options.getCameraType().isFirstPerson()) {
            return PlayerStatus.NONE;
        }
        // The && binds before ||, so spectators, including the local player, are always excluded,
        // while invisibility only excludes other players.
        if (!isSelf && target.isInvisibleTo(mc.player) || target.isSpectator()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE).intValue();
        // Compares squared distances. A view distance of 32 allows up to 1024.
        if (target.distanceToSqr(mc.player) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.getUUID(), System.currentTimeMillis());
    }

    /**
     * Mirrors name-tag team visibility. No team, or ALWAYS visibility, shows the tag. NEVER hides
     * it. The HIDE_FOR rules depend on whether the viewer's team is allied.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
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
            // A viewer without a team is shown, as a vanilla client shows it.
            return viewerTeam == null || team.isAlliedTo(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            // A viewer without a team counts as not the same team and is shown.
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
     * Projection counterpart of statusToRender. It is used both for drawing and for raycasting, so
     * anything hidden here also cannot be aimed at.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.getUUID());
            return HoloState.Projection.EMPTY;
        }

        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.getUUID(), status, now);
        if (proj.isNone()) {
            // The fallback shown-since entry is dropped whenever the projection is not shown, so
            // the timer restarts the next time it appears.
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
     * Prefers the core's live start time and discards any fallback once one exists. Otherwise it
     * returns the first now ever asked for this player, so animations keep a stable origin.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) {
            return now;
        }
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * Takes the last element of the active list, treated as the newest event.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Searches newest-first for a knock event. The elapsed time is clamped at 0 so a future
     * timestamp gives the start of the wobble.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0f;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    public static UUID aimedTarget() {
        return aimedTarget;
    }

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
     * Falls back from the loaded entity to the tab list display name, then to the profile name,
     * and finally to "?" for a null id or when none of these is found.
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.level != null) {
            Player p = mc.level.getPlayerByUUID(id);
            if (p != null) return p.getName().getString();
        }
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                Component display = info.getTabListDisplayName();
                if (display != null && !display.getString().isEmpty()) return display.getString();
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
     * Reflective profile-name reader: tries {@code name()} then {@code getName()}; caches the
     * resolved method for the last seen profile class.
     */
    private static String readProfileName(Object profile) {
        // Any reflection failure, including neither method existing, yields null, so the caller
        // falls back to "?".
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // Lookup runs again only when the profile class changes. name() is tried before
            // getName().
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
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
