/*
 * Keeps tab-list display names decorated with each player's status suffix while letting the server
 * stay the owner of the base name. tick walks the connection's player list and keeps an Entry per
 * UUID holding the server's own value and the exact component it last installed; a reference
 * mismatch means the server replaced the name, which is then adopted as the new base. Decoration
 * is rebuilt only when the status, idle minute, team or base text changes, and when the status
 * becomes none the server value is put back and tracking stops. clear and the disconnected case
 * drop all tracking without touching any names.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_21_1.Profiles;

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
 * Appends the status suffix to tab-list display names. The server's own value is
 * remembered per player so it can be restored once the status goes away.
 */
public final class TabListDecorator {
	public static final String TAB_INSERTION_TAG = "playerstatuses";

	private static final class Entry {
		//The server-provided base name (what we clone from when rebuilding the suffix)
		class_2561 serverBase;
		//The last value we placed in the display name; an identity check tells us if the server changed it
		class_2561 decorated;
		//Inputs that produced the current decoration, for change detection
		PlayerStatus lastStatus;
		/**
		 * -1 makes the first comparison differ from any non-negative idle bucket.
		 */
		int lastIdleBucket = -1;
		String lastBaseKey = "";
	}

	/**
	 * Keyed by profile UUID; an entry exists only while a player is decorated.
	 */
	private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

	private TabListDecorator() {}

	public static void clear() {
		ENTRIES.clear();
	}

	public static void tick(class_310 mc, StatusClient client, long now) {
		class_634 conn = mc.method_1562();
		// Without a connection, world or local player there is nothing to restore into, so
		// tracking is simply dropped.
		if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
			ENTRIES.clear();
			return;
		}

		boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

		for (class_640 info : conn.method_2880()) {
			// Players whose profile yields no id are never decorated.
			UUID id = Profiles.id(info.method_2966());
			if (id == null) {
				continue;
			}
			class_2561 current = info.method_2971();
			Entry entry = ENTRIES.get(id);
			//The server changed the tab name underneath us: adopt it as the new base and force a redecorate
			if (entry != null && current != entry.decorated) {
				entry.serverBase = current == null ? null : cleanServerBase(current, info);
				entry.lastStatus = null;
			}

			//Hide suffixes where status is meaningless: disabled, vanished for us, or spectating
			class_1657 worldPlayer = mc.field_1687.method_18470(id);
			// The local player never counts as invisible, so your own suffix follows only the
			// other rules.
			boolean invisible = worldPlayer != null && worldPlayer != mc.field_1724 && worldPlayer.method_5756(mc.field_1724);
			// Spectator is detected from the tab entry's game mode or from the world entity.
			boolean spectator = info.method_2958() == class_1934.field_9219 || (worldPlayer != null && worldPlayer.method_7325());
			PlayerStatus status = enabled && !invisible && !spectator ? client.statusOf(id, now) : PlayerStatus.NONE;

			if (status.isNone()) {
				//Give back the untouched server value and stop tracking
				if (entry != null) {
					// Restores the server value captured before decoration; players never
					// decorated are left untouched.
					info.method_2962(entry.serverBase);
					ENTRIES.remove(id);
				}
				continue;
			}

			// Built from the stored server value, since current may be a component this class
			// installed.
			class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
			class_268 team = info.method_2955();
			// Team name plus base text, so a team change or new server text forces a redecorate.
			String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
			// Whole idle minutes: 119 seconds gives bucket 1, so a steady AFK label is rebuilt at
			// most once a minute.
			int idleBucket = status.idleSeconds() / 60;
			// Skips only when every input matches and the name shown is still the one installed
			// here.
			if (entry != null && status.sameState(entry.lastStatus) && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey) && current == entry.decorated) {
				continue;
			}

			if (entry == null) {
				entry = new Entry();
				// Recorded before the name is overwritten so it can be restored later.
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

	/**
	 * Recover a usable server base name: a trailing sibling tagged with our font is
	 * dropped, and flat strings carrying our tab marker are stripped of it. Empty
	 * results and a missing name fall back to the team-formatted profile name.
	 */
	private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
		// Profile name formatted by the player's team, used when the server value is missing or
		// strips to nothing.
		class_2561 fallback = class_268.method_1142(info.method_2955(), class_2561.method_43470(Profiles.name(info.method_2966())));
		if (serverBase == null) {
			return fallback;
		}

		List<class_2561> siblings = serverBase.method_10855();
		if (!siblings.isEmpty()) {
			class_2561 last = siblings.get(siblings.size() - 1);
			// A last sibling whose style carries "playerstatuses" is dropped and the rest rebuilt
			// under the root's own style.
			if ("playerstatuses".equals(last.method_10866().method_10955())) {
				class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
				for (int i = 0; i < siblings.size() - 1; i++) {
					trimmed.method_10852(siblings.get(i));
				}
				return trimmed.getString().isEmpty() ? fallback : trimmed;
			}
		}

		//Flat strings carrying our tag marker directly
		String flat = serverBase.getString();
		// Flat strings holding the tab marker sequence are passed to ServerDetector.stripTabMarker
		// and keep the original style.
		int marker = flat.indexOf("\u00a7r\u00a78\u00a7r");
		if (marker >= 0) {
			String stripped = ServerDetector.stripTabMarker(flat);
			return stripped.isEmpty() ? fallback : class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
		}

		// Anything else is used unchanged as the base.
		return serverBase;
	}
}
