/*
 * Client-side hub that owns one shared StatusClient and drives it each client tick. tick polls
 * keys and clears session state when a world is entered or left. It then feeds input to the idle
 * clock, composes and stores the local status and projection, and passes any packets the core
 * returns to the PacketSender. updateHoloInteraction ray-casts the view against other players'
 * projections, records the aimed slot for renderers and sends rate-limited pings or knocks.
 * Render-facing getters read the same core and static maps that tick rewrites. init must run
 * before the first core() call, and server data enters through onServerMessage.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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

import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_270;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_640;

/**
 * The client-side glue: the shared {@link StatusClient} core, packet sending, and the per-tick
 * work. Renderers and mixins pull what they draw from here.
 *
 * <p>A single shared {@link StatusClient} serves the whole client; packet I/O is delegated
 * through {@link PacketSender}; settings come from an on-disk properties file.
 */
public final class ClientSide {
    private ClientSide() {
    }

    /**
     * Sends a packet the core produced (one of the {@link StatusMessages} encoders) to the server.
     */
    public interface PacketSender {
        /**
         * Receives the complete encoded packet; a null payload is never passed, because every call
         * site checks for null first.
         */
        void send(byte[] payload);
    }

    /**
     * Created eagerly but only started by core(), so every reader must go through core() rather
     * than this field.
     */
    private static final StatusClient CORE = new StatusClient();
    /**
     * Draw counters only ever increase; nothing in this class resets them on world change.
     */
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /**
     * Slot the local player aims at on each player's projection this frame.
     */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /**
     * Last time the local player knocked each target; client-side cooldown against spam.
     */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /**
     * First time (per player) a projection was shown while the core had no shown-since time for it.
     */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();
    /**
     * Cached accessor for the profile-name getter, resolved via reflection for the profile's class.
     */
    private static volatile Method profileNameMethod;
    /**
     * Paired with profileNameMethod: the cached Method is reused only while the profile's class is
     * this exact class.
     */
    private static volatile Class<?> profileNameOwner;
    /**
     * With one tick() call per client tick, settings are checked for changes every 40th call.
     */
    private static final int RELOAD_CHECK_TICKS = 40;

    private static Path configDir;
    private static PacketSender sender;
    private static class_304 settingsKey; // opens settings
    private static class_304 holoPingKey; // pings the aimed holo slot
    private static UUID aimedTarget;
    private static int aimedSlot = -1;
    private static boolean lastHoloRightClickDown;
    private static long lastPingSentMs;
    private static boolean started;
    /**
     * Edge flag, so the reset on entering or leaving a world runs once per transition rather than
     * every tick.
     */
    private static boolean wasInWorld;
    private static int ticks;
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN marks "no previous sample", so the first mouse reading can never count as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;

    /**
     * Point the client-side facilities at the config dir before {@link #core()} first starts.
     */
    public static void init(Path config) {
        configDir = config;
    }

    /**
     * Sets the sender used for outgoing packets.
     */
    public static void useSender(PacketSender s) {
        sender = s;
    }

    /**
     * Plug in the key bindings that {@link #tick} polls on the client thread.
     */
    public static void bindSettingsKey(class_304 key) {
        settingsKey = key;
    }

    public static void bindHoloPingKey(class_304 key) {
        holoPingKey = key;
    }

    /**
     * The single shared core, started lazily once the config dir is known.
     */
    public static synchronized StatusClient core() {
        // started is set even when configDir is still null, and start is then never attempted
        // again. init must therefore precede the first core() call.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /**
     * Feeds inbound server data to the core.
     *
     * <p>Visible side-effects (overlay/sound) run on the Minecraft client thread; calls from other
     * threads are handed over to it.
     */
    public static void onServerMessage(byte[] data) {
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        // The handler runs inline when there is no client instance or when method_18854 is true.
        // Otherwise it is queued with mc.execute, which keeps the overlay and sound work off the
        // network thread.
        if (mc == null || mc.method_18854()) {
            handleServerMessage(mc, data);
        } else {
            mc.execute(() -> handleServerMessage(mc, data));
        }
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // localId stays null before a player exists. The core still receives the data, but the
        // banner branch below is skipped.
        UUID localId = mc != null && mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        // The core applies every message. The returned event matters only here, for feedback to
        // the local player.
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // A fresh ping/knock aimed at MY hologram: flash an overlay banner and play a subtle sound.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target())
                || mc.field_1687 == null) return;
        ClientSettings settings = core().settings();
        // This setting only gates local feedback. The event has already been recorded by the core.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) return;
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND))
                && mc.method_1483() != null) {
            // Knocks use the lower of the two values so they sound different from slot pings.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15f : 1.45f;
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35f));
        }
    }

    /**
     * Also resets lastPingSentMs to 0, so the first ping after a rejoin always passes the 1200 ms
     * check.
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
     * Per-client-tick work: decide my status from the context, update my idle clock, send the
     * delta, push my projection, handle holo interaction, and periodically reload settings.
     */
    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();
        // Runs before the world check, so the settings screen can open outside a world. Every
        // queued press is consumed, but a screen is set only when none is open.
        while (settingsKey != null && settingsKey.method_1436()) {
            class_437 current = ClientAccess.screen(mc);
            if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }
        // Any of the three being null counts as out of world. The cleanup runs only on the tick
        // that leaves.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            // Left the world -> drop this session's state so a rejoin starts clean.
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // Entered a world -> start from a clean session state.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }
        // The screen is attached before trackInput and the other steps run.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));
        trackInput(mc, client, now);
        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        // A window that lost OS focus can't deliver input, so it feeds into the own status.
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(activity, unfocused, VoiceChatState.isMicOff(),
                VoiceChatState.isSoundOff(), now);
        // The own status is stored under the local UUID as well as sent, so statusToRender and
        // statusForArmPose can show it for the local player.
        client.setStatus(mc.field_1724.method_5667(), own, now);
        // A null result means the core has nothing to send this tick. Packets are also dropped
        // silently while no sender is set.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // When projections are off, EMPTY still goes through setProjection and pollProjectionSend,
        // so the core sees the disabled state.
        HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);
        updateHoloInteraction(mc, client, now);
        TabListDecorator.tick(mc, client, now);
        // Pre-increment makes the first check land on the 40th call. Even after the int wraps,
        // every multiple of 40 still triggers.
        if (++ticks % RELOAD_CHECK_TICKS == 0) client.reloadIfChanged();
    }

    /**
     * Ray-casts the local player's view against the visible projections to find the aimed slot, and
     * sends a ping or knock when the ping key or a fresh use press triggers on it.
     */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared before every early return, so renderers never see a hover left over from an
        // earlier tick.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Queued ping-key presses are drained while interaction is blocked, so they cannot
            // fire once a screen closes.
            while (holoPingKey != null && holoPingKey.method_1436()) {
            }
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        // Compute eye origin and view direction from the player's pose (yaw around Y,
        // pitch positive = looking down).
        double fx = mc.field_1724.method_23317();
        double fy = mc.field_1724.method_23320();
        double fz = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        // Worked example: yaw 0 and pitch 0 give (0, 0, 1), along +Z. Yaw 90 gives (-1, 0, 0).
        // Pitch 90 gives ddy = -1, straight down.
        double ddx = -Math.sin(yawRad) * cosP;
        double ddy = -Math.sin(pitchRad);
        double ddz = Math.cos(yawRad) * cosP;

        // A targeted block closer than the reach cuts the ray short.
        double maxReach = 4.5;
        if (mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            // The result is square-rooted into blocks. A block 3 blocks away therefore shortens
            // the 4.5 reach to 3, and a projection behind it cannot be hit.
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(fx, fy, fz));
            maxReach = Math.min(maxReach, blockDist);
        }

        // The ICON_SCALE percentage becomes a factor, clamped at 0.5. For example, 150 gives 1.5,
        // and 30 gives 0.5, not 0.3.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE).intValue() / 100.0);
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Compared by identity and by UUID, so the local player is skipped even if the world
            // lists a separate entity with the same id.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // holoToRender applies the same visibility rules the renderer uses, so only what would
            // be drawn can be aimed at.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis = HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(),
                    p.field_6283, p.method_21751());
            // Scale-inverse transform for icon-scale compatibility.
            double sEyeX = basis.cx + (fx - basis.cx) / sFactor;
            double sEyeY = basis.cy + (fy - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (fz - basis.cz) / sFactor;
            HoloGeometry.Hit hit = HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ, ddx, ddy, ddz, pr, maxReach / sFactor);
            if (hit == null) continue;
            double realDist = hit.distance * sFactor;
            // bestDist starts at maxReach, so the nearest hit within reach wins across all
            // players.
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }

        // A hit with no slot (hoveredSlot below 0) clears the aim, just like a miss.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        // Use with an empty hand (or while sneaking) triggers too. Only a new press counts, so one
        // held click never spams the server; the player must release and press again.
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // Only the tick where the use key goes from up to down counts. The press also needs an
        // empty main hand or the sneak key held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        // Stored on every tick, even with no target. A press already held when the aim reaches a
        // projection therefore never triggers.
        lastHoloRightClickDown = useDown;
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            // Slot 60 is the knock slot.
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // Worked example: prev 1000 and now 15000 give a gap of 14000, which is blocked;
                // now 21000 is allowed. If the clock went backwards (now < prev), the check is
                // skipped and the knock is sent.
                if (prev != null && now >= prev && now - prev < 20000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Ordinary slots share a short cooldown between pings.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // Pings sent with the key or while sneaking carry a hint of the held item.
            String itemKey = action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig)
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, action, bestHit.hoveredSlot, itemKey)));
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName) : StatusText.holoPingSent(targetName));
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                // This local confirmation sound uses different values from the received-event
                // sound in handleServerMessage.
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, 1.65f, 0.18f));
            }
        }
    }

    /**
     * Feeds the idle clock: camera turns, held movement/action keys, screen changes, chat typing,
     * and mouse movement while a screen is open.
     */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Looking around is activity.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Movement and action keys count as activity.
        if (mc.field_1690.field_1894.method_1434()
                || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434()
                || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434()
                || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434()
                || mc.field_1690.field_1904.method_1434()) {
            // Any one of these held keys refreshes the idle clock on every tick it stays down.
            client.idle().input(now);
        }
        class_437 screen = ClientAccess.screen(mc);
        // Compared by reference, so switching between two screens counts as input, and so does
        // opening or closing one.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }
        // The chat text is compared as a string, so typing, deleting or sending a message all
        // count as input.
        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }
        double mouseX = mc.field_1729.method_1603();
        double mouseY = mc.field_1729.method_1604();
        // Only movement of more than 0.5 on either axis counts, and only while a screen is open.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mouseX - lastMouseX) > 0.5 || Math.abs(mouseY - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        // Updated every tick, even with no screen, so opening a screen does not count movement
        // made beforehand.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    /**
     * The status the renderer should display over {@code target} this frame. Returns
     * {@link PlayerStatus#NONE} when there is no stored status, the team rules hide the nametag,
     * or the core's overhead rules hide it. Reads context from {@link ClientAccess}.
     */
    public static PlayerStatus statusToRender(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) return PlayerStatus.NONE;
        // Respect Minecraft's team nametag visibility: a team can hide enemy tags or only show them
        // among themselves.
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The team rule applies only to other players. The local player's own status ignores it.
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) return PlayerStatus.NONE;
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        return client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq) ? status : PlayerStatus.NONE;
    }

    /**
     * The status whose pose the arm renderer applies, independently of the overhead icon.
     */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) return PlayerStatus.NONE;
        StatusClient client = core();
        // Unlike statusToRender, this ignores team visibility and the core's overhead rules. It
        // applies its own checks below.
        if (!client.settings().get(ClientSettings.ARM_POSES)) return PlayerStatus.NONE;
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The local player is dropped when method_31034 is true, the opposite of the thirdPerson
        // flag in statusToRender.
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!isSelf && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // The setting is squared in double, so large values cannot overflow int. Example: 64 gives
        // 4096, compared with the squared distance.
        if (target.method_5858(mc.field_1724) > (double) maxDist * (double) maxDist) return PlayerStatus.NONE;
        // Returns the raw stored status, which may itself be NONE.
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * Whether {@code target}'s nametag is visible to {@code viewer} under scoreboard team rules.
     *
     * <ul>
     *   <li>{@code always} - always visible;</li>
     *   <li>{@code hideForOtherTeams} - visible only within the same team;</li>
     *   <li>{@code hideForOwnTeam} - visible only across different teams;</li>
     *   <li>{@code never} - never visible.</li>
     * </ul>
     *
     * A viewer outside any team still sees a tag hidden only for the target's own team.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        // The target's team decides. The viewer's team matters only in the two same-team
        // comparisons below.
        class_270 team = target.method_5781();
        if (team == null) return true; // no team -> overhead always allowed
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) {
            // A viewer with no team always passes this branch.
            return viewerTeam == null || team.method_1206(viewerTeam); // show only same-team
        }
        if (vis == class_270.class_272.field_1446) {
            // A viewer with no team always passes this branch.
            return viewerTeam == null || !team.method_1206(viewerTeam); // hide own team only
        }
        return true; // always
    }

    /**
     * Counts one overhead-status draw.
     */
    public static void markOverheadDrawn() {
        OVERHEAD_DRAWS.incrementAndGet();
    }

    public static int overheadDraws() {
        return OVERHEAD_DRAWS.get();
    }

    /**
     * The projection the holographic renderer should draw over {@code target} this frame.
     * Returns {@link HoloState.Projection#EMPTY} unless the target has a projection and the
     * visibility rules allow it. Reads context from {@link ClientAccess}.
     */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        class_310 mc = class_310.method_1551();
        // Callers must supply a non-NONE status. updateHoloInteraction passes statusOf directly,
        // without the overhead filter.
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null || status == null || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        if (proj.isNone()) {
            // The fallback time is dropped whenever the projection goes away, so its next showing
            // gets a fresh start time.
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When {@code playerId}'s projection started showing: the core's live value if it has one,
     * otherwise the first time this was asked for that player.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        if (playerId == null) return now;
        // -1 is the "no live value" sentinel. Any value of 0 or more counts as live and replaces
        // the fallback.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // computeIfAbsent keeps the first call's time. For example, calls at 1000 and then 1500
        // both return 1000 until the entry is removed.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /**
     * The slot index the local player currently aims at on {@code playerId}'s projection, or -1.
     */
    public static int hoveredSlotFor(UUID playerId) {
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /**
     * The newest active ping/knock for a hologram, or {@code null}.
     */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last list element is taken as the newest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Wobble angle applied to a hologram from its newest active knock, or 0 when there is none.
     */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0f;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end, so the newest knock wins even if pings follow it.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                // The age is clamped at 0, so an event timestamp slightly in the future gives the
                // starting angle rather than a negative age.
                return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0f;
    }

    /**
     * Target and slot the local player aims at this frame.
     */
    public static UUID aimedTarget() {
        return aimedTarget;
    }

    public static int aimedSlot() {
        return aimedSlot;
    }

    /**
     * Counts one holographic draw.
     */
    public static void markHoloDrawn() {
        HOLO_DRAWS.incrementAndGet();
    }

    public static int holoDraws() {
        return HOLO_DRAWS.get();
    }

    /**
     * The player's nickname: first from the loaded player entity, otherwise from the tab list,
     * or {@code "?"} when unknown.
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            // A loaded entity is preferred. The tab list is used for players outside the loaded
            // world.
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                class_2561 display = info.method_2971();
                // An empty display string falls through to the profile name rather than being
                // returned.
                if (display != null && !display.getString().isEmpty()) return display.getString();
                // Tab-list line without a custom display -> take the nickname from the profile.
                // readProfileName() uses reflection and tolerates a missing getter.
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /** Reflective, exception-tolerant read of the profile name via {@code name()} or {@code getName()}. */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The method is resolved again whenever a profile of another class arrives. Otherwise
            // the cached Method is reused.
            if (m == null || profileNameOwner != cls) {
                // name() is tried first. If neither name() nor getName() exists, the
                // NoSuchMethodException from getName is caught below, and the result is null.
                try { m = cls.getMethod("name"); } catch (NoSuchMethodException e) { m = cls.getMethod("getName"); }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // A non-String result also yields null, so playerName falls back to "?".
            return (result instanceof String) ? (String) result : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
