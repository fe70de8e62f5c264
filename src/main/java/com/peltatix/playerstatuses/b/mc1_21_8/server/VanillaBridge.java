/*
 * Shows each player's status to players without the mod through two passes that tick() runs every
 * server tick. The overhead pass spawns, moves and re-texts one tagged display per target, and
 * sends remove packets to viewers who must not see it. The tab-list pass sends each viewer a
 * player-info packet per target whose display name carries a bracketed suffix. The static maps
 * OVERHEADS and SENT_TAB_NAMES remember what was spawned and sent, so only changes cause work;
 * removePlayer and clearAll drop that state. Reflective handles resolved at class load supply the
 * display setters and the packet's entry list, and any failed reflective step is skipped or
 * swallowed.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_270;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Renders statuses to players WITHOUT the Player Statuses mod: floating
 * {@link class_8113.class_8123} entities above their heads and a "[status]" suffix in the tab
 * list. The overhead displays are hidden from modded viewers, and modded viewers get no tab suffix.
 */
public final class VanillaBridge {

	/** Scoreboard tag marking our displays so untracked ones can be found and discarded. */
	public static final String OVERHEAD_TAG = "playerstatuses.overhead";
	/** Insertion marker set on the tab-list status suffix. */
	private static final String TAB_INSERTION_TAG = "playerstatuses";
	/** Ticks a player must be online before being treated as a vanilla viewer. */
	private static final int JOIN_GRACE_TICKS = 20;

	// Resolved by signature rather than by name.
	private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);
	/**
	 * Takes the first declared void method of class_8113 with one class_8114 parameter; if it is
	 * null, only the billboard step in configureDisplay is skipped.
	 */
	private static final Method SET_BILLBOARD = findMethod(class_8113.class, class_8113.class_8114.class);
	/**
	 * Takes the first List-typed field of class_2703; if it is null, tab packets go out without
	 * the custom name.
	 */
	private static final Field PACKET_ENTRIES = findEntriesField();

	/**
	 * Pairs a spawned display with the last text given to it, so setDisplayText runs only when the
	 * description changes.
	 */
	private static final class OverheadEntry {
		final class_8113.class_8123 display;
		String lastText;
		/** Viewers that were already sent a remove packet for this display. */
		final Set<UUID> hiddenFrom = new HashSet<>();
		/** Viewers sent a remove for this display since it was spawned; kept across the clears. */
		final Set<UUID> removedFor = new HashSet<>();

		OverheadEntry(class_8113.class_8123 display, String lastText) {
			this.display = display;
			this.lastText = lastText;
		}
	}

	/**
	 * Keyed by target UUID; an entry exists only while that target's display is spawned and should
	 * be shown.
	 */
	private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
	/** viewer UUID -> (target UUID -> tab display-name string currently shown to that viewer). */
	private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
	/** Players past the join grace; kept across respawns, which reset field_6012. */
	private static final Set<UUID> GRACE_PASSED = new HashSet<>();
	/**
	 * Counts calls to tick(); it schedules the hiddenFrom reset every 20 ticks and the orphan
	 * purge on ticks 1, 101, 201 and so on.
	 */
	private static int tickCounter;

	private VanillaBridge() {
	}

	/** Runs once per server tick. */
	public static void tick(MinecraftServer server, StatusServer core, long now) {
		List<class_3222> players = server.method_3760().method_14571();
		StatusRelay relay = core.relay();
		ServerSettings settings = core.settings();

		// A vanilla viewer must lack the mod and be past the join grace. If no online
		// player qualifies, tickOverheads discards every display, because no one would see them.
		boolean hasVanillaViewer = false;
		for (class_3222 p : players) {
			if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
				hasVanillaViewer = true;
			}
		}

		tickOverheads(players, relay, settings, hasVanillaViewer, now);
		tickTabList(players, relay, settings, now);

		// Clearing hiddenFrom makes the next pass resend remove packets, so a viewer whose client
		// got a display again is covered within 20 ticks.
		if (++tickCounter % 20 == 0) {
			for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
		}
		if (tickCounter % 100 == 1) {
			purgeOrphansAround(players);
		}
	}

	/** Called when a player leaves the server: drop all state that references that player. */
	public static void removePlayer(UUID playerId) {
		// The leaving player is cleaned up both as a target (its display and its key in the tab
		// maps) and as a viewer (hiddenFrom entries and its own tab map).
		OverheadEntry entry = OVERHEADS.remove(playerId);
		if (entry != null && !entry.display.method_31481()) entry.display.method_31472();
		for (OverheadEntry e : OVERHEADS.values()) {
			e.hiddenFrom.remove(playerId);
			e.removedFor.remove(playerId);
		}
		SENT_TAB_NAMES.remove(playerId);
		GRACE_PASSED.remove(playerId);
		for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
	}

	/** Whether the player has been online past the grace period at some point since joining. */
	private static boolean pastJoinGrace(class_3222 p) {
		if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
		return GRACE_PASSED.contains(p.method_5667());
	}

	/** Discards every display we own and forgets all state. */
	public static void clearAll() {
		// Sends no packets: suffixes already shown in clients' tab lists stay until those clients
		// get a new entry.
		for (OverheadEntry entry : OVERHEADS.values()) {
			if (!entry.display.method_31481()) entry.display.method_31472();
		}
		OVERHEADS.clear();
		SENT_TAB_NAMES.clear();
		GRACE_PASSED.clear();
	}

	/** Number of live overhead displays. */
	public static int activeOverheadCount() {
		return OVERHEADS.size();
	}

	// ------------------------------------------------------------------ overheads

	private static void tickOverheads(List<class_3222> players, StatusRelay relay, ServerSettings settings,
										boolean hasVanillaViewer, long now) {
		// SET_TEXT is required because a display without text would show nothing; a missing
		// SET_BILLBOARD does not disable the pass.
		boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
				&& hasVanillaViewer && SET_TEXT != null;
		if (!enabled) {
			if (!OVERHEADS.isEmpty()) {
				for (OverheadEntry entry : OVERHEADS.values()) {
					if (!entry.display.method_31481()) entry.display.method_31472();
				}
				OVERHEADS.clear();
			}
			return;
		}

		String defaultLang = settings.get(ServerSettings.LANGUAGE);
		// Collects this tick's targets so the loop after the main pass can drop entries for
		// players who are gone.
		Set<UUID> onlineIds = new HashSet<>(players.size());

		for (class_3222 target : players) {
			UUID id = target.method_5667();
			onlineIds.add(id);
			PlayerStatus status = relay.current(id, now);
			// The team's "show name above heads" option OFF kills ALL nametags including ours.
			class_270 targetTeam = target.method_5781();
			// field_1443 is the value canViewerSeeNameTag treats as never visible, so no viewer
			// would get our display either.
			boolean teamAllowsAny = targetTeam == null
					|| targetTeam.method_1201() != class_270.class_272.field_1443;
			// Shown only for a non-none status on a permitted team, with method_5805 true and
			// method_7325, method_5767, method_21751 and method_5782 all false.
			boolean show = !status.isNone() && teamAllowsAny
					&& target.method_5805() && !target.method_7325()
					&& !target.method_5767() && !target.method_21751() && !target.method_5782();

			OverheadEntry entry = OVERHEADS.get(id);
			// Dropping the entry means the next tick that shows this target spawns a fresh
			// display.
			if (!show) {
				if (entry != null) {
					if (!entry.display.method_31481()) entry.display.method_31472();
					OVERHEADS.remove(id);
				}
				continue;
			}

			String text = StatusCommands.describe(defaultLang, status);
			double x = target.method_23317();
			// Places the display 0.55 above the top of the target; for a height of 1.8 it sits
			// 2.35 above the target's y.
			double y = target.method_23318() + target.method_17682() + 0.55D;
			double z = target.method_23321();

			// The display is rebuilt when there is no entry, when it was removed, or when its
			// method_37908 differs from the target's method_51469, the world it is spawned into
			// below.
			if (entry == null || entry.display.method_31481()
					|| entry.display.method_37908() != target.method_51469()) {
				if (entry != null && !entry.display.method_31481()) entry.display.method_31472();
				class_1299<?> type = findTextDisplayType();
				// Returning ends the whole pass, including the cleanup of offline targets, since
				// no display can be made this tick.
				if (type == null) return; // no text display entity type registered
				class_8113.class_8123 display = new class_8113.class_8123(
						(class_1299) type, (class_1937) target.method_51469());
				display.method_5814(x, y, z);
				// The tag is what purgeOrphansAround matches on to find displays no entry tracks.
				display.method_5780(OVERHEAD_TAG);
				configureDisplay(display, text);
				target.method_51469().method_8649(display);
				entry = new OverheadEntry(display, text);
				OVERHEADS.put(id, entry);
			} else {
				entry.display.method_5814(x, y, z);
				if (!text.equals(entry.lastText)) {
					entry.lastText = text;
					setDisplayText(entry.display, text);
				}
			}

			// Hide the display from the target itself, from modded viewers and from viewers whose
			// team may not see the target's name tag.
			for (class_3222 viewer : players) {
				boolean hide = viewer == target
						|| relay.hasMod(viewer.method_5667())
						|| !canViewerSeeNameTag(targetTeam, viewer.method_5781());
				// Remove packets go only to viewers in the target's world. hiddenFrom.add is false
				// for a viewer already told, so each viewer gets one packet per reset period.
				if (hide && viewer.method_51469() == target.method_51469()
						&& entry.hiddenFrom.add(viewer.method_5667())) {
					entry.removedFor.add(viewer.method_5667());
					viewer.field_13987.method_14364(new class_2716(new int[]{entry.display.method_5628()}));
				} else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
					// The tracker will not send this display to that viewer again, so it is
					// discarded and rebuilt next tick; hidden viewers then get the remove again.
					entry.display.method_31472();
					break;
				}
			}
		}

		// Uses the iterator so entries can be removed during the walk without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, OverheadEntry> me = it.next();
			if (!onlineIds.contains(me.getKey())) {
				if (!me.getValue().display.method_31481()) me.getValue().display.method_31472();
				it.remove();
			}
		}
	}

	/** Scoreboard nametag visibility, following the target team's visibility rule. */
	private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
		// field_1442 lets everyone see, field_1443 lets no one see, field_1444 lets only teammates
		// see and field_1446 lets only other teams see. A viewer with no team sees both, as a
		// vanilla client shows it. Unknown values allow viewing.
		if (targetTeam == null) return true;
		class_270.class_272 vis = targetTeam.method_1201();
		if (vis == class_270.class_272.field_1442) return true;
		if (vis == class_270.class_272.field_1443) return false;
		if (viewerTeam == null) return true;
		boolean sameTeam = targetTeam.method_1206(viewerTeam);
		if (vis == class_270.class_272.field_1444) return sameTeam;
		if (vis == class_270.class_272.field_1446) return !sameTeam;
		return true;
	}

	/** Discards tagged displays near online players that no live entry tracks. */
	private static void purgeOrphansAround(List<class_3222> players) {
		if (players.isEmpty()) return;
		// Tracked displays are excluded by identity, so only leftovers carrying the tag, such as
		// ones not discarded earlier, are purged.
		Set<class_1297> active = new HashSet<>(OVERHEADS.size());
		for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
		List<class_1297> orphans = new ArrayList<>();
		for (class_3222 p : players) {
			// Searches each player's bounding box widened by 24 blocks, so orphans farther from
			// every player stay until someone comes near.
			List<class_1297> nearby = p.method_51469().method_8333(null,
					p.method_5829().method_1014(24.0D),
					entity -> entity != null && !active.contains(entity)
							&& !entity.method_31481() && entity.method_5738(OVERHEAD_TAG));
			orphans.addAll(nearby);
		}
		// Orphans are discarded after all searches; the check skips duplicates found by two nearby
		// players.
		for (class_1297 orphan : orphans) {
			if (!orphan.method_31481()) orphan.method_31472();
		}
	}

	/** Sets the display's billboard mode, then its text. */
	private static void configureDisplay(class_8113.class_8123 display, String text) {
		try {
			// A billboard failure is ignored so the text is still set.
			if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
		setDisplayText(display, text);
	}

	private static void setDisplayText(class_8113.class_8123 display, String text) {
		try {
			if (SET_TEXT != null) {
				// Wraps the text as a literal styled with field_1080; failures are swallowed and
				// leave the old text.
				SET_TEXT.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080));
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	// ------------------------------------------------------------------ tab list

	private static void tickTabList(List<class_3222> players, StatusRelay relay, ServerSettings settings, long now) {
		boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
		String fallbackLang = settings.get(ServerSettings.LANGUAGE);

		for (class_3222 viewer : players) {
			UUID viewerId = viewer.method_5667();
			// Viewers that must not see suffixes (feature off, modded, or joined fewer than 20
			// ticks ago) lose their map. Each online target it named is re-sent with no custom
			// name.
			if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
				Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
				if (prev != null && !prev.isEmpty()) {
					for (class_3222 target : players) {
						if (prev.containsKey(target.method_5667())) sendTabDisplayName(viewer, target, null);
					}
				}
				continue;
			}
			Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
			String viewerLang = PlayerLanguage.of(viewer);
			// Uses the server language when the viewer's language is null or empty.
			if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

			for (class_3222 target : players) {
				UUID targetId = target.method_5667();
				// No status for targets invisible to this viewer or in spectator mode.
				boolean hidden = (target != viewer && target.method_5756(viewer))
						|| target.method_7325();
				// Hidden targets get NONE, which makes desc empty, so any suffix already sent is
				// cleared.
				PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
				String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
				String prev = viewerMap.getOrDefault(targetId, "");
				// Only the description string is compared, so a change to the target's base name
				// alone sends nothing until the status text changes.
				if (desc.equals(prev)) continue;
				if (desc.isEmpty()) {
					viewerMap.remove(targetId);
					sendTabDisplayName(viewer, target, null);
				} else {
					viewerMap.put(targetId, desc);
					// Uses method_14206 when present, otherwise the team-formatted method_5477, so
					// the suffix keeps the name's normal look.
					class_2561 base = target.method_14206();
					if (base == null) {
						base = class_268.method_1142(target.method_5781(), target.method_5477());
					}
					// Copies the base before appending, so the target's own component is not
					// mutated.
					class_2561 decorated = base.method_27661().method_10852(
							class_2561.method_43470(" [" + desc + "]")
									.method_27694(s -> s.method_10977(class_124.field_1080)
											.method_10975(TAB_INSERTION_TAG)));
					sendTabDisplayName(viewer, target, decorated);
				}
			}
		}
	}

	/** customName null = re-send the target's own tab entry, dropping any previous suffix. */
	private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
		try {
			// With customName null the packet is sent as built. Otherwise its first entry is
			// rebuilt and swapped in as a singleton list; any failure drops the packet.
			class_2703 pkt = new class_2703(
					class_2703.class_5893.field_29139, target);
			if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
				Object oldEntry = pkt.method_46329().get(0);
				Object newEntry = withDisplayName(oldEntry, customName);
				if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
			}
			viewer.field_13987.method_14364(pkt);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	/** Rebuilds one Entry record swapping only its display name, via its canonical constructor. */
	private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
		// A null result means the entry is not a record; the caller then keeps the packet's
		// original entries.
		RecordComponent[] components = entry.getClass().getRecordComponents();
		if (components == null) return null;
		Class<?>[] types = new Class<?>[components.length];
		Object[] args = new Object[components.length];
		for (int i = 0; i < components.length; i++) {
			types[i] = components[i].getType();
			// Every component of type class_2561 gets the new name; all other components are
			// copied through their accessors.
			if (types[i] == class_2561.class) {
				args[i] = displayName;
			} else {
				Method accessor = components[i].getAccessor();
				accessor.setAccessible(true);
				args[i] = accessor.invoke(entry);
			}
		}
		// The constructor whose parameter types match the components in order is the record's
		// canonical one.
		Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
		ctor.setAccessible(true);
		return ctor.newInstance(args);
	}

	// ------------------------------------------------------------------ reflection lookup

	private static Method findMethod(Class<?> owner, Class<?> paramType) {
		// Returns the first match in getDeclaredMethods order and searches only methods declared
		// on owner, not inherited ones.
		for (Method m : owner.getDeclaredMethods()) {
			if (m.getReturnType() == void.class && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == paramType) {
				m.setAccessible(true);
				return m;
			}
		}
		return null;
	}

	/** text_display is matched by its registered name path, so no obfuscated field name is needed. */
	private static class_1299<?> findTextDisplayType() {
		// Scans the whole registry on every spawn; null makes tickOverheads stop its pass.
		for (class_1299<?> type : class_7923.field_41177) {
			if ("text_display".equals(type.method_35050())) return type;
		}
		return null;
	}

	private static Field findEntriesField() {
		// The first List field found is assumed to be the entry list that method_46329 returns.
		for (Field f : class_2703.class.getDeclaredFields()) {
			if (f.getType() == List.class) {
				f.setAccessible(true);
				return f;
			}
		}
		return null;
	}
}
