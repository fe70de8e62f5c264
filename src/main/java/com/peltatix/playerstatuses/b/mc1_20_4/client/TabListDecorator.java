/*
 * Rewrites each tab-list entry's display name to the server's base text plus the StatusText suffix
 * once per tick, keeping per-profile state in a static map. Each tick notices when something else
 * replaced the name, strips any leftover suffix from the base, and rebuilds only when status, idle
 * minute, team or base text changed. When the status ends, the setting is off, or the player is
 * invisible or spectating, the saved base is put back and the entry forgotten. The map is emptied
 * when there is no connection, world or player, and by clear.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_20_4.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Appends the status suffix to each player's tab-list entry by rewriting
 * its display name. Called from the client tick; restores the server's own
 * text when the status ends or the setting is turned off. Keyed by profile
 * id.
 */
public final class TabListDecorator {
	/** Insertion tag marking our own suffix sibling in display names. */
	public static final String TAB_INSERTION_TAG = "playerstatuses";

	/**
	 * Per-entry bookkeeping: the server's base text, the text we set, and
	 * the state it was built from, so unchanged entries are not rebuilt.
	 */
	private static final class Entry {
		/**
		 * serverBase is what gets restored; decorated is compared by reference to spot names set
		 * by someone else.
		 */
		class_2561 serverBase;
		class_2561 decorated;
		PlayerStatus lastStatus;
		int lastIdleBucket = -1;
		String lastBaseKey = "";
	}

	private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

	private TabListDecorator() {}

	public static void clear() {
		ENTRIES.clear();
	}

	public static void tick(class_310 mc, StatusClient client, long now) {
		class_634 conn = mc.method_1562();
		// Without a connection, world or player, all bookkeeping is dropped; names are not
		// restored on this path.
		if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
			ENTRIES.clear();
			return;
		}
		boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
		for (class_640 info : conn.method_2880()) {
			UUID id = Profiles.id(info.method_2966());
			if (id == null) continue;
			class_2561 current = info.method_2971();
			Entry entry = ENTRIES.get(id);
			// Compares by reference: any name object other than the one set last time counts as an
			// outside change.
			if (entry != null && current != entry.decorated) {
				// Someone else set a fresh base: take it as ground truth and
				// re-decorate.
				entry.serverBase = current == null ? null : cleanServerBase(current, info);
				// Clearing lastStatus keeps the unchanged check below from skipping, so the entry
				// is rebuilt from the new base.
				entry.lastStatus = null;
			}
			// Never annotate players that are invisible to us or spectating.
			class_1657 worldPlayer = mc.field_1687.method_18470(id);
			boolean invisible = worldPlayer != null && worldPlayer != mc.field_1724
				&& worldPlayer.method_5756(mc.field_1724);
			boolean spectator = info.method_2958() == class_1934.field_9219
				|| (worldPlayer != null && worldPlayer.method_7325());
			PlayerStatus status = (!enabled || invisible || spectator)
				? PlayerStatus.NONE : client.statusOf(id, now);
			if (status.isNone()) {
				if (entry != null) {
					// Puts back the saved server text; an entry that was never decorated has
					// nothing to restore.
					info.method_2962(entry.serverBase);
					ENTRIES.remove(id);
				}
				continue;
			}
			// Decorate the server's base with any previous marker removed.
			class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
			class_268 team = info.method_2955();
			String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
			// Whole minutes of idle time: 59 seconds gives 0 and 60 to 119 give 1, so a running
			// idle label is rebuilt at most once per minute.
			int idleBucket = status.idleSeconds() / 60;
			// Skips only when status, idle minute, team and base text are unchanged and the name
			// is still the object set last time.
			if (entry != null
					&& status.sameState(entry.lastStatus)
					&& idleBucket == entry.lastIdleBucket
					&& baseKey.equals(entry.lastBaseKey)
					&& current == entry.decorated) {
				continue;
			}
			if (entry == null) {
				entry = new Entry();
				// A new entry records the name as found so it can be restored when the status
				// ends.
				entry.serverBase = current;
				ENTRIES.put(id, entry);
			}
			class_2561 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
					.method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
			entry.decorated = decorated;
			entry.lastStatus = status;
			entry.lastIdleBucket = idleBucket;
			entry.lastBaseKey = baseKey;
			info.method_2962(decorated);
		}
	}

	private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
		// The fallback is the profile name formatted with the entry's team, used when the base is
		// missing or empty after cleaning.
		class_2561 fallback = class_268.method_1142(
			info.method_2955(), class_2561.method_43470(Profiles.name(info.method_2966())));
		if (serverBase == null) return fallback;
		// Strip a trailing sibling carrying our insertion tag.
		List<class_2561> siblings = serverBase.method_10855();
		if (!siblings.isEmpty() && TAB_INSERTION_TAG.equals(
				siblings.get(siblings.size() - 1).method_10866().method_10955())) {
			// Rebuilds the base without its last sibling, keeping the root style and the remaining
			// siblings in order.
			class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
			for (int i = 0; i < siblings.size() - 1; i++) trimmed.method_10852(siblings.get(i));
			return trimmed.getString().isEmpty() ? fallback : trimmed;
		}
		// Legacy marker carried in formatting codes: strip it and rebuild.
		String raw = serverBase.getString();
		if (raw.contains("\u00a7r\u00a78\u00a7r")) {
			String stripped = ServerDetector.stripTabMarker(raw);
			// Text that held nothing but the marker falls back to the team-formatted name.
			return stripped.isEmpty() ? fallback
				: class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
		}
		return serverBase;
	}
}
