/*
 * Connects the game client to a single StatusClient core and drives it once per tick. tick()
 * resets per-world state when a world is joined or left, feeds the idle tracker, composes and
 * stores the local status and hologram projection, and sends any packets the core releases through
 * the PacketSender. It then hit-tests other players' holograms along the crosshair ray and sends
 * pings or AFK knocks. Render code reads the results through statusToRender, holoToRender,
 * hoveredSlotFor and the wobble and event helpers, which share the static maps and aim fields.
 * init must run before the first core() call, because the core starts only once and without the
 * config file if configDir is still null.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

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

/** Client entry for 1.21.11. */
public final class ClientSide {

    /** Ticks between config reload checks. */
    private static final int RELOAD_CHECK_TICKS = 40;

    /**
     * The single core shared by every static method; reach it through core() so it is started
     * exactly once.
     */
    private static final StatusClient CORE = new StatusClient();
    // Draw counters, bumped from render code.
    private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
    /**
     * Both draw counters are only incremented and read here; AtomicInteger keeps the increments
     * from render code from being lost.
     */
    private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
    /** Slot the crosshair hovers per player; 60 is the AFK "Knock" slot. */
    private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
    /** When an AFK knock was last sent to each player. */
    private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
    /** Local stamp of when a projection started showing, used when the core has none. */
    private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

    /** Cached profile name accessor and the class it was looked up on. */
    private static volatile Method profileNameMethod;
    /**
     * readProfileName reuses profileNameMethod only while the profile's class equals this owner,
     * and otherwise looks the accessor up again.
     */
    private static volatile Class<?> profileNameOwner;

    /**
     * Stays null until init; a core() call before init marks the core started without loading any
     * file, and it never retries.
     */
    private static Path configDir;
    /**
     * When null, every outgoing status, projection and interaction packet is skipped.
     */
    private static PacketSender sender;
    /**
     * Null until bound; tick then skips the settings-key loop.
     */
    private static class_304 settingsKey;
    /**
     * Null until bound; ping-key presses are then never read and only right clicks can trigger.
     */
    private static class_304 holoPingKey;

    /** Who the crosshair targets right now (null = nobody) and on which slot. */
    private static UUID aimedTarget;
    /**
     * -1 whenever aimedTarget is null; both are always set together.
     */
    private static int aimedSlot = -1;
    /**
     * The use key's state on the previous run, so a right click fires only on the tick it goes
     * from up to down.
     */
    private static boolean lastHoloRightClickDown;
    /**
     * A single throttle shared by all slot pings; starting at 0 lets the first ping through.
     */
    private static long lastPingSentMs;

    /**
     * Guarded by core()'s lock and set before start is called.
     */
    private static boolean started;
    /**
     * Edge detector for being in a world; both the join edge and the leave edge reset the core,
     * the hologram state and the tab list once.
     */
    private static boolean wasInWorld;

    /**
     * Compared by identity in trackInput, so any switch of screen object counts as input.
     */
    private static class_437 lastScreen;
    private static String lastChatText = "";
    /**
     * NaN means no sample has been taken yet, so the first tick only records the position and
     * never counts as movement.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /**
     * Incremented only on in-world ticks, so config reload checks pause outside a world.
     */
    private static int ticks;

    /**
     * Static-only holder; never instantiated.
     */
    private ClientSide() {}

    /** Called from client init; only remembers the config folder. */
    public static void init(Path config) { configDir = config; }

    /** Sets where outgoing packets are sent. */
    public static void useSender(PacketSender s) { sender = s; }

    public static void bindSettingsKey(class_304 key) { settingsKey = key; }

    public static void bindHoloPingKey(class_304 key) { holoPingKey = key; }

    /** Lazily starts the core with the config file. Usable from screen/render code
     *  outside client events. */
    public static synchronized StatusClient core() {
        // synchronized plus this flag makes start run at most once, even when render code and tick
        // call core() at the same moment.
        if (!started) {
            started = true;
            if (configDir != null) {
                CORE.start(configDir.resolve("playerstatuses.properties"));
            }
        }
        return CORE;
    }

    /** Inbound plugin message from the server (any thread). */
    public static void onServerMessage(byte[] data) {
        // A null payload is dropped before any thread hop.
        if (data == null) return;
        class_310 mc = class_310.method_1551();
        // When method_18854 is false the work is queued through execute; with no instance, or when
        // it is true, it runs inline on the calling thread.
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> handleServerMessage(mc, data));
            return;
        }
        handleServerMessage(mc, data);
    }

    private static void handleServerMessage(class_310 mc, byte[] data) {
        long now = System.currentTimeMillis();
        // A missing local player still lets the core record the message; only the banner and sound
        // below need localId.
        UUID localId = mc != null && mc.field_1724 != null ? mc.field_1724.method_5667() : null;
        HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
        // Feedback is given only for an event aimed at the local player while a world is loaded;
        // other events are already stored by the core.
        if (ev == null || mc == null || localId == null || !localId.equals(ev.target()) || mc.field_1687 == null) {
            return;
        }
        ClientSettings settings = core().settings();
        // Only Boolean.TRUE passes, so a null setting suppresses the banner and the sound alike.
        if (!Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
            return;
        }
        ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
        if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
            // Received knocks play at pitch 1.15 and other actions at 1.45, both at volume 0.35,
            // distinct from the 1.65 pitch and 0.18 volume of the send confirmation.
            float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, pitch, 0.35F));
        }
    }

    /**
     * Called on both world edges so hovers, knock throttles, fallback stamps and the aim never
     * carry over from one session to the next.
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
     * The order matters: input is tracked before composeOwn so idle detection sees this tick, the
     * own status is stored before pollSend and capture read it, and projections are set before
     * hit-testing reads them.
     */
    public static void tick(class_310 mc) {
        StatusClient client = core();
        long now = System.currentTimeMillis();

        // Drain clicks even outside a world so the binding cannot latch.
        while (settingsKey != null && settingsKey.method_1436()) {
            // The settings screen opens only when no screen is shown; presses made while a screen
            // is open are consumed and dropped.
            class_437 current = ClientAccess.screen(mc);
            if (current == null) ClientAccess.setScreen(mc, new SettingsScreen(null));
        }

        // Without a world, player or method_1562 result the tick stops here, after at most one
        // reset on the leave edge.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
            if (wasInWorld) {
                wasInWorld = false;
                client.reset(now);
                resetHoloState();
                TabListDecorator.clear();
            }
            return;
        }
        // The first in-world tick starts from a cleared core and cleared hologram state, so data
        // from an earlier session is not shown.
        if (!wasInWorld) {
            wasInWorld = true;
            client.reset(now);
            resetHoloState();
            TabListDecorator.clear();
        }

        // Attach the holo overlay to the current screen when it applies.
        HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

        // Must precede composeOwn; the idle tracker's view of this tick feeds the composed status.
        trackInput(mc, client, now);

        Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
        // Own status from activity, window focus and voice chat state.
        boolean unfocused = !mc.method_1569();
        PlayerStatus own = client.composeOwn(activity, unfocused,
                VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
        // The local player's status is also stored in the core under its own UUID, so
        // statusToRender for self reads the same value that is sent.
        client.setStatus(mc.field_1724.method_5667(), own, now);

        // pollSend returns null on ticks when nothing needs sending.
        byte[] packet = client.pollSend(own, now);
        if (packet != null && sender != null) sender.send(packet);

        // Own hologram projection, captured only while sending projections is on.
        boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
        boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
        // With SEND_PROJECTIONS off, EMPTY is still stored and offered to pollProjectionSend, so
        // the core learns that the projection is cleared.
        HoloState.Projection ownProj = sendProj
                ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
        client.setProjection(mc.field_1724.method_5667(), ownProj, now);
        byte[] projPacket = client.pollProjectionSend(ownProj, now);
        if (projPacket != null && sender != null) sender.send(projPacket);

        // Runs after the projections are updated, so the hit test uses this tick's data.
        updateHoloInteraction(mc, client, now);

        TabListDecorator.tick(mc, client, now);

        // With 40 ticks per check, reloadIfChanged runs on the 40th, 80th and later in-world
        // ticks.
        if (++ticks % RELOAD_CHECK_TICKS == 0) {
            client.reloadIfChanged();
        }
    }

    /**
     * Crosshair hit-test against other players' holograms, and sending a
     * ping (or an AFK knock on slot 60) on the ping key or a right click.
     * Runs only while no screen is open, the player is not spectating and
     * holograms are enabled locally.
     */
    private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
        // Cleared on every run, so render code sees at most the single hover found this tick.
        HOVERED_SLOTS.clear();
        if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
                || !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
            // Drain pending ping key presses.
            while (holoPingKey != null && holoPingKey.method_1436()) { /* drain */ }
            // The use-key history is cleared too, so a use key still held when these conditions
            // end counts as a fresh press on the next run.
            aimedTarget = null;
            aimedSlot = -1;
            lastHoloRightClickDown = false;
            return;
        }

        double eyeX = mc.field_1724.method_23317(), eyeY = mc.field_1724.method_23320(), eyeZ = mc.field_1724.method_23321();
        double yawRad = Math.toRadians(mc.field_1724.method_36454());
        double pitchRad = Math.toRadians(mc.field_1724.method_36455());
        double cosP = Math.cos(pitchRad);
        // Unit view vector from yaw and pitch in degrees: yaw 0 and pitch 0 give (0, 0, 1), yaw 90
        // gives (-1, 0, 0), and pitch -90 gives (0, 1, 0).
        double dirX = -Math.sin(yawRad) * cosP;
        double dirY = -Math.sin(pitchRad);
        double dirZ = Math.cos(yawRad) * cosP;

        // Cap the ray at the crosshair's block hit, or at 4.5 blocks.
        double maxReach = 4.5D;
        // Only when field_1765's type is field_1332 is the reach shortened; method_1028's result
        // is square-rooted into a distance, so a block 3 away caps the ray at 3.
        if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
            maxReach = Math.min(maxReach, blockDist);
        }

        // Hologram-space is uniformly scaled about the player's center, so the
        // eye is mapped into that space (distances divide by the scale
        // factor) and the ray is cast against the nominal layout.
        double sFactor = Math.max(0.5, client.settings().get(ClientSettings.ICON_SCALE) / 100D);
        // Starting at maxReach, a hologram wins only when it is strictly nearer than both the
        // block hit and every earlier hit.
        double bestDist = maxReach;
        class_1657 bestTarget = null;
        HoloGeometry.Hit bestHit = null;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Skips the local player by reference or UUID, so it never targets its own hologram.
            if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) continue;
            PlayerStatus st = client.statusOf(p.method_5667(), now);
            // Uses the same visibility rules as drawing, so a hologram that is not drawn cannot be
            // hovered or pinged.
            HoloState.Projection pr = holoToRender(p, st, now);
            if (pr.isNone()) continue;
            HoloGeometry.Basis basis =
                    HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(),
                            p.field_6283, p.method_21751());
            // ICON_SCALE is a percentage floored at 0.5, so 150 gives 1.5 and 30 gives 0.5. With a
            // factor of 2, an eye 3 blocks from the center sits 1.5 away in hologram space and the
            // reach of 4.5 becomes 2.25; the direction stays unchanged because the scaling is
            // uniform.
            double sEyeX = basis.cx + (eyeX - basis.cx) / sFactor;
            double sEyeY = basis.cy + (eyeY - basis.cy) / sFactor;
            double sEyeZ = basis.cz + (eyeZ - basis.cz) / sFactor;
            HoloGeometry.Hit hit =
                    HoloGeometry.raycast(basis, sEyeX, sEyeY, sEyeZ,
                            dirX, dirY, dirZ, pr, maxReach / sFactor);
            if (hit == null) continue;
            // At a factor of 2, a hit at 1.0 in hologram space lies 2.0 blocks away in the world.
            double realDist = hit.distance * sFactor; // space distance -> world units
            if (realDist < bestDist && realDist <= maxReach) {
                bestDist = realDist;
                bestHit = hit;
                bestTarget = p;
            }
        }

        // A ray that hits a hologram but no slot (hoveredSlot below 0) clears the aim like a miss.
        if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
            aimedTarget = bestTarget.method_5667();
            aimedSlot = bestHit.hoveredSlot;
            HOVERED_SLOTS.put(aimedTarget, bestHit.hoveredSlot);
        } else {
            aimedTarget = null;
            aimedSlot = -1;
        }

        // Every queued ping-key press collapses into one trigger, so a burst of presses sends at
        // most one message.
        boolean keyTrig = false;
        while (holoPingKey != null && holoPingKey.method_1436()) {
            keyTrig = true;
        }
        boolean useDown = mc.field_1690.field_1904.method_1434();
        // A right click counts only on its down edge, and only when method_6047().method_7960() is
        // true or field_1832 is held.
        boolean rightClickTrig = useDown && !lastHoloRightClickDown
                && (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
        lastHoloRightClickDown = useDown;

        // Without a sender nothing happens, and the throttle stamps below are not touched.
        if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null
                && bestHit.hoveredSlot >= 0 && sender != null) {
            UUID targetId = bestTarget.method_5667();
            HoloState.Action action = bestHit.hoveredSlot == 60
                    ? HoloState.Action.KNOCK_AFK : HoloState.Action.PING_SLOT;
            if (action == HoloState.Action.KNOCK_AFK) {
                // Per-target knock throttle.
                Long prev = LAST_KNOCK_SENT_MS.get(targetId);
                // A 20-second throttle per target: with prev at 1000, a knock at 15000 is dropped
                // and one at 21000 is sent. If now is before prev the check is skipped and the
                // stamp is overwritten. The return also skips the banner and sound.
                if (prev != null && now >= prev && now - prev < 20000L) return;
                LAST_KNOCK_SENT_MS.put(targetId, now);
            } else {
                // Throttle for slot pings.
                if (now >= lastPingSentMs && now - lastPingSentMs < 1200L) return;
                lastPingSentMs = now;
            }
            // Held item hint only for slot pings made while sneaking or with the ping key.
            String itemKey = (action == HoloState.Action.PING_SLOT
                    && (mc.field_1690.field_1832.method_1434() || keyTrig))
                    ? HoloCapture.heldGhostHint(mc.field_1724) : "";
            sender.send(StatusMessages.holoInteract(new HoloState.Interact(
                    targetId, action, bestHit.hoveredSlot, itemKey)));
            // Confirms the send locally with the target's name.
            String targetName = bestTarget.method_5477().getString();
            ClientAccess.showOverlayMessage(mc, action == HoloState.Action.KNOCK_AFK
                    ? StatusText.holoKnockSent(targetName)
                    : StatusText.holoPingSent(targetName));
            // Only Boolean.TRUE plays the confirmation sound.
            if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND))
                    && mc.method_1483() != null) {
                mc.method_1483().method_4873(class_1109.method_4757(
                        class_3417.field_14627, 1.65F, 0.18F));
            }
        }
    }

    /** Marks idle-tracker input from look, keys, screen, chat text and mouse changes. */
    private static void trackInput(class_310 mc, StatusClient client, long now) {
        // Rotation is fed on every tick; the idle tracker decides whether it counts as a change.
        client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());
        // Holding any of these eight bindings counts as input on every tick it stays held, not
        // just when it is first pressed.
        if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
                || mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
                || mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
                || mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
            client.idle().input(now);
        }

        class_437 screen = ClientAccess.screen(mc);
        // Opening, closing or switching a screen counts as input.
        if (screen != lastScreen) {
            lastScreen = screen;
            client.idle().input(now);
        }

        String chat = ScreenDetector.chatText(screen);
        if (!chat.equals(lastChatText)) {
            lastChatText = chat;
            client.idle().input(now);
        }

        // Mouse movement only counts while some screen is open.
        double mx = mc.field_1729.method_1603();
        double my = mc.field_1729.method_1604();
        // Each axis has a 0.5 threshold against the previous tick. Because the last position is
        // updated every tick, steady drift under 0.5 per tick never counts.
        if (screen != null && !Double.isNaN(lastMouseX)
                && (Math.abs(mx - lastMouseX) > 0.5 || Math.abs(my - lastMouseY) > 0.5)) {
            client.idle().input(now);
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /** Status to draw over this player's head, or NONE when it should stay hidden. */
    public static PlayerStatus statusToRender(class_1657 target) {
        // Hidden when there is no world or player, no status, or a team rule hides the name;
        // otherwise the core makes the final call from camera and visibility facts.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
        if (status.isNone()) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
            return PlayerStatus.NONE;
        }
        // thirdPerson is the negation of method_31034 on method_31044.
        boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
        boolean invisible = !isSelf && target.method_5756(mc.field_1724);
        boolean spectator = target.method_7325();
        boolean hasPassengers = target.method_5782();
        boolean sneaking = target.method_21751();
        double distSq = target.method_5858(mc.field_1724);
        return client.shouldShowOverhead(
                status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)
                ? status
                : PlayerStatus.NONE;
    }

    /** Status used for arm poses, or NONE when poses are off or the player is not shown. */
    public static PlayerStatus statusForArmPose(class_1657 target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
            return PlayerStatus.NONE;
        }
        StatusClient client = core();
        if (!client.settings().get(ClientSettings.ARM_POSES)) {
            return PlayerStatus.NONE;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // The local player gets no arm pose while method_31034 is true.
        if (isSelf && mc.field_1690.method_31044().method_31034()) return PlayerStatus.NONE;
        if (!isSelf && target.method_5756(mc.field_1724)) return PlayerStatus.NONE;
        if (target.method_7325()) return PlayerStatus.NONE;
        int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
        // VIEW_DISTANCE is compared against the squared distance, so 32 allows up to 1024. No team
        // check applies here, and the status returned can itself be NONE.
        if (target.method_5858(mc.field_1724) > (double) maxDist * (double) maxDist) return PlayerStatus.NONE;
        return client.statusOf(target.method_5667(), System.currentTimeMillis());
    }

    /**
     * No team means visible. field_1443 always hides. field_1444 shows when the viewer has no
     * team or method_1206 matches it. field_1446 shows when the viewer has no team or method_1206
     * does not match. Any other value shows.
     */
    public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
        class_270 team = target.method_5781();
        if (team == null) return true;
        class_270 viewerTeam = viewer != null ? viewer.method_5781() : null;
        class_270.class_272 vis = team.method_1201();
        if (vis == class_270.class_272.field_1443) return false;
        if (vis == class_270.class_272.field_1444) return viewerTeam == null || team.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1446) return viewerTeam == null || !team.method_1206(viewerTeam);
        return true;
    }

    /**
     * Counts overhead draws for later reading through overheadDraws.
     */
    public static void markOverheadDrawn() { OVERHEAD_DRAWS.incrementAndGet(); }

    public static int overheadDraws() { return OVERHEAD_DRAWS.get(); }

    /** Decides what (if anything) to draw for this player as a hologram. */
    public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
        // EMPTY when any required piece is missing or the status is none, before the core is
        // consulted.
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null || status == null
                || status.isNone()) {
            if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        StatusClient client = core();
        // Dropping the fallback stamp whenever the projection is none or hidden makes the next
        // showing start a fresh stamp.
        HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
        if (proj.isNone()) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
        // Respect scoreboard team name tag visibility.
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
        if (!client.shouldShowHolo(
                status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
                invisible, spectator, hasPassengers, sneaking, distSq)) {
            FALLBACK_SHOWN_SINCE.remove(target.method_5667());
            return HoloState.Projection.EMPTY;
        }
        return proj;
    }

    /**
     * When the player's hologram started showing. Prefers the core's stamp;
     * without one, a local stamp taken on first request is used.
     */
    public static long projectionShownSince(UUID playerId, long now) {
        // A null id is treated as showing from now.
        if (playerId == null) return now;
        // -1 is the not-found default; any core stamp of zero or more wins and the local fallback
        // is discarded.
        long live = core().projectionShownSinceMs(playerId, -1L);
        if (live >= 0L) {
            FALLBACK_SHOWN_SINCE.remove(playerId);
            return live;
        }
        // The first request stamps now, and later calls reuse that value: first asked at 5000,
        // then at 7000, both return 5000.
        return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
    }

    /** The slot (60 = knock) the local crosshair hits on this player, or -1. */
    public static int hoveredSlotFor(UUID playerId) {
        // Reads the hover that updateHoloInteraction stored this tick; every other player gets -1.
        if (playerId == null) return -1;
        Integer slot = HOVERED_SLOTS.get(playerId);
        return slot == null ? -1 : slot;
    }

    /** The newest active world event for a player, or null. */
    public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
        if (playerId == null) return null;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // The last element of the core's list is taken as the newest event.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Wobble angle (radians) for a player's hologram: from the newest active knock. */
    public static float holoWobbleRad(UUID playerId, long now) {
        if (playerId == null) return 0F;
        List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
        // Scans from the end so the newest knock sets the angle; an event stamped after now is
        // clamped to age 0.
        for (int i = events.size() - 1; i >= 0; i--) {
            HoloState.Event ev = events.get(i);
            if (ev.action() == HoloState.Action.KNOCK_AFK) {
                return HoloGeometry.wobbleAngleRad(
                        Math.max(0L, now - ev.createdAtMs()));
            }
        }
        return 0F;
    }

    /** Who the crosshair is on right now. */
    public static UUID aimedTarget() { return aimedTarget; }

    /**
     * -1 when nothing is aimed at.
     */
    public static int aimedSlot() { return aimedSlot; }

    /**
     * Counts hologram draws for later reading through holoDraws.
     */
    public static void markHoloDrawn() { HOLO_DRAWS.incrementAndGet(); }

    public static int holoDraws() { return HOLO_DRAWS.get(); }

    /**
     * Tries the world entity's name, then a non-empty tab list display name, then the reflectively
     * read profile name, and otherwise returns "?".
     */
    public static String playerName(class_310 mc, UUID id) {
        if (id == null) return "?";
        if (mc != null && mc.field_1687 != null) {
            class_1657 p = mc.field_1687.method_18470(id);
            if (p != null) return p.method_5477().getString();
        }
        if (mc != null && mc.method_1562() != null) {
            class_640 info = mc.method_1562().method_2871(id);
            if (info != null) {
                // Prefer the tab list display name, then the profile name read reflectively.
                class_2561 display = info.method_2971();
                if (display != null && !display.getString().isEmpty()) return display.getString();
                Object profile = info.method_2966();
                if (profile != null) {
                    String resolved = readProfileName(profile);
                    if (resolved != null && !resolved.isEmpty()) return resolved;
                }
            }
        }
        return "?";
    }

    /** Reads a profile's name through name() or, failing that, getName(). */
    private static String readProfileName(Object profile) {
        try {
            Class<?> cls = profile.getClass();
            Method m = profileNameMethod;
            // The lookup is redone whenever the profile's class differs from the cached owner.
            if (m == null || profileNameOwner != cls) {
                try {
                    m = cls.getMethod("name");
                } catch (NoSuchMethodException ignored) {
                    // If neither public accessor exists, the exception is caught below and null is
                    // returned.
                    m = cls.getMethod("getName");
                }
                m.setAccessible(true);
                profileNameMethod = m;
                profileNameOwner = cls;
            }
            Object result = m.invoke(profile);
            // Any non-String result yields null, and playerName then falls back to "?".
            return result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Transport for outgoing packets, installed through useSender; the byte arrays come from the
     * core or from StatusMessages.
     */
    public interface PacketSender {
        void send(byte[] packet);
    }
}
