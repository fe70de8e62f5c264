/*
 * Adds a status suffix to each online player's tab-list name on every tick and removes it again
 * when the status clears. A static map keyed by player id records the name the server set, the
 * component last written and the inputs it was built from, so unchanged entries are skipped. If
 * the tab-list name is no longer the component written last, it is taken as a new server name.
 * Leaving the world clears the map.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.Profiles;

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
 * Appends a status suffix to each player's tab-list entry, remembering the server-provided
 * display name so it can be restored when the status goes away.
 */
public final class TabListDecorator {

    /** Style insertion that marks a sibling as our own suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player decoration cache used to avoid needless rebuilds and writes. */
    private static final class Entry {
        /**
         * Restored as the display name once the status goes away; it may be null.
         */
        Component serverBase;     // base name presumed server-set
        /**
         * Compared by reference with the live display name to spot server changes.
         */
        Component decorated;      // the decorated name we wrote currently
        PlayerStatus lastStatus;  // status the decoration was built from
        /**
         * Minutes of idle time; -1 never matches, so the first pass always builds.
         */
        int lastIdleBucket = -1;  // rebuild each minute for the AFK duration
        String lastBaseKey = "";  // team name + visible base
    }

    /**
     * Touched only from tick and clear; entries exist only for players currently decorated.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Forgets all cached decorations. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Decorates tab-list entries for the current connection. */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        if (conn == null || mc.level == null || mc.player == null) {
            // Without a connection, level or local player, the cache is dropped so stale bases are
            // not restored into a new session.
            ENTRIES.clear();
            return;
        }

        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component current = info.getTabListDisplayName();
            Entry e = ENTRIES.get(id);

            // Server replaced the name since last pass: forget decoration and adopt it.
            if (e != null && current != e.decorated) {
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null;
            }

            Player worldPlayer = mc.level.getPlayerByUUID(id);
            // Only other players can be hidden as invisible; the local player always keeps a
            // status.
            boolean invisible = worldPlayer != null && worldPlayer != mc.player
                    && worldPlayer.isInvisibleTo(mc.player);
            // Spectators get no status.
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.isSpectator());
            PlayerStatus status =
                    !enabled || invisible || spectator ? PlayerStatus.NONE : client.statusOf(id, now);

            // Restores the remembered server name, which may be null, and forgets the player;
            // players never decorated are left untouched.
            if (status.isNone()) {
                if (e != null) {
                    info.setTabListDisplayName(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Build from the server base with any earlier suffix removed, so suffixes don't stack.
            Component base = cleanServerBase(e != null ? e.serverBase : current, info);
            PlayerTeam team = info.getTeam();
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // For example 125 idle seconds gives bucket 2, so an AFK duration is rebuilt at most
            // once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skips the write only when status, minute, team plus base text, and the live name are
            // all unchanged.
            if (e != null && status.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket
                    && baseKey.equals(e.lastBaseKey) && current == e.decorated) continue;

            if (e == null) {
                e = new Entry();
                // A new entry remembers the undecorated name so it can be restored later.
                e.serverBase = current;
                ENTRIES.put(id, e);
            }
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            e.decorated = decorated;
            e.lastStatus = status;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Fallback is the profile name formatted for the player's team, used when there is no
        // usable base.
        Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fallback;
        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // A last sibling carrying the insertion tag is treated as a suffix and dropped,
            // keeping the top-level style and the earlier siblings.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                MutableComponent trimmed = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.append(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }

        // Strip a tab marker written as formatting codes.
        String raw = serverBase.getString();
        // A base holding this marker sequence is rebuilt as one literal with the top-level style,
        // so any sibling styling is lost.
        if (raw.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : Component.literal(stripped).setStyle(serverBase.getStyle());
        }
        return serverBase;
    }
}
