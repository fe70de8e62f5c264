/*
 * Drives the client side of the status feature from static state around one shared StatusClient,
 * which core() starts lazily from the config file. Each tick() consumes the settings key, resets
 * state when the world is entered or left, and feeds input signals to the idle model. It then
 * composes and stores the own status and projection, sends any packets the core produces through
 * the PacketSender, ray-casts the crosshair against other players' holograms to send ping or knock
 * interactions, and updates the tab list. Server messages are applied on the thread where
 * method_18854 is true, and the render-side queries share the visibility gates with the aiming
 * code.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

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
 * Holds only static state; the private constructor blocks instances, so every caller shares the
 * same core, maps and tick counters.
 */
public final class ClientSide {

	/**
	 * Every 40th in-world tick calls reloadIfChanged, so an edited config is picked up after at
	 * most 40 ticks rather than being checked every tick.
	 */
	private static final int RELOAD_CHECK_TICKS = 40;

	/**
	 * The one core instance for the process; core() starts it at most once, and only if a config
	 * directory was set first.
	 */
	private static final StatusClient CORE = new StatusClient();

	// Draw counters for overhead statuses and holograms.
	private static final AtomicInteger OVERHEAD_DRAWS = new AtomicInteger();
	/**
	 * These counters are only incremented by markOverheadDrawn/markHoloDrawn and read by the
	 * getters; nothing here resets them.
	 */
	private static final AtomicInteger HOLO_DRAWS = new AtomicInteger();
	// Hovered slot per aimed player.
	private static final Map<UUID, Integer> HOVERED_SLOTS = new ConcurrentHashMap<>();
	/**
	 * Time of the last knock sent to each target UUID; a further knock to the same target is
	 * suppressed for 20 000 ms, and resetHoloState empties it.
	 */
	private static final Map<UUID, Long> LAST_KNOCK_SENT_MS = new ConcurrentHashMap<>();
	// Render-side first-seen timestamps for projections missing from the core cache.
	private static final Map<UUID, Long> FALLBACK_SHOWN_SINCE = new ConcurrentHashMap<>();

	// Cached reflective profile name accessor (see readProfileName below).
	private static volatile Method profileNameMethod;
	/**
	 * Class for which profileNameMethod was resolved; a profile of any other class forces a fresh
	 * lookup.
	 */
	private static volatile Class<?> profileNameOwner;

	/**
	 * When still null at the first core() call, CORE is never started, because started is set
	 * regardless.
	 */
	private static Path configDir;
	/**
	 * While null, packets are still composed and polled each tick but never sent, and interactions
	 * are not sent at all.
	 */
	private static PacketSender sender;
	private static class_304 settingsKey;
	private static class_304 holoPingKey;

	// Aimed hologram target from the latest interaction ray-cast (null when nothing aimed).
	private static UUID aimedTarget;
	/**
	 * -1 means nothing aimed; it is always set together with aimedTarget.
	 */
	private static int aimedSlot = -1;
	/**
	 * Use-key state from the previous tick, kept for edge detection so that holding right click
	 * triggers only once.
	 */
	private static boolean lastHoloRightClickDown;
	// Global ping debounce; the knock gate is per target.
	private static long lastPingSentMs;

	/**
	 * Guarded by core()'s lock, so concurrent first callers start CORE only once.
	 */
	private static boolean started;
	/**
	 * Edge detector for entering or leaving a world; both edges trigger the same reset.
	 */
	private static boolean wasInWorld;
	private static class_437 lastScreen;
	private static String lastChatText = "";
	/**
	 * NaN marks "no previous sample", so the first cursor reading can never count as movement.
	 */
	private static double lastMouseX = Double.NaN;
	private static double lastMouseY = Double.NaN;

	/**
	 * Only counts ticks spent in a world, because tick() returns before the increment when no
	 * world is loaded.
	 */
	private static int ticks;

	private ClientSide() {
	}

	/**
	 * Must run before the first core() call; later calls have no effect on whether CORE starts.
	 */
	public static void init(Path config) {
		ClientSide.configDir = config;
	}

	public static void useSender(PacketSender s) {
		ClientSide.sender = s;
	}

	public static void bindSettingsKey(class_304 key) {
		settingsKey = key;
	}

	public static void bindHoloPingKey(class_304 key) {
		holoPingKey = key;
	}

	/**
	 * The first call sets started and starts CORE from playerstatuses.properties inside configDir;
	 * every later call just returns CORE.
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

	public static void onServerMessage(byte[] data) {
		// A null payload is dropped before any thread hop.
		if (data == null) {
			return;
		}
		// Custom payload listeners may fire off the render thread: marshal the apply step.
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.method_18854()) {
			handleServerMessage(mc, data);
		} else {
			mc.execute(() -> handleServerMessage(mc, data));
		}
	}

	/**
	 * The message is always applied to the core; localId is null when there is no field_1724, in
	 * which case the notification step is skipped.
	 */
	private static void handleServerMessage(class_310 mc, byte[] data) {
		long now = System.currentTimeMillis();
		UUID localId = mc == null || mc.field_1724 == null ? null : mc.field_1724.method_5667();
		HoloState.Event ev = core().onServerMessageWithEvent(data, localId, now);
		// Notify only when the local player is the target of the event.
		if (ev != null && mc != null && localId != null && localId.equals(ev.target())
				&& mc.field_1687 != null) {
			ClientSettings settings = core().settings();
			if (Boolean.TRUE.equals(settings.get(ClientSettings.ALLOW_HOLO_PINGS))) {
				ClientAccess.showOverlayMessage(mc, HoloCapture.pingBannerComponent(mc, ev));
				if (Boolean.TRUE.equals(settings.get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
					// Knock lower, ping brighter.
					float pitch = ev.action() == HoloState.Action.KNOCK_AFK ? 1.15F : 1.45F;
					mc.method_1483().method_4873(
							class_1109.method_4757(class_3417.field_14627, pitch, 0.35F));
				}
			}
		}
	}

	/** Drop all ephemeral hologram interaction state (world join / leave). */
	private static void resetHoloState() {
		// Called on both world edges, so hover, knock timers and the ping debounce never carry
		// over from a previous world.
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
	 * Order matters: the own status is stored before pollSend, the projection capture uses that
	 * status, aiming runs after the own projection is set, and the reload check comes last.
	 */
	public static void tick(class_310 mc) {
		StatusClient client = core();
		long now = System.currentTimeMillis();

		// Consume the binding regardless of world state (avoids sticky key presses).
		while (settingsKey != null && settingsKey.method_1436()) {
			// Opens SettingsScreen only when no screen is shown; any further presses queued in the
			// same tick are consumed without effect.
			class_437 current = ClientAccess.screen(mc);
			if (current == null) {
				ClientAccess.setScreen(mc, new SettingsScreen(null));
			}
		}

		// Any of the three missing counts as out of world; the reset runs only on the falling
		// edge, then every such tick returns early.
		if (mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) {
			if (wasInWorld) {
				wasInWorld = false;
				client.reset(now);
				resetHoloState();
				TabListDecorator.clear();
			}
			return;
		}

		// On the rising edge the same reset runs again, so the first in-world tick starts from
		// clean core and hologram state.
		if (!wasInWorld) {
			wasInWorld = true;
			client.reset(now);
			resetHoloState();
			TabListDecorator.clear();
		}

		// Attach the hologram overlay to the current screen if needed.
		HoloScreenOverlay.attachIfNeeded(ClientAccess.screen(mc));

		trackInput(mc, client, now);

		// Compose + apply the own status, then flush any pending status packet.
		Activity activity = ScreenDetector.detect(mc, client.settings().get(ClientSettings.IGNORED_SCREENS));
		// method_1569 false is reported to composeOwn as unfocused.
		boolean unfocused = !mc.method_1569();
		PlayerStatus own = client.composeOwn(activity, unfocused,
				VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), now);
		// The own status is stored under the own UUID so render queries for field_1724 see it like
		// anyone else's.
		client.setStatus(mc.field_1724.method_5667(), own, now);

		// A null result means there is nothing to send this tick.
		byte[] packet = client.pollSend(own, now);
		if (packet != null && sender != null) {
			sender.send(packet);
		}

		// Compose + apply the own hologram projection, then flush its outgoing packet.
		boolean sendProj = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTIONS));
		boolean sendSlots = Boolean.TRUE.equals(client.settings().get(ClientSettings.SEND_PROJECTION_SLOTS));
		// With SEND_PROJECTIONS off, EMPTY is still stored and offered to pollProjectionSend
		// instead of the step being skipped.
		HoloState.Projection ownProj = sendProj ? HoloCapture.capture(mc, own, sendSlots) : HoloState.Projection.EMPTY;
		client.setProjection(mc.field_1724.method_5667(), ownProj, now);
		byte[] projPacket = client.pollProjectionSend(ownProj, now);
		if (projPacket != null && sender != null) {
			sender.send(projPacket);
		}

		// Hologram aiming and ping/knock interaction.
		updateHoloInteraction(mc, client, now);
		// Tick the tab-list decorations.
		TabListDecorator.tick(mc, client, now);

		// Pre-increment, so the first check happens on the 40th in-world tick, then on the 80th,
		// and so on.
		if (++ticks % RELOAD_CHECK_TICKS == 0) {
			client.reloadIfChanged();
		}
	}

	/** Per-tick aimed-hologram test: closest hit on a visible projection + debounced interact. */
	private static void updateHoloInteraction(class_310 mc, StatusClient client, long now) {
		// Cleared every tick, so the map holds at most one entry: the current best target.
		HOVERED_SLOTS.clear();
		// While a screen is open, the player is a spectator or holograms are off, pending key
		// presses are drained and the aim cleared, so that no stale press fires once the gate
		// lifts.
		if (ClientAccess.screen(mc) != null || mc.field_1724.method_7325()
				|| !Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_PROJECTIONS))) {
			while (holoPingKey != null && holoPingKey.method_1436()) {
				// drain pending presses
			}
			aimedTarget = null;
			aimedSlot = -1;
			lastHoloRightClickDown = false;
			return;
		}
		// Aim ray from the local player's eye.
		double eyeX = mc.field_1724.method_23317();
		double eyeY = mc.field_1724.method_23320();
		double eyeZ = mc.field_1724.method_23321();
		double yaw = Math.toRadians(mc.field_1724.method_36454());
		double pitch = Math.toRadians(mc.field_1724.method_36455());
		// The direction is unit length: yaw 0 and pitch 0 give (0, 0, 1), and yaw 90° gives (-1,
		// 0, 0).
		double dx = -Math.sin(yaw) * Math.cos(pitch);
		double dy = -Math.sin(pitch);
		double dz = Math.cos(yaw) * Math.cos(pitch);
		// Reach of 4.5, shortened by a targeted block.
		double maxReach = 4.5D;
		// When the crosshair hit is of type field_1332, reach is cut to its distance; a hit 3
		// blocks away gives maxReach 3, so holograms behind it can't be aimed.
		if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
			double blockDist = Math.sqrt(mc.field_1765.method_17784().method_1028(eyeX, eyeY, eyeZ));
			maxReach = Math.min(maxReach, blockDist);
		}
		// The renderer scales the hologram around its stand position: pull the ray origin
		// toward the stand by the scale factor (ray dir is unit) so aim == visual hit.
		double sFactor = Math.max(0.5D, client.settings().get(ClientSettings.ICON_SCALE) / 100.0D);
		// Starting at maxReach means only hits nearer than reach can win.
		double bestDist = maxReach;
		class_1657 bestTarget = null;
		HoloGeometry.Hit bestHit = null;
		for (class_1657 p : mc.field_1687.method_18456()) {
			// Both identity and UUID are compared so the local player is never hit-tested.
			if (p == mc.field_1724 || p.method_5667().equals(mc.field_1724.method_5667())) {
				continue;
			}
			PlayerStatus st = client.statusOf(p.method_5667(), now);
			// Going through holoToRender means only projections that would actually be drawn,
			// after the same team and visibility gates, can be aimed.
			HoloState.Projection pr = holoToRender(p, st, now);
			if (pr.isNone()) {
				continue;
			}
			HoloGeometry.Basis b = HoloGeometry.basisFor(p.method_23317(), p.method_23318(), p.method_23321(),
					p.field_6283, p.method_21751());
			double sEyeX = b.cx + (eyeX - b.cx) / sFactor;
			double sEyeY = b.cy + (eyeY - b.cy) / sFactor;
			double sEyeZ = b.cz + (eyeZ - b.cz) / sFactor;
			HoloGeometry.Hit hit = HoloGeometry.raycast(b, sEyeX, sEyeY, sEyeZ, dx, dy, dz, pr,
					maxReach / sFactor);
			if (hit != null) {
				double realDist = hit.distance * sFactor;
				// The strict comparison keeps the earlier player on equal distances.
				if (realDist < bestDist && realDist <= maxReach) {
					bestDist = realDist;
					bestHit = hit;
					bestTarget = p;
				}
			}
		}
		// A hit whose hoveredSlot is negative clears the aim just like a miss.
		if (bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0) {
			aimedTarget = bestTarget.method_5667();
			aimedSlot = bestHit.hoveredSlot;
			HOVERED_SLOTS.put(bestTarget.method_5667(), bestHit.hoveredSlot);
		} else {
			aimedTarget = null;
			aimedSlot = -1;
		}
		// Triggers: the ping key, or a fresh right click with an empty main hand or while sneaking.
		boolean keyTrig = false;
		// All queued presses are drained; any number of them in one tick yields at most one send.
		while (holoPingKey != null && holoPingKey.method_1436()) {
			keyTrig = true;
		}
		boolean useDown = mc.field_1690.field_1904.method_1434();
		// Triggers only on the tick the use key goes down, and only with an empty main hand
		// (method_7960) or the field_1832 key held.
		boolean rightClickTrig = useDown && !lastHoloRightClickDown
				&& (mc.field_1724.method_6047().method_7960() || mc.field_1690.field_1832.method_1434());
		// Updated before the debounce checks, so a held click does not retrigger on the next tick
		// even when this one was suppressed.
		lastHoloRightClickDown = useDown;
		if ((keyTrig || rightClickTrig) && bestTarget != null && bestHit != null && bestHit.hoveredSlot >= 0
				&& sender != null) {
			UUID targetId = bestTarget.method_5667();
			// The AFK slot (60) knocks, every other slot pings.
			HoloState.Action slotAction = bestHit.hoveredSlot == 60 ? HoloState.Action.KNOCK_AFK
					: HoloState.Action.PING_SLOT;
			boolean knock = slotAction == HoloState.Action.KNOCK_AFK;
			if (knock) {
				// KNOCK 20 s per target.
				Long prev = LAST_KNOCK_SENT_MS.get(targetId);
				// For example, a previous knock at 100 000 blocks one at 115 000 and allows one at
				// 120 000; if the clock has gone backwards (now < prev), the gate does not block.
				if (prev != null && now >= prev && now - prev < 20_000L) {
					return;
				}
				// Only sent knocks refresh the timer; suppressed attempts return before this put.
				LAST_KNOCK_SENT_MS.put(targetId, now);
			} else {
				// PING 1.2 s global.
				if (now >= lastPingSentMs && now - lastPingSentMs < 1_200L) {
					return;
				}
				lastPingSentMs = now;
			}
			// Only pings sent by key or while sneaking carry the held item hint.
			String itemKey = (slotAction == HoloState.Action.PING_SLOT
					&& (mc.field_1690.field_1832.method_1434() || keyTrig))
					? HoloCapture.heldGhostHint(mc.field_1724) : "";
			// A held-item hint is taken from HoloCapture only for slot pings made with the key or
			// with field_1832 held.
			sender.send(StatusMessages.holoInteract(new HoloState.Interact(targetId, slotAction,
					bestHit.hoveredSlot, itemKey)));
			String targetName = bestTarget.method_5477().getString();
			ClientAccess.showOverlayMessage(mc, knock
					? StatusText.holoKnockSent(targetName)
					: StatusText.holoPingSent(targetName));
			// The sound only plays after a send passed its debounce; suppressed attempts return
			// earlier.
			if (Boolean.TRUE.equals(client.settings().get(ClientSettings.HOLO_SOUND)) && mc.method_1483() != null) {
				// Sent: distinct pitch, lower volume (feedback, not alarm).
				mc.method_1483().method_4873(
						class_1109.method_4757(class_3417.field_14627, 1.65F, 0.18F));
			}
		}
	}

	/** Feed the idle model from the input signals it cannot read itself. */
	private static void trackInput(class_310 mc, StatusClient client, long now) {
		// Continuous crosshair movement => the player is looking around.
		client.idle().look(now, mc.field_1724.method_36454(), mc.field_1724.method_36455());

		// Key input, screen open/close, chat content changes, and cursor movement in screens count.
		if (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
				|| mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
				|| mc.field_1690.field_1903.method_1434() || mc.field_1690.field_1832.method_1434()
				|| mc.field_1690.field_1886.method_1434() || mc.field_1690.field_1904.method_1434()) {
			client.idle().input(now);
		}
		class_437 screen = ClientAccess.screen(mc);
		// A reference comparison, so opening, closing or switching screens counts once per change.
		if (screen != lastScreen) {
			lastScreen = screen;
			client.idle().input(now);
		}
		// Any change in chat text counts as input, including clearing it.
		String chat = ScreenDetector.chatText(screen);
		if (!chat.equals(lastChatText)) {
			lastChatText = chat;
			client.idle().input(now);
		}
		double mx = mc.field_1729.method_1603();
		double my = mc.field_1729.method_1604();
		// Movement above 0.5 on either axis counts only while a screen is open. The last position
		// is recorded every tick, so the delta is always per tick even across screen changes.
		if (screen != null && !Double.isNaN(lastMouseX)
				&& (Math.abs(mx - lastMouseX) > 0.5D || Math.abs(my - lastMouseY) > 0.5D)) {
			client.idle().input(now);
		}
		lastMouseX = mx;
		lastMouseY = my;
	}

	/**
	 * Status actually drawn for {@code target} this frame, or {@link PlayerStatus#NONE}.
	 * Applies the shared overhead-visibility policy plus the team name-tag gate.
	 */
	public static PlayerStatus statusToRender(class_1657 target) {
		class_310 mc = class_310.method_1551();
		// Without a world or local player nothing is drawn, for any target.
		if (mc.field_1687 == null || mc.field_1724 == null || target == null) {
			return PlayerStatus.NONE;
		}
		StatusClient client = core();
		PlayerStatus status = client.statusOf(target.method_5667(), System.currentTimeMillis());
		if (status.isNone()) {
			return PlayerStatus.NONE;
		}
		boolean isSelf = target == mc.field_1724 || target.method_5667().equals(mc.field_1724.method_5667());
		// The team gate is skipped for the own player.
		if (!isSelf && !isTeamNameVisible(target, mc.field_1724)) {
			return PlayerStatus.NONE;
		}
		// method_31034 true is treated as first person; the own-view case is decided inside
		// shouldShowOverhead.
		boolean thirdPerson = !mc.field_1690.method_31044().method_31034();
		boolean invisible = !isSelf && target.method_5756(mc.field_1724);
		boolean spectator = target.method_7325();
		boolean hasPassengers = target.method_5782();
		boolean sneaking = target.method_21751();
		double distSq = target.method_5858(mc.field_1724);
		// All remaining rules (hidden GUI, distance, sneaking, passengers and so on) are delegated
		// to the core policy.
		if (!client.shouldShowOverhead(status, ClientAccess.hideGui(mc), isSelf, thirdPerson,
				invisible, spectator, hasPassengers, sneaking, distSq)) {
			return PlayerStatus.NONE;
		}
		return status;
	}

	/**
	 * Status for the arm pose of {@code target}, or {@link PlayerStatus#NONE}. Skips the
	 * overhead policy and the team gate, but keeps the setting, first-person self,
	 * invisibility, spectator and view-distance gates.
	 */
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
		// The own player is excluded only when method_31034 is true.
		if (isSelf && mc.field_1690.method_31044().method_31034()) {
			return PlayerStatus.NONE;
		}
		if ((!isSelf && target.method_5756(mc.field_1724)) || target.method_7325()) {
			return PlayerStatus.NONE;
		}
		int maxDist = client.settings().get(ClientSettings.VIEW_DISTANCE);
		// Compares squared distances to avoid a square root: VIEW_DISTANCE 32 allows up to 1024.
		if (target.method_5858(mc.field_1724) > (double) maxDist * maxDist) {
			return PlayerStatus.NONE;
		}
		return client.statusOf(target.method_5667(), System.currentTimeMillis());
	}

	/**
	 * Vanilla name-tag visibility rule of the target's team, as seen by {@code viewer}.
	 */
	public static boolean isTeamNameVisible(class_1657 target, class_1657 viewer) {
		// Targets outside any team are always visible.
		class_270 team = target.method_5781();
		if (team == null) {
			return true;
		}
		// A null viewer is treated as having no team.
		class_270 viewerTeam = viewer == null ? null : viewer.method_5781();
		class_270.class_272 vis = team.method_1201();
		// field_1443 hides the name for everyone; field_1444 shows it to teamless viewers and to
		// viewers whose team passes method_1206; field_1446 shows it to teamless viewers and to
		// viewers whose team fails method_1206; any other value shows it.
		if (vis == class_270.class_272.field_1443) {
			return false;
		}
		if (vis == class_270.class_272.field_1444) {
			return viewerTeam == null || team.method_1206(viewerTeam);
		}
		if (vis == class_270.class_272.field_1446) {
			return viewerTeam == null || !team.method_1206(viewerTeam);
		}
		return true;
	}

	/** Counts overhead status draws. */
	public static void markOverheadDrawn() {
		OVERHEAD_DRAWS.incrementAndGet();
	}

	public static int overheadDraws() {
		return OVERHEAD_DRAWS.get();
	}

	/**
	 * Projection actually drawn for {@code target} this frame, gated by the shared
	 * hologram visibility policy and the team name-tag gate. Returns
	 * {@link HoloState.Projection#EMPTY} when nothing must be drawn.
	 */
	public static HoloState.Projection holoToRender(class_1657 target, PlayerStatus status, long now) {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1687 == null || mc.field_1724 == null || target == null
				|| status == null || status.isNone()) {
			if (target != null) FALLBACK_SHOWN_SINCE.remove(target.method_5667());
			return HoloState.Projection.EMPTY;
		}
		StatusClient client = core();
		HoloState.Projection proj = client.projectionOf(target.method_5667(), status, now);
		// The fallback first-seen time is dropped whenever nothing is projected, so the next
		// appearance gets a fresh time.
		if (proj.isNone()) {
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
		// Same inputs as statusToRender, plus the projection itself.
		if (!client.shouldShowHolo(status, proj, ClientAccess.hideGui(mc), isSelf, thirdPerson,
				invisible, spectator, hasPassengers, sneaking, distSq)) {
			FALLBACK_SHOWN_SINCE.remove(target.method_5667());
			return HoloState.Projection.EMPTY;
		}
		return proj;
	}

	/** Live projection shown-since time, with a render-side fallback. */
	public static long projectionShownSince(UUID playerId, long now) {
		if (playerId == null) {
			return now;
		}
		// -1 is passed as the "absent" default; any non-negative result is a live time from the
		// core.
		long live = core().projectionShownSinceMs(playerId, -1L);
		if (live >= 0L) {
			// Once the core has a live time, it wins and the render-side marker is discarded.
			FALLBACK_SHOWN_SINCE.remove(playerId);
			return live;
		}
		// Not in the core cache: render-side first-seen marker.
		return FALLBACK_SHOWN_SINCE.computeIfAbsent(playerId, id -> now);
	}

	/** Slot currently hovered for {@code playerId} (-1 = none / not the aimed target). */
	public static int hoveredSlotFor(UUID playerId) {
		if (playerId == null) {
			return -1;
		}
		// Only the current best target has an entry, so every other player yields -1.
		Integer slot = HOVERED_SLOTS.get(playerId);
		return slot == null ? -1 : slot;
	}

	/** Latest still-active interaction event for a player, or null. */
	public static HoloState.Event latestWorldEvent(UUID playerId, long now) {
		if (playerId == null) {
			return null;
		}
		List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
		// Takes the last element of the core's active list.
		return events.isEmpty() ? null : events.get(events.size() - 1);
	}

	/** AFK rotation wobble for a player (knock), or 0. */
	public static float holoWobbleRad(UUID playerId, long now) {
		if (playerId == null) {
			return 0.0F;
		}
		List<HoloState.Event> events = core().activeWorldEvents(playerId, now);
		// Scans from the end, so the last knock in the list drives the wobble; a negative age is
		// clamped to 0.
		for (int i = events.size() - 1; i >= 0; i--) {
			HoloState.Event ev = events.get(i);
			if (ev.action() == HoloState.Action.KNOCK_AFK) {
				return HoloGeometry.wobbleAngleRad(Math.max(0L, now - ev.createdAtMs()));
			}
		}
		return 0.0F;
	}

	/** Player whose hologram is currently aimed at, or null. */
	public static UUID aimedTarget() {
		return aimedTarget;
	}

	public static int aimedSlot() {
		return aimedSlot;
	}

	/** Counts hologram draws. */
	public static void markHoloDrawn() {
		HOLO_DRAWS.incrementAndGet();
	}

	public static int holoDraws() {
		return HOLO_DRAWS.get();
	}

	/**
	 * Display name for chat/notification messages: the loaded player's name, then the
	 * tab-list display name, then the profile name, before resorting to "?".
	 */
	public static String playerName(class_310 mc, UUID id) {
		if (id == null) {
			return "?";
		}
		// Lookup order: player loaded in the world, then tab-list display name if non-empty, then
		// profile name, then "?".
		if (mc != null && mc.field_1687 != null) {
			class_1657 p = mc.field_1687.method_18470(id);
			if (p != null) {
				return p.method_5477().getString();
			}
		}
		if (mc != null && mc.method_1562() != null) {
			class_640 info = mc.method_1562().method_2871(id);
			if (info != null) {
				// Prefer the tab-list display name; the profile name is the last fallback.
				class_2561 display = info.method_2971();
				if (display != null && !display.getString().isEmpty()) {
					return display.getString();
				}
				Object profile = info.method_2966();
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

	// Reads the profile name reflectively via name() or getName(), caching the method per class;
	// returns null when neither accessor is available.
	private static String readProfileName(Object profile) {
		try {
			Class<?> cls = profile.getClass();
			Method m = profileNameMethod;
			// The cached method is reused only for the exact class it was resolved on.
			if (m == null || profileNameOwner != cls) {
				try {
					m = cls.getMethod("name");
				} catch (NoSuchMethodException ignored) {
					// If getName is also missing, its NoSuchMethodException is caught below and
					// the result is null.
					m = cls.getMethod("getName");
				}
				m.setAccessible(true);
				profileNameMethod = m;
				profileNameOwner = cls;
			}
			Object result = m.invoke(profile);
			// A non-String return value also yields null, so playerName falls through to "?".
			return result instanceof String ? (String) result : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/** Wire supplied by the entrypoint to deliver status packets to the server. */
	public interface PacketSender {
		void send(byte[] data);
	}

}
