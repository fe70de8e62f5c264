/*
 * Each tick walks the connection's player entries, works out the status to show, and writes a new
 * tab-list name only when the cached Entry shows a change. ENTRIES keeps what was last pushed,
 * along with the server's own name, so that name can be restored when the status goes away. A
 * server rewrite is detected by reference identity: if the entry's name is not the exact object
 * pushed last, it is adopted as the new base. tick empties the map whenever the connection, level
 * or player is missing.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/** Replaces the tab-list display name of each player with one that also carries
 * their status suffix. A trailer whose insertion is {@link #TAB_INSERTION_TAG} is
 * recognized as ours and stripped before re-appending.
 *
 * <p>The decorated {@link Component} is cached per player: {@code setTabListDisplayName}
 * is only called when something actually changed. AFK players refresh once per
 * minute bucket. */
public final class TabListDecorator {
	/**
	 * cleanServerBase treats a last sibling whose style insertion equals this string as a trailer
	 * to remove.
	 */
	public static final String TAB_INSERTION_TAG = "playerstatuses";

	private static final class Entry {
		Component serverBase; // null = no server display name; we fall back to the team-formatted profile name
		Component decorated;  // last value we pushed via setTabListDisplayName
		/**
		 * Compared through sameState. Null forces a rebuild on the next pass.
		 */
		PlayerStatus lastStatus;
		/**
		 * Starts at -1 so it differs from any nonnegative bucket on first use.
		 */
		int lastIdleBucket = -1;
		/**
		 * Team name, then "|", then the base text. A change in either one forces a rebuild.
		 */
		String lastBaseKey = "";
	}

	/**
	 * Keyed by profile UUID. An entry is removed once its status becomes none.
	 */
	private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

	private TabListDecorator() {}

	public static void clear() { ENTRIES.clear(); }

	/**
	 * now is passed to statusOf to resolve each player's status.
	 */
	public static void tick(Minecraft mc, StatusClient client, long now) {
		ClientPacketListener conn = mc.getConnection();
		// Leaving a world or connection drops every cached entry, so nothing stale carries over to
		// the next session.
		if (conn == null || mc.level == null || mc.player == null) {
			ENTRIES.clear();
			return;
		}

		boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
		// iterate the server's own entries each tick -- never keep references to them.
		for (PlayerInfo info : conn.getOnlinePlayers()) {
			UUID id = Profiles.id(info.getProfile());
			if (id == null) continue;
			Component current = info.getTabListDisplayName();

			Entry e = ENTRIES.get(id);
			// Uses reference comparison, not equals: any object other than the one pushed last
			// counts as a server update.
			if (e != null && current != e.decorated) {
				// server refreshed its base -- adopt it as the new pre-status base
				e.serverBase = current == null ? null : cleanServerBase(current, info);
				e.lastStatus = null;
			}

			// hide statuses of players invisible to the viewer and of spectators,
			// checked on both the tab entry and the live world player.
			Player wp = mc.level.getPlayerByUUID(id);
			// The viewer's own player is never treated as hidden.
			boolean hidden = wp != null && wp != mc.player && wp.isInvisibleTo(mc.player);
			boolean spectator = info.getGameMode() == GameType.SPECTATOR
					|| (wp != null && wp.isSpectator());
			// A disabled setting, a hidden player or a spectator all map to NONE, which takes the
			// restore path below.
			PlayerStatus st = (!enabled || hidden || spectator) ? PlayerStatus.NONE : client.statusOf(id, now);

			if (st.isNone()) {
				if (e != null) {
					// Restores the server's name, which may be null when the server set none, and
					// forgets the entry. A player who was never decorated is left alone.
					info.setTabListDisplayName(e.serverBase);
					ENTRIES.remove(id);
				}
				continue;
			}

			// base name from the server's own display name, without our previous trailer
			Component base = cleanServerBase(e != null ? e.serverBase : current, info);
			String baseKey = (info.getTeam() != null ? info.getTeam().getName() : "") + "|" + base.getString();

			// An idle time of 125 s gives bucket 2, which becomes 3 at 180 s. That rebuild keeps
			// the afk duration text current once per minute.
			int bucket = st.idleSeconds() / 60;
			// Rebuilds on first sight, a changed status, a new minute bucket, a changed team or
			// base text, or a name replaced by the server.
			if (e == null || !st.sameState(e.lastStatus) || bucket != e.lastIdleBucket || !baseKey.equals(e.lastBaseKey) || current != e.decorated) {
				// first sight, or something changed -- rebuild the entry.
				if (e == null) {
					e = new Entry();
					// Captured before anything is pushed, so this is the server's own name.
					e.serverBase = current;
					ENTRIES.put(id, e);
				}
				Component decorated = base.copy().append(StatusText.tabSuffix(st).copy()
						.withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
				e.decorated = decorated;
				e.lastStatus = st;
				e.lastIdleBucket = bucket;
				e.lastBaseKey = baseKey;
				// The reference stored in decorated is what the next tick's identity check
				// compares against.
				info.setTabListDisplayName(decorated);
			}
		}
	}

	/** Strip our own tab-list suffix (marker insertion or the legacy text marker)
	 * from a base component, leaving any server-added parts intact. Returns the
	 * team-formatted profile name when there is no base or stripping empties it. */
	private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
		// Team-formatted profile name, used when there is no usable base.
		Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
		if (serverBase == null) return fallback;
		// a trailer we installed ourselves sits in the LAST sibling with our insertion.
		List<Component> sibs = serverBase.getSiblings();
		if (!sibs.isEmpty()) {
			Component last = sibs.get(sibs.size() - 1);
			if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
				// plainCopy keeps the content without siblings. The root style is then put back
				// and every sibling except the last is re-appended.
				MutableComponent stripped = serverBase.plainCopy().setStyle(serverBase.getStyle());
				for (int i = 0; i < sibs.size() - 1; i++) stripped.append(sibs.get(i));
				// If nothing remains after stripping, the fallback name is used.
				return stripped.getString().isEmpty() ? fallback : stripped;
			}
		}
		// legacy path: a plain-text marker, only handled when the marker sequence is present
		String raw = serverBase.getString();
		if (raw.contains("§r§8§r")) {
			// stripTabMarker works on plain text. The result is rebuilt as one literal with only
			// the root style, so styles on sibling parts are lost.
			String stripped = ServerDetector.stripTabMarker(raw);
			return stripped.isEmpty() ? fallback : Component.literal(stripped).setStyle(serverBase.getStyle());
		}
		// Returned unchanged when no trailer of ours is found.
		return serverBase;
	}
}
