/*
 * Keeps each player's tab-list row showing their status suffix, run once per tick with the
 * client's status source and the current time. A static map from player UUID to Entry remembers
 * the server's row and the exact component last written, so an identity comparison tells whether
 * the server replaced the row since. Each tick works out the status, restores and forgets rows
 * that should show nothing, skips rows whose state, idle minute and base text are unchanged, and
 * otherwise writes the cleaned server row with StatusText.tabSuffix appended. cleanServerBase
 * removes a suffix already present in the server row before ours is added.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_18.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Appends the status suffix to players' tab list entries.
 *
 * A player with no status gets nothing: their row is restored to what the
 * server sent.
 *
 * The decoration is tracked by Component instance, so when the tab list is
 * re-synced (which replaces the component) the new row becomes the base and
 * is decorated again instead of accumulating duplicates.
 */
public final class TabListDecorator {

    /** Insertion tag that marks a status suffix at the end of a row. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        /** The row as the server provided it, without our suffix. */
        Component serverBase;
        /** Exactly what we last set on the entry. */
        Component decorated;
        PlayerStatus lastStatus;
        /**
         * -1 differs from every bucket of an idle time of zero or more, so a new entry never
         * matches on this field.
         */
        int lastIdleBucket = -1;
        /** Team name and base text the row was last decorated with. */
        String lastBaseKey = "";
    }

    /**
     * Static, so rows stay tracked across ticks until clear, a missing connection, level or
     * player, or a restored row drops them.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /** World/player reload. */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.m_91403_();
        if (conn == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            // The map is dropped without touching any row.
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.m_105142_()) {
            // Rows whose profile yields no id are left alone.
            UUID id = Profiles.id(info.m_105312_());
            if (id == null) {
                continue;
            }
            Component current = info.m_105342_();
            Entry entry = ENTRIES.get(id);
            // The list re-synced since our last write:
            // current is then the server-provided row and is the new base.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null; // force a re-decoration
            }
            // no status for players invisible to us or spectating
            Player worldPlayer = mc.f_91073_.m_46003_(id);
            // A row whose world player is mc.f_91074_ itself is never marked invisible here, so it
            // can still show a status.
            boolean invisible = worldPlayer != null
                    && worldPlayer != mc.f_91074_
                    && worldPlayer.m_20177_(mc.f_91074_);
            boolean spectator = info.m_105325_() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.m_5833_());
            // A disabled setting takes the same path as having no status, so turning it off
            // restores every decorated row on the next tick.
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? client.statusOf(id, now)
                    : PlayerStatus.NONE;
            if (status.isNone()) {
                if (entry != null) {
                    // Restoring uses the stored base, and removing the entry lets a later status
                    // start again from whatever row is current then; a player without an entry is
                    // simply skipped.
                    info.m_105323_(entry.serverBase); // restore the untouched row
                    ENTRIES.remove(id);
                }
                continue;
            }
            // Build on the server's row, never on our own decorated one.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            PlayerTeam team = info.m_105340_();
            // Keying on team name and plain text forces a new decoration when the team or the row
            // text changes, even if the status is the same.
            String baseKey = (team != null ? team.m_5758_() : "") + "|" + base.getString();
            // re-decorate once per minute of idle time so the AFK duration stays fresh
            int idleBucket = status.idleSeconds() / 60;
            // All four checks must hold to skip; the identity check also catches a row replaced
            // since the last write.
            if (entry != null
                    && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }
            if (entry == null) {
                entry = new Entry();
                // A new entry records the current row as the one to restore when the status ends.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // That exact instance is both stored and set, so the next tick can compare the row to
            // it by identity.
            Component decorated = base.m_6881_()
                    .m_7220_(StatusText.tabSuffix(status).m_6881_()
                            .m_130938_(s -> s.m_131138_(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.m_105323_(decorated);
        }
    }

    /**
     * The server row with any status suffix removed: a last sibling carrying
     * {@link #TAB_INSERTION_TAG} is dropped, and a text marker is stripped via
     * {@link ServerDetector#stripTabMarker}. An empty result falls back to the
     * team-formatted player name.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Built first because three paths return it: a null row, a trim that leaves no text and a
        // strip that leaves no text.
        Component fallback = PlayerTeam.m_83348_(
                info.m_105340_(), new TextComponent(Profiles.name(info.m_105312_())));
        if (serverBase == null) {
            return fallback;
        }
        by_tag:
        {
            // Breaking out of the labeled block goes on to the text-marker check, taken when the
            // row has no siblings or its last one lacks the tag.
            List<Component> siblings = serverBase.m_7360_();
            if (siblings.isEmpty()) {
                break by_tag;
            }
            // the suffix is the last sibling and carries the insertion tag
            Component last = siblings.get(siblings.size() - 1);
            if (!TAB_INSERTION_TAG.equals(last.m_7383_().m_131189_())) {
                break by_tag;
            }
            // The row is rebuilt from its root with the root's style plus every sibling but the
            // last, so for a name followed by a tagged suffix only the name remains.
            MutableComponent trimmed = serverBase.m_6879_()
                    .m_6270_(serverBase.m_7383_());
            for (int i = 0; i < siblings.size() - 1; i++) {
                trimmed.m_7220_(siblings.get(i));
            }
            return trimmed.getString().isEmpty() ? fallback : trimmed;
        }
        String raw = serverBase.getString();
        // A row containing the marker sequence is stripped by ServerDetector.stripTabMarker and
        // becomes plain text with only the root style, so styles on its siblings are lost.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            // a text-only marker in the row: strip it and keep the row's style
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : new TextComponent(stripped).m_6270_(serverBase.m_7383_());
        }
        // unknown row — do not touch it
        return serverBase;
    }
}
