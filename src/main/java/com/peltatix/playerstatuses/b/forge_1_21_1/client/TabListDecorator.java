/*
 * Keeps a per-player cache of what this client wrote into each tab-list display name, so tick,
 * called repeatedly with the current time, rewrites only entries whose status, team, base text or
 * idle minute changed, or whose name the server replaced. When a player's status becomes none, the
 * stored base name is put back and the cache entry dropped. cleanServerBase strips a trailing
 * tagged sibling or a marker string from the base, falling back to the team-formatted profile
 * name. The whole cache is cleared by clear or whenever there is no connection, level or player.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_21_1.Profiles;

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
 * Adds a status suffix - icon + label - to each player's entry in the tab list.
 */
public final class TabListDecorator {
    /** Style insertion that marks a status suffix as ours. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        Component serverBase;   // the display name before our suffix
        /**
         * Compared by reference (!=), so only the exact object this class set counts as ours; an
         * equal-looking replacement counts as a server change.
         */
        Component decorated;    // serverBase + our suffix (cheap "did the server replace us?" check)
        PlayerStatus lastStatus;
        int lastIdleBucket = -1; // minute bucket, so a counting label still refreshes
        String lastBaseKey = ""; // team + base text, so a nametag change re-decorates
    }

    /**
     * Keyed by profile UUID; an entry exists only while a suffix is applied to that player.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    public static void clear() {
        ENTRIES.clear();
    }

    /** Refreshes the status suffix on every online player's tab-list entry. */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Without a connection, level or local player the cache is dropped, so nothing stale
        // carries into the next session.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) {
                continue;
            }
            Component current = info.getTabListDisplayName();
            Entry e = ENTRIES.get(id);
            // A name that is not our decorated object is taken as the server's new base, and the
            // later re-decorate check fails on the same identity test.
            if (e != null && current != e.decorated) {
                // The display name was replaced since we decorated it: take it as the new base.
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null; // re-decorate this tick
            }

            Player lp = mc.level.getPlayerByUUID(id);
            // No suffix for other players invisible to us or for spectators.
            boolean hiddenEntity = lp != null && lp != mc.player && lp.isInvisibleTo(mc.player);
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                || (lp != null && lp.isSpectator());
            // Turning the tab-list setting off makes every status NONE, so the branch below
            // restores the plain names.
            PlayerStatus status = !enabled || hiddenEntity || spectator ? PlayerStatus.NONE : client.statusOf(id, now);

            if (status.isNone()) {
                if (e != null) {
                    // Only players with a cache entry are touched; others keep the name the server
                    // sent.
                    info.setTabListDisplayName(e.serverBase); // give the entry back its clean name
                    ENTRIES.remove(id);
                }
                continue;
            }

            // A cached entry's stored base is used rather than the current name, which still holds
            // our previous suffix.
            Component base = cleanServerBase(e != null ? e.serverBase : current, info);
            // Re-decorate only when status, team or base text changed, or the idle minute bucket moved on.
            String team = info.getTeam() != null ? info.getTeam().getName() : "";
            String baseKey = team + "|" + base.getString();
            // The bucket changes once a minute, e.g. 119 s gives 1 and 120 s gives 2, so a
            // counting idle label is redrawn then and not on every tick.
            int idleBucket = status.idleSeconds() / 60;
            if (e != null && status.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket && baseKey.equals(e.lastBaseKey) && current == e.decorated) {
                continue; // nothing changed and the server didn't overwrite us: our cached name still stands
            }
            if (e == null) {
                e = new Entry();
                // A new entry stores the name seen now as the base to restore later.
                e.serverBase = current;
                ENTRIES.put(id, e);
            }
            // The base is copied before appending, so the stored base is never mutated.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            e.decorated = decorated;
            e.lastStatus = status;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    /** Removes a suffix of ours or a tab marker from the base name, falling back to the team-formatted profile name. */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Fallback is the profile name formatted for the player's team, used whenever stripping
        // leaves nothing.
        Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) {
            return fallback;
        }

        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // Only the last sibling is checked; if its style insertion equals TAB_INSERTION_TAG,
            // that sibling is removed.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // plainCopy keeps the root content and style without siblings, and all siblings
                // but the last are appended back in order.
                MutableComponent trimmed = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.append(siblings.get(i));
                }
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }

        // Otherwise strip the colour-code tab marker, if present.
        String raw = serverBase.getString();
        // Text without this marker string is returned unchanged; text with it is cleaned by
        // ServerDetector.stripTabMarker and keeps only the root style.
        if (raw.contains(
            "\u00a7r\u00a78\u00a7r"
        )) {
            String clean = ServerDetector.stripTabMarker(raw);
            return clean.isEmpty() ? fallback : Component.literal(clean).setStyle(serverBase.getStyle());
        }
        return serverBase;
    }
}
