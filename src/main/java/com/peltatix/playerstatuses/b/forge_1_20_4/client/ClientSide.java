/*
 * Drives the shared StatusClient from the game client: each tick it feeds idle detection with
 * input, composes this player's status and projection, stores them locally and sends any packet
 * the core produces through an injected PacketSender. It also raycasts the view against other
 * players' holograms to find a hovered slot, and turns a key press or use-click into a
 * rate-limited ping or knock message. Renderers read the results through statusToRender,
 * holoToRender, hoveredSlotFor and the aim getters, which depend on state that tick writes. All
 * state is static and is cleared each time the world is entered or left. init must run before the
 * first core() call, or the config file is never loaded.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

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
     * reloadIfChanged runs on every 40th tick, not on every tick.
     */
    private static final int RELOAD_CHECK_TICKS = 40;
    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters that are only incremented and read back through the methods below.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Holds at most one entry, the target and slot found by the latest holo raycast, because it is
     * cleared at the start of every updateHoloInteraction.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Time of the last knock sent to each target, used for the 20-second per-target cooldown.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First time a projection was requested for a player while the core had no live timestamp for
     * them; entries are removed once the core has one or the projection is hidden.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached accessor for a profile's name, reused only while profileNameOwner matches the class
     * of the profile being read.
     */
    private static volatile Method profileNameMethod;
    private static volatile Class<?> profileNameOwner;
    private static Path configDir;
    private static PacketSender sender;
    private static KeyMapping settingsKey;
    private static KeyMapping holoPingKey;
    /**
     * Result of the latest aim raycast; aimedSlot is -1 and aimedTarget null when nothing is
     * hovered.
     */
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    /**
     * Use-key state from the previous tick, so a held key triggers only once, on its rising edge.
     */
    private static boolean lastHoloRightClickDown;
    private static long lastPingSentMs;
    private static boolean started;
    private static boolean wasInWorld;
    private static Screen lastScreen;
    private static String lastChatText = "";
    /**
     * NaN marks "no previous sample", so the first mouse reading is never counted as input.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static int ticks;

    private ClientSide() {
    }

    public static void init(Path config) {
        // Only stored here; the config file is resolved from it on the first core() call.
        configDir = config;
    }

    /**
     * Wstrzykuje sposob wysylki pakietow na serwer. Poki nie zostanie ustawiony - pakiety
     * po prostu nie ida na serwer.
     */
    public static void useSender(PacketSender newSender) {
        sender = newSender;
    }

    public static void bindSettingsKey(KeyMapping key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(KeyMapping key) {
        holoPingKey = key;
    }

    /**
     * Starts the core at most once. If configDir is still null on that first call, start is
     * skipped for good, because started is already set.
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
     * Null payloads are dropped. When m_18695_() reports a different thread, the work is queued
     * with execute so it runs on the game thread. With no client instance it runs inline.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && !mc.m_18695_()) {
            mc.execute(() -> handleServerMessage(mc, data));
        } else {
            handleServerMessage(mc, data);
        }
    }

    private static void handleServerMessage(Minecraft mc, byte[] data) {
        long now = System.currentTimeMillis();
        UUID localId = mc != null && mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        // The core always consumes the message. A banner is only shown when the decoded event
        // targets this client's own player id, a world is loaded and holo pings are allowed.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.f_91073_ == null) {
            return;
        }
        ClientSettings settings = core().settings();
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            // Knocks play at a lower pitch (1.15) than slot pings (1.45), so the two can be told
            // apart by ear.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, pitch, 0.35F));
        }
    }

    /**
     * Clears every piece of hover, cooldown and fallback state, so nothing carries over between
     * worlds.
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

    public static void tick(Minecraft mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // Drains every queued press of the settings key. The screen opens only if none is showing,
        // and the extra presses are discarded.
        while (settingsKey != null && settingsKey.m_90859_()) {
            Screen current = ClientAccess.screen(mc);
            if (current == null) {
                ClientAccess.setScreen(mc, new SettingsScreen(null));
            }
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            // wasInWorld makes the reset run once, on the tick the world is lost, instead of on
            // every tick without a world.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        if (!wasInWorld) {
            // Entering a world resets the same state again, so data from a previous session never
            // leaks into the new one.
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        boolean unfocused = !mc.m_91302_();
        // The composed status is stored under this player's own id first, so local rendering sees
        // it even when no packet is sent this tick.
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        client.setStatus(mc.f_91074_.m_20148_(), own, now);
        byte[] packet = client.pollSend(own, now);
        // pollSend returns null when nothing needs sending. Without a sender, packets are dropped
        // and nothing queues them.
        if (packet != null && sender != null) {
            sender.send(packet);
        }
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With projections disabled an EMPTY projection is stored and polled, so the core's
        // own-projection state becomes empty as well.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots)
                : HoloState.Projection.EMPTY;
        client.setProjection(mc.f_91074_.m_20148_(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) {
            sender.send(projPacket);
        }
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Finds the nearest hologram slot under the crosshair among other players, records it as
     * hovered and aimed, then sends an interaction if a trigger fired and its cooldown allows it.
     */
    private static void updateHoloInteraction(Minecraft mc, StatusClient client, long now) {
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.f_91074_.m_5833_()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Queued key presses are drained while blocked, so they cannot fire later, once a
            // screen closes.
            while (holoPingKey != null && holoPingKey.m_90859_()) {
                // discard while blocked
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }
        double eyeX = mc.f_91074_.m_20185_();
        double eyeY = mc.f_91074_.m_20188_();
        double eyeZ = mc.f_91074_.m_20189_();
        double yawRad = Math.toRadians(mc.f_91074_.m_146908_());
        double pitchRad = Math.toRadians(mc.f_91074_.m_146909_());
        double cosP = Math.cos(pitchRad);
        // Unit view vector from yaw and pitch, e.g. yaw 0 and pitch 0 give (0, 0, 1), and yaw 90
        // gives (-1, 0, 0).
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;
        // Reach starts at 4.5 and is cut to the distance of a targeted block, so a hologram behind
        // a block cannot be picked.
        double maxReach = 4.5D;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double blockDist = Math.sqrt(mc.f_91077_.m_82450_().m_82531_(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }
        // Icon scale as a factor with a floor of 0.5, e.g. ICON_SCALE 150 gives 1.5 and 30 gives
        // 0.5.
        double sFactor = Math.max(0.5D, client.settings().get(ClientSettings.ICON_SCALE) / 100.0D);
        double bestDist = maxReach;
        Player bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (Player p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_ || p.m_20148_().equals(mc.f_91074_.m_20148_())) {
                continue;
            }
            PlayerStatus st = client.statusOf(p.m_20148_(), now);
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) {
                continue;
            }
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.f_20883_, p.m_20163_());
            // The eye is pulled toward the basis centre by 1/sFactor so the raycast runs in
            // unscaled hologram space. With eye 3 blocks from the centre and sFactor 1.5, the ray
            // starts 2 units away. Reach is divided the same way, and the hit distance is
            // multiplied back afterwards.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit != null) {
                double realDist = hit.distance * sFactor;
                // A strictly closer hit replaces the previous best, so on equal distances the
                // player met first in the list wins.
                if (realDist < bestDist && realDist <= maxReach) {
                    bestDist = realDist;
                    bestHit = hit;
                    bestTarget = p;
                }
            }
        }
        // A hit with no slot (hoveredSlot below 0) counts as not aiming at anything.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.m_20148_();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.m_20148_(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }
        boolean keyTrig = false;
        // All queued presses collapse into one trigger per tick.
        while (holoPingKey != null && holoPingKey.m_90859_()) {
            keyTrig = true;
        }
        boolean useDown = mc.f_91066_.f_92095_.m_90857_();
        // Fires only on the tick the use key goes down, and only if m_21205_().m_41619_() holds or
        // key f_92090_ is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.f_91074_.m_21205_().m_41619_() || mc.f_91066_.f_92090_.m_90857_());
        lastHoloRightClickDown = useDown;

        if (!(keyTrig || rightClickTrig) || bestTarget == null || bestHit == null || bestHit.hoveredSlot < 0
                || sender == null) {
            return;
        }
        UUID targetId = bestTarget.m_20148_();
        // Slot 60 sends a knock; any other slot sends a slot ping.
        HoloState.Action action = bestHit.hoveredSlot == 60 ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
        if (action == HoloState.Action.KNOCK_AFK) {
            Long prev = LAST_KNOCK_SENT_MS.get(targetId);
            // Per-target 20-second cooldown, e.g. prev 10000 and now 25000 leave 15000 ms, so the
            // knock is skipped. If the clock went backwards (now < prev), the cooldown is not
            // applied.
            if (prev != null && now >= prev && now - prev < 20_000L) {
                return;
            }
            LAST_KNOCK_SENT_MS.put(targetId, now);
        } else {
            // Slot pings share one 1.2-second cooldown across all targets, with the same
            // backwards-clock exemption.
            if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) {
                return;
            }
            lastPingSentMs = now;
        }
        // An item hint is attached only to pings triggered by the key, or with f_92090_ held;
        // otherwise it is an empty string.
        String itemKey = (action == HoloState.Action.PING_SLOT && (mc.f_91066_.f_92090_.m_90857_() || keyTrig))
                ? HoloCapture.heldGhostHint(mc.f_91074_) : "";
        sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));

        String targetName = bestTarget.m_7755_().getString();
        ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                ? StatusText.holoKnockSent(targetName)
                : StatusText.holoPingSent(targetName));
        if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.m_91106_() != null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.65F, 0.18F));
        }
    }

    /**
     * Feeds idle detection: look angles every tick, and an input mark for any of eight held keys,
     * a screen change, a change in chat text, or mouse movement inside a screen.
     */
    private static void trackInput(Minecraft mc, StatusClient client, long now) {
        client.idle().look(now, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        if (mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()) {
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
        double mx = mc.f_91067_.m_91589_();
        double my = mc.f_91067_.m_91594_();
        // Mouse movement counts only while a screen is open and only beyond 0.5 on either axis.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5D || Math.abs(my - lastMouseY) > 0.5D)) {
            client.idle().input(now);
        }
        // The position is stored every tick, so movement made outside a screen does not register
        // when a screen opens.
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Returns NONE when there is no world or player, no target, no status, team rules hide the
     * name from this player, or shouldShowOverhead rejects the combination of view flags and
     * squared distance.
     */
    public static PlayerStatus statusToRender(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.m_20148_(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            return PlayerStatus.NONE;
        }
        // True when m_92176_().m_90612_() is false; the same flag decides self-hiding in
        // statusForArmPose.
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            return PlayerStatus.NONE;
        }
        return status;
    }

    /**
     * Unlike statusToRender, this checks no team visibility or overhead rules. It filters on the
     * ARM_POSES setting, self in the m_90612_ camera mode, invisibility, spectators and distance
     * only.
     */
    public static PlayerStatus statusForArmPose(Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        if (isSelf && mc.f_91066_.m_92176_().m_90612_()) {
            return PlayerStatus.NONE;
        }
        if ((!isSelf && target.m_20177_(mc.f_91074_)) || target.m_5833_()) {
            return PlayerStatus.NONE;
        }
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // Squared distances are compared, e.g. VIEW_DISTANCE 32 allows m_20280_ up to 1024.
        if (target.m_20280_(mc.f_91074_) > (double) maxDist * maxDist) {
            return PlayerStatus.NONE;
        }
        return client.statusOf(target.m_20148_(), System.currentTimeMillis());
    }

    /**
     * A target with no team is always visible. NEVER hides it from everyone. HIDE_FOR_OTHER_TEAMS
     * shows it only when the viewer has no team or one for which team.m_83536_ holds.
     * HIDE_FOR_OWN_TEAM shows it when the viewer has no team or that check fails. Any other mode
     * shows it.
     */
    public static boolean isTeamNameVisible(Player target, Player viewer) {
        Team team = target.m_5647_();
        if (team == null) {
            return true;
        }
        Team viewerTeam = viewer != null ? viewer.m_5647_() : null;
        Team.Visibility vis = team.m_7470_();
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return viewerTeam == null || team.m_83536_(viewerTeam);
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return viewerTeam == null || !team.m_83536_(viewerTeam);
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
     * Uses the same gates as statusToRender, but asks the core for a projection and checks
     * shouldShowHolo, which also receives the projection.
     */
    public static HoloState.Projection holoToRender(Player target, PlayerStatus status, long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || target == null
                || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.m_20148_(), status, now);
        if (proj.isNone()) {
            // Dropping the fallback timestamp whenever the projection is hidden makes the next
            // appearance start its timing from scratch.
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.f_91074_ || target.m_20148_().equals(mc.f_91074_.m_20148_());
        if (!isSelf && !isTeamNameVisible(target, mc.f_91074_)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.f_91066_.m_92176_().m_90612_();
        boolean invisible = !isSelf && target.m_20177_(mc.f_91074_);
        boolean spectator = target.m_5833_();
        boolean hasPassengers = target.m_20160_();
        boolean sneaking = target.m_20163_();
        double distSq = target.m_20280_(mc.f_91074_);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson, invisible,
                spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.m_20148_());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * Prefers the core's live timestamp (-1 means none). Otherwise the first now seen for this
     * player is remembered and returned until the core provides one.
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

    /**
     * Reads the map written by the latest holo update, so it returns -1 for every player but the
     * one currently aimed at.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) {
            return -1;
        }
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) {
            return null;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element of the active list is returned as the latest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) {
            return 0.0F;
        }
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // najnowsze zdarzenie ma pierwszenstwo
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // Elapsed time is clamped to zero when the event's creation time lies ahead of
                // now.
                long elapsed = Math.max(0L, now - ev.createdAtMs());
                return HoloGeometry.wobbleAngleRad(elapsed);
            }
        }
        return 0.0F;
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
     * Looks the name up in three places in turn: a loaded player entity, then the tab-list display
     * name if it is non-empty, then the profile's name read by reflection; "?" if all fail.
     */
    public static String playerName(Minecraft mc, UUID id) {
        if (id == null) {
            return "?";
        }
        if (mc != null && mc.f_91073_ != null) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) {
                return p.m_7755_().getString();
            }
        }
        if (mc != null && mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                Component display = info.m_105342_();
                if (display != null && !display.getString().isEmpty()) {
                    return display.getString();
                }
                Object profile = info.m_105312_();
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
     * Tries a name() accessor first and falls back to getName(). Any reflective failure, including
     * neither existing, yields null instead of throwing, and non-String results also give null.
     */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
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

    /**
     * Wysyla surowy pakiet na serwer.
     */
    public interface PacketSender {

        /**
         * Receives the raw bytes produced by the core or StatusMessages; tick calls it with
         * whatever pollSend or pollProjectionSend returns.
         */
        void send(byte[] packet);
    }
}
