/*
 * Keeps each online player's tab-list name in step with their status, once per tick. A static map
 * keyed by UUID holds, for each decorated player, the name as the server sent it, the component
 * last set, and the inputs that produced it; each tick compares these so unchanged rows are
 * skipped and names replaced by other code are detected. A row is decorated only when the tab-list
 * option is on and the player is neither invisible to the local player nor a spectator; otherwise
 * the stored base is restored and the entry dropped. clear() and any tick without a connection,
 * level or local player empty the map.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.Profiles;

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
 * Adds a player's status to the tab list on the client.
 *
 * <p>Each tick the row is re-derived from the server-provided name by calling
 * {@link PlayerInfo#setTabListDisplayName}, appending the status suffix.
 * Status-less players get their original server name back.
 */
public final class TabListDecorator {
    /** Identifies a trailing status suffix in an entry's insertion string. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Last-decorated snapshot per player — lets a tick skip the common steady state. */
    private static final class Entry {
        Component serverBase;       // the un-suffixed base as the server sent it
        Component decorated;        // what we last set
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;    // 1-minute bucket so the idle duration refreshes
        String lastBaseKey = "";    // team name + base text, to catch team/name changes
    }

    /**
     * Holds entries only for players currently decorated; a player whose status becomes none is
     * removed after the base name is restored.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Forget everything (disconnect). */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft minecraft, StatusClient statusClient, long nowMs) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || minecraft.level == null || minecraft.player == null) {
            // Without a connection, level or local player the stored names are stale, so
            // everything is forgotten.
            ENTRIES.clear();
            return;
        }
        boolean enabled = statusClient.settings().get(ClientSettings.TAB_LIST);

        for (PlayerInfo info : connection.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            // Players whose profile yields no id are never decorated.
            if (id == null) continue;
            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);

            // Something else rewrote the tab entry since the last tick: treat the new
            // name as the server base and drop the suffix cache so it re-appends.
            if (entry != null && current != entry.decorated) {
                // The check above is by identity, so any new component object, even with the same
                // text, counts as a rewrite and becomes the new base; the current !=
                // entry.decorated test below then forces a re-derive.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            // Players invisible to us get no tab marker either.
            Player worldPlayer = minecraft.level.getPlayerByUUID(id);
            // The local player is never hidden from itself, and a player not present in the loaded
            // level is not treated as hidden.
            boolean hidden = worldPlayer != null && worldPlayer != minecraft.player
                                     && worldPlayer.isInvisibleTo(minecraft.player);
            // Spectators get no tab marker.
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                                        || (worldPlayer != null && worldPlayer.isSpectator());
            // Status is only looked up when every condition allows a marker; otherwise NONE leads
            // to the restore path.
            PlayerStatus ps = (enabled && !hidden && !spectator) ? statusClient.statusOf(id, nowMs) : PlayerStatus.NONE;

            if (ps.isNone()) {
                if (entry != null) {
                    // Restores the stored base, either the server name or the latest name another
                    // source set.
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Existing entries start from the stored base, because current holds our own suffix; a
            // new player starts from current, and cleanServerBase strips any leftover suffix
            // either way.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            // Re-derive when the status changes, the idle minute rolls over, or the
            // base changes — including a team change. Keying on team + base text covers these.
            String baseKey = (info.getTeam() != null ? info.getTeam().getName() : "") + "|" + base.getString();
            // Idle time in whole minutes, e.g. 119 s gives 1 and 120 s gives 2, so the label
            // refreshes once per minute instead of every tick.
            int idleBucket = ps.idleSeconds() / 60;
            if (entry == null || !ps.sameState(entry.lastStatus) || idleBucket != entry.lastIdleBucket
                    || !baseKey.equals(entry.lastBaseKey) || current != entry.decorated) {
                if (entry == null) {
                    entry = new Entry();
                    // A new entry keeps the uncleaned current name, which is what gets restored
                    // when the status later clears.
                    entry.serverBase = current;
                    ENTRIES.put(id, entry);
                }
                // Copied so appending the suffix does not change the base component.
                Component decorated = base.copy().append(StatusText.tabSuffix(ps).copy()
                        .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
                // Kept by reference; next tick compares the row's name to it by identity to spot
                // outside rewrites.
                entry.decorated = decorated;
                entry.lastStatus = ps;
                entry.lastIdleBucket = idleBucket;
                entry.lastBaseKey = baseKey;
                info.setTabListDisplayName(decorated);
            }
        }
    }

    /**
     * The un-suffixed base for a row. If the trailing sibling carries
     * {@link #TAB_INSERTION_TAG}, or the flattened text contains the
     * {@code §r§8§r} marker, strip the old suffix so a fresh one is never stacked
     * on a previous one. If nothing remains, fall back to the plain team-formatted name.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        Component displayed = serverBase;
        // Fallback is the profile name styled by the player's team, used whenever no usable base
        // text remains.
        Component fallback = PlayerTeam.formatNameForTeam(
                info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (displayed == null) return fallback;

        List<Component> siblings = displayed.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // A last sibling whose insertion string is the tag is a suffix from an earlier
            // decoration.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // Rebuilds the root text and style with every sibling except the last, e.g. three
                // siblings with a tagged last one keep only the first two.
                MutableComponent trimmed = displayed.plainCopy().setStyle(displayed.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.append(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // A marker in the flattened string: strip it with the shared helper.
        String flat = displayed.getString();
        // Base text carrying this marker is cut down by ServerDetector.stripTabMarker.
        if (flat.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(flat);
            // The stripped text is flat, so only the root style survives and per-sibling styles
            // are lost; empty text falls back to the team name.
            return stripped.isEmpty() ? fallback
                    : Component.literal(stripped).setStyle(displayed.getStyle());
        }
        // Names with neither a tagged suffix nor the marker are used unchanged.
        return displayed;
    }
}
