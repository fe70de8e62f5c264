/*
 * Keeps player-list display names in step with the status map, once per client tick. For each
 * online player it either restores the remembered name when no status applies, or builds the base
 * name plus `StatusText.tabSuffix`. A static per-UUID Entry remembers the exact component it set,
 * so a reference comparison on the next tick shows whether anything else has since replaced the
 * name. Rebuilds are skipped while the status, idle minute, team and base text are all unchanged,
 * so an unchanged list costs only comparisons.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_21_11.Profiles;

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

/**
 * Appends a compact status suffix to players' entries in the tab (player list).
 *
 * <p>An entry is only touched while there is a status to draw for that player; once there is none,
 * the display name that was there before is restored. If something else replaces the display name we
 * set, that new value is adopted as the base.
 */
public final class TabListDecorator {

	/** Per-player state for entries whose display name we replaced. */
	private static final class Entry {
		Component serverBase;        // the display name to restore when the status goes away
		Component decorated;         // the exact component we last set — recognised again by reference
		PlayerStatus lastStatus;     // the status last drawn there
		int lastIdleBucket = -1;     // minutes bucket of the last drawn idle time (one rebuild per minute, not per second)
		String lastBaseKey = "";     // team + base name last drawn
	}

	/** Insertion tag by which {@link #cleanServerBase} recognises a status suffix as not part of the server's own entry. */
	public static final String TAB_INSERTION_TAG = "playerstatuses";

	/**
	 * Keyed by profile UUID. An entry is created the first time a player's name is decorated and
	 * removed when that player's status becomes none.
	 */
	private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

	private TabListDecorator() {
	}

	/** Drops all tracked state. */
	public static void clear() {
		// Only forgets the state; display names already set are left as they are.
		ENTRIES.clear();
	}

	/** Run once per client tick; reconciles the player list's entry display names against the current status map. */
	public static void tick(Minecraft mc, StatusClient client, long now) {
		ClientPacketListener net = mc.getConnection();
		// With no connection, level or local player, the state is dropped without restoring any
		// names.
		if (net == null || mc.level == null || mc.player == null) {
			ENTRIES.clear();
			return;
		}
		// When the tab-list setting is off, every status below becomes NONE, so decorated entries
		// are restored on this pass.
		boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

		for (PlayerInfo info : net.getOnlinePlayers()) {
			UUID id = Profiles.id(info.getProfile());
			// Profiles without an id are never decorated or restored.
			if (id == null) continue;

			Component current = info.getTabListDisplayName();
			Entry e = ENTRIES.get(id);
			// Something else changed the entry since we last set it: adopt its value as the new base.
			if (e != null && current != e.decorated) {
				e.serverBase = current == null ? null : cleanServerBase(current, info);
				e.lastStatus = null; // force a redraw
			}
			Player worldPlayer = mc.level.getPlayerByUUID(id);
			// The local player is never treated as invisible to itself.
			boolean invisible = worldPlayer != null && worldPlayer != mc.player
					&& worldPlayer.isInvisibleTo(mc.player);
			boolean spectator = info.getGameMode() == GameType.SPECTATOR
					|| worldPlayer != null && worldPlayer.isSpectator();
			PlayerStatus status = (enabled && !invisible && !spectator) ? client.statusOf(id, now) : PlayerStatus.NONE;

			if (status.isNone()) {
				// Nothing to show (anymore): put back the entry we replaced, or touch nothing if we never had one.
				if (e != null) {
					// Puts back the remembered base, which may be null if the entry had no custom
					// name.
					info.setTabListDisplayName(e.serverBase);
					ENTRIES.remove(id);
				}
				continue;
			}

			// The base comes from the remembered name, with any status suffix already in it
			// removed by `cleanServerBase`.
			Component base = cleanServerBase(e != null ? e.serverBase : current, info);
			// Team and base text together decide whether the drawn entry is still current.
			PlayerTeam team = info.getTeam();
			String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
			// Minutes bucket: 119 s gives 1 and 120 s gives 2, so an AFK duration forces one
			// rebuild per minute, not per tick.
			int idleBucket = status.idleSeconds() / 60;
			if (e != null && status.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket
					&& baseKey.equals(e.lastBaseKey) && current == e.decorated) {
				continue; // already drawn and the minute hasn't rolled over / team untouched
			}
			if (e == null) {
				e = new Entry();
				// The raw current name is stored, not the cleaned base, so a later restore puts
				// back exactly what was shown.
				e.serverBase = current; // first pass: adopt whatever the entry shows as our base
				ENTRIES.put(id, e);
			}

			// Coloured status suffix on top of the base name.
			MutableComponent out = base.copy().append(StatusText.tabSuffix(status).copy()
					.withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
			// Kept by reference for the identity check on the next tick.
			e.decorated = out;
			e.lastStatus = status;
			e.lastIdleBucket = idleBucket;
			e.lastBaseKey = baseKey;
			info.setTabListDisplayName(out);
		}
	}

	/** The entry name without a status suffix: a trailing sibling carrying {@link #TAB_INSERTION_TAG}
	 *  is dropped, and a flat string holding the tab marker is stripped via {@link ServerDetector}.
	 *  Falls back to the team-formatted profile name when there is no name or nothing is left. */
	private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
		// Used when there is no name, or when stripping leaves nothing: the profile name formatted
		// for the player's team.
		Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
		if (serverBase == null) return fallback;
		List<Component> siblings = serverBase.getSiblings();
		// append() keeps the suffix as the last sibling, so only that one is inspected.
		if (!siblings.isEmpty()) {
			Component last = siblings.get(siblings.size() - 1);
			if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
				// `plainCopy` keeps the root text without siblings; the root style is reapplied
				// and every sibling except the tagged last one is appended again.
				MutableComponent out = serverBase.plainCopy().setStyle(serverBase.getStyle());
				for (int i = 0; i < siblings.size() - 1; i++) out.append(siblings.get(i));
				return out.getString().isEmpty() ? fallback : out;
			}
		}
		// A marker buried in the flat string is stripped from the plain text.
		String raw = serverBase.getString();
		// Only strings containing this marker sequence go to `ServerDetector.stripTabMarker`. The
		// result keeps just the root style, so any per-sibling styling is lost.
		if (raw.contains("\u00a7r\u00a78\u00a7r")) {
			String stripped = ServerDetector.stripTabMarker(raw);
			return stripped.isEmpty() ? fallback : Component.literal(stripped).setStyle(serverBase.getStyle());
		}
		// Without a tagged suffix or a marker, the name is used unchanged.
		return serverBase;
	}
}
