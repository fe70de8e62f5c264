/*
 * Mirrors each player's status to clients that lack the mod, in two ways: a floating text display
 * entity above each player, and a gray suffix on tab list names sent to each viewer separately.
 * tick runs the whole cycle. It first checks whether any unmodded player has been online past the
 * grace period, then updates the overhead displays and the tab names, and at fixed tick counts
 * resets the per-viewer hide state and purges stray tagged displays. OVERHEADS and SENT_TAB_NAMES
 * are static state shared by every method. removePlayer drops one player from both maps, and
 * clearAll drops everything. Reflection reaches the text and billboard setters and the packet's
 * entry list.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.server;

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

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

public final class VanillaBridge {
	/**
	 * Every spawned overhead display carries this tag, so purgeOrphansAround can find tagged
	 * displays that OVERHEADS no longer tracks.
	 */
	public static final String OVERHEAD_TAG = "playerstatuses.overhead";
	private static final String TAB_INSERTION_TAG = "playerstatuses";
	/**
	 * A player whose tickCount has not yet reached this counts as still joining: they neither enable
	 * overheads as a vanilla viewer nor receive decorated tab names.
	 */
	private static final int JOIN_GRACE_TICKS = 20;
	/**
	 * Found by signature as the first void method declared on TextDisplay that takes one
	 * Component; when it is null, tickOverheads keeps overheads disabled.
	 */
	private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
	/**
	 * The same lookup for a void Display method taking BillboardConstraints; when it is null, only
	 * the billboard step is skipped.
	 */
	private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
	/**
	 * The first List-typed field of the packet, taken to hold its entries; when it is null, tab
	 * packets go out unmodified.
	 */
	private static final Field PACKET_ENTRIES = findEntriesField();

	/**
	 * lastText lets an update skip setting identical text. hiddenFrom records the viewers already
	 * sent a removal packet, so each one is sent once until the periodic clear.
	 */
	private static final class OverheadEntry {
		final Display.TextDisplay display;
		String lastText;
		final Set<UUID> hiddenFrom = new HashSet<>();
		/** Viewers sent a remove for this display since it was spawned; kept across the clears. */
		final Set<UUID> removedFor = new HashSet<>();

		OverheadEntry(Display.TextDisplay display, String lastText) {
			this.display = display;
			this.lastText = lastText;
		}
	}

	/**
	 * Keyed by target player UUID.
	 */
	private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
	/**
	 * Viewer UUID, then target UUID, mapped to the description last sent; an absent target means
	 * the viewer holds the plain name.
	 */
	private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
	/** Players past the join grace; kept across respawns, which reset tickCount. */
	private static final Set<UUID> GRACE_PASSED = new HashSet<>();
	private static int tickCounter;

	private VanillaBridge() {
	}

	public static void tick(MinecraftServer server, StatusServer core, long now) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		StatusRelay relay = core.relay();
		ServerSettings settings = core.settings();

		boolean hasVanillaViewer = false;
		for (ServerPlayer p : players) {
			// One eligible unmodded player is enough; if every player is modded or still joining,
			// overheads are torn down.
			if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
				hasVanillaViewer = true;
			}
		}

		tickOverheads(players, relay, settings, hasVanillaViewer, now);
		tickTabList(players, relay, settings, now);

		int count = ++tickCounter;
		// Periodically forget hidden-from state so removal packets are resent after re-tracking
		if (count % 20 == 0) {
			for (OverheadEntry e : OVERHEADS.values()) {
				e.hiddenFrom.clear();
			}
		}
		// Because of the remainder of 1, the purge runs on ticks 1, 101, 201 and so on, including
		// the very first tick; the hidden-state clear above runs on ticks 20, 40 and so on.
		if (count % 100 == 1) {
			purgeOrphansAround(players);
		}
	}

	/**
	 * Discards the player's own display and removes them from every other entry's hiddenFrom, both
	 * as a viewer key and as a target in other viewers' tab maps.
	 */
	public static void removePlayer(UUID playerId) {
		OverheadEntry entry = OVERHEADS.remove(playerId);
		if (entry != null && !entry.display.isRemoved()) {
			entry.display.discard();
		}
		for (OverheadEntry e : OVERHEADS.values()) {
			e.hiddenFrom.remove(playerId);
			e.removedFor.remove(playerId);
		}
		SENT_TAB_NAMES.remove(playerId);
		GRACE_PASSED.remove(playerId);
		for (Map<UUID, String> map : SENT_TAB_NAMES.values()) {
			map.remove(playerId);
		}
	}

	/** Whether the player has been online past the grace period at some point since joining. */
	private static boolean pastJoinGrace(ServerPlayer p) {
		if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
		return GRACE_PASSED.contains(p.getUUID());
	}

	public static void clearAll() {
		for (OverheadEntry entry : OVERHEADS.values()) {
			if (!entry.display.isRemoved()) {
				entry.display.discard();
			}
		}
		OVERHEADS.clear();
		SENT_TAB_NAMES.clear();
		GRACE_PASSED.clear();
	}

	public static int activeOverheadCount() {
		return OVERHEADS.size();
	}

	private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
			boolean hasVanillaViewer, long now) {
		// Overheads need the setting, at least one vanilla viewer and a resolved text setter; when
		// any of these is missing, all displays are discarded.
		boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
		if (!enabled) {
			if (!OVERHEADS.isEmpty()) {
				for (OverheadEntry entry : OVERHEADS.values()) {
					if (!entry.display.isRemoved()) {
						entry.display.discard();
					}
				}
				OVERHEADS.clear();
			}
			return;
		}
		String defaultLang = settings.get(ServerSettings.LANGUAGE);
		Set<UUID> onlineIds = new HashSet<>(players.size());
		for (ServerPlayer target : players) {
			UUID id = target.getUUID();
			onlineIds.add(id);
			PlayerStatus status = relay.current(id, now);
			Team targetTeam = target.getTeam();
			// NEVER hides the tag from everyone, so no display is kept; the other visibility modes
			// are handled per viewer below.
			boolean teamAllowsAny = targetTeam == null
					|| targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
			boolean show = !status.isNone() && teamAllowsAny && target.isAlive() && !target.isSpectator()
					&& !target.isInvisible() && !target.isDiscrete() && !target.isVehicle();
			OverheadEntry entry = OVERHEADS.get(id);
			if (!show) {
				if (entry != null) {
					if (!entry.display.isRemoved()) {
						entry.display.discard();
					}
					OVERHEADS.remove(id);
				}
				continue;
			}
			String text = StatusCommands.describe(defaultLang, status);
			double x = target.getX();
			// Places the text 0.55 above the top of the bounding box; for example, a player at
			// y=64 with height 1.8 gets y=66.35.
			double y = target.getY() + target.getBbHeight() + 0.55;
			double z = target.getZ();
			// The display is recreated if it is missing, was removed elsewhere, or sits in another
			// level than the target, as after a dimension change.
			if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
				if (entry != null && !entry.display.isRemoved()) {
					entry.display.discard();
				}
				EntityType<?> type = findTextDisplayType();
				if (type == null) {
					// This returns from the whole method, skipping the remaining players and the
					// stale-entry sweep below.
					return;
				}
				Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
				display.setPos(x, y, z);
				display.addTag(OVERHEAD_TAG);
				configureDisplay(display, text);
				target.level().addFreshEntity(display);
				entry = new OverheadEntry(display, text);
				OVERHEADS.put(id, entry);
			} else {
				entry.display.setPos(x, y, z);
				if (!text.equals(entry.lastText)) {
					entry.lastText = text;
					setDisplayText(entry.display, text);
				}
			}
			// Hide the display from the target itself, modded clients and viewers whose team rules hide name tags
			for (ServerPlayer viewer : players) {
				boolean hide = viewer == target || relay.hasMod(viewer.getUUID())
						|| !canViewerSeeNameTag(targetTeam, viewer.getTeam());
				// Set.add is true only on the first insertion, so each viewer gets one removal
				// packet per clear cycle; viewers in other levels are not tracking the display and
				// are skipped.
				if (hide && viewer.level() == target.level() && entry.hiddenFrom.add(viewer.getUUID())) {
					entry.removedFor.add(viewer.getUUID());
					viewer.connection.send(new ClientboundRemoveEntitiesPacket(new int[]{entry.display.getId()}));
				} else if (!hide && entry.removedFor.contains(viewer.getUUID())) {
					// The tracker will not send this display to that viewer again, so it is
					// discarded and rebuilt next tick; hidden viewers then get the remove again.
					entry.display.discard();
					break;
				}
			}
		}
		// Discards displays of players no longer in the online list.
		Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, OverheadEntry> me = it.next();
			if (!onlineIds.contains(me.getKey())) {
				if (!me.getValue().display.isRemoved()) {
					me.getValue().display.discard();
				}
				it.remove();
			}
		}
	}

	/**
	 * Looks in a box grown by 24 blocks around each player for tagged entities that are not among
	 * the tracked displays, and discards them.
	 */
	private static void purgeOrphansAround(List<ServerPlayer> players) {
		if (players.isEmpty()) {
			return;
		}
		Set<Entity> active = new HashSet<>(OVERHEADS.size());
		for (OverheadEntry e : OVERHEADS.values()) {
			active.add(e.display);
		}
		List<Entity> orphans = new ArrayList<>();
		for (ServerPlayer p : players) {
			List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
					entity -> entity != null && !active.contains(entity) && !entity.isRemoved()
							&& entity.removeTag(OVERHEAD_TAG));
			orphans.addAll(nearby);
		}
		for (Entity orphan : orphans) {
			if (!orphan.isRemoved()) {
				orphan.discard();
			}
		}
	}

	/**
	 * Maps the target team's name tag visibility to whether this viewer should see it. A target
	 * with no team is always visible, and a mode not listed defaults to visible. For example,
	 * HIDE_FOR_OTHER_TEAMS with a viewer who has no team gives true.
	 */
	private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
		if (targetTeam == null) {
			return true;
		}
		Team.Visibility vis = targetTeam.getNameTagVisibility();
		if (vis == Team.Visibility.ALWAYS) {
			return true;
		}
		if (vis == Team.Visibility.NEVER) {
			return false;
		}
		if (viewerTeam == null) return true;
		boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
		if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
			return sameTeam;
		}
		if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
			return !sameTeam;
		}
		return true;
	}

	private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
			long now) {
		boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
		String fallbackLang = settings.get(ServerSettings.LANGUAGE);
		for (ServerPlayer viewer : players) {
			UUID viewerId = viewer.getUUID();
			// Disabled setting, modded viewer or joining viewer: the decorations are withdrawn and
			// the viewer's map is dropped.
			if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
				// Restore plain tab names previously decorated for this viewer
				Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
				if (prevMap != null && !prevMap.isEmpty()) {
					for (ServerPlayer target : players) {
						if (prevMap.containsKey(target.getUUID())) {
							// Only targets still online get a restore packet; the map is dropped
							// either way.
							sendTabDisplayName(viewer, target, null);
						}
					}
				}
				continue;
			}
			Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
			String viewerLang = PlayerLanguage.of(viewer);
			// A missing or empty per-viewer language falls back to the server language.
			if (viewerLang == null || viewerLang.isEmpty()) {
				viewerLang = fallbackLang;
			}
			for (ServerPlayer target : players) {
				UUID targetId = target.getUUID();
				// Hidden targets are treated as having no status, so any suffix already sent for
				// them gets cleared.
				boolean hidden = (target != viewer && target.isInvisibleTo(viewer)) || target.isSpectator();
				PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
				String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
				// The default of "" means a status-less target never decorated is skipped; packets
				// go out only on change.
				String prev = viewerMap.getOrDefault(targetId, "");
				if (desc.equals(prev)) {
					continue;
				}
				if (desc.isEmpty()) {
					viewerMap.remove(targetId);
					sendTabDisplayName(viewer, target, null);
					continue;
				}
				viewerMap.put(targetId, desc);
				// The base is the target's tab display name, or its team-formatted name; the
				// result looks like "Name [desc]" with the suffix in gray.
				Component base = target.getTabListDisplayName();
				if (base == null) {
					base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
				}
				Component decorated = base.copy().append(Component
						.literal(" [" + desc + "]")
						.withStyle(style -> style.withColor(ChatFormatting.GRAY).withInsertion(TAB_INSERTION_TAG)));
				sendTabDisplayName(viewer, target, decorated);
			}
		}
	}

	/**
	 * CENTER billboarding keeps the text facing the viewer; a failure there is ignored so the text
	 * is still set.
	 */
	private static void configureDisplay(Display.TextDisplay display, String text) {
		try {
			if (SET_BILLBOARD != null) {
				SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
		}
		setDisplayText(display, text);
	}

	private static void setDisplayText(Display.TextDisplay display, String text) {
		try {
			if (SET_TEXT != null) {
				SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
		}
	}

	/**
	 * With a null name, the packet is sent as built, carrying the target's own display name, which
	 * restores it. Otherwise the entry list is swapped for a rebuilt single entry. A reflection
	 * failure drops the packet entirely, while a null rebuild sends it unmodified.
	 */
	private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
		try {
			ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
					ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
			if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
				Object oldEntry = pkt.entries().get(0);
				Object newEntry = withDisplayName(oldEntry, customName);
				if (newEntry != null) {
					PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
				}
			}
			viewer.connection.send(pkt);
		} catch (ReflectiveOperationException | RuntimeException e) {
		}
	}

	// Rebuilds the packet entry record with its Component field replaced by the given display name
	private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
		// Non-record classes return null here.
		RecordComponent[] components = entry.getClass().getRecordComponents();
		if (components == null) {
			return null;
		}
		Class<?>[] types = new Class<?>[components.length];
		Object[] args = new Object[components.length];
		for (int i = 0; i < components.length; i++) {
			types[i] = components[i].getType();
			// Every Component-typed component gets the new name; all other components are copied
			// through their accessors.
			if (types[i] == Component.class) {
				args[i] = displayName;
			} else {
				Method accessor = components[i].getAccessor();
				accessor.setAccessible(true);
				args[i] = accessor.invoke(entry);
			}
		}
		// Looks up the canonical constructor by the component types in declaration order.
		Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
		ctor.setAccessible(true);
		return ctor.newInstance(args);
	}

	/**
	 * Only methods declared directly on owner are searched, and the first match wins;
	 * getDeclaredMethods gives no fixed order.
	 */
	private static Method findMethod(Class<?> owner, Class<?> paramType) {
		for (Method m : owner.getDeclaredMethods()) {
			if (m.getReturnType() == void.class && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == paramType) {
				m.setAccessible(true);
				return m;
			}
		}
		return null;
	}

	/**
	 * A linear scan of the entity registry, run each time a display is created.
	 */
	private static EntityType<?> findTextDisplayType() {
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			if ("text_display".equals(type.toShortString())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns the first declared field of type List; a null result disables name replacement.
	 */
	private static Field findEntriesField() {
		for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
			if (f.getType() == List.class) {
				f.setAccessible(true);
				return f;
			}
		}
		return null;
	}
}
