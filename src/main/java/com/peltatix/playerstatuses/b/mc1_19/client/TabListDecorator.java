/*
 * Keeps tab-list display names in step with player statuses on each tick. tick walks the
 * connection's player list, remembers per UUID the name the server last set and the name it wrote
 * itself, and rewrites a name only when the status, idle minute, team or base text changed or the
 * server replaced it. cleanServerBase strips a status segment already present in the server's name
 * before the StatusText.tabSuffix segment is appended. ENTRIES is static shared state, emptied by
 * clear() and whenever the connection, world or local player is missing.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_19.Profiles;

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
 * Appends status suffixes to tab-list display names. The name the server set is remembered per
 * player, so it can be restored when the status ends or the option is turned off.
 */
public final class TabListDecorator {
    /** Insertion tag marking a status segment inside a tab-list name. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * One player's remembered names plus the inputs of the last rewrite, used to skip ticks where
     * nothing changed.
     */
    private static final class Entry {
        class_2561 serverBase;  // display name the server set; null = none
        /** Our last written name; compared by identity to notice when the server replaced it. */
        class_2561 decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;  // idle minutes, so the duration text refreshes once a minute
        String lastBaseKey = "";  // team name | base text — detects base-only changes
    }

    /**
     * Keyed by profile UUID; an entry exists only while this class has a decorated name written
     * for that player.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Drop all state. */
    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Per-tick sync: regenerates a statused player's tab name from the cleaned server base
     * whenever the status, idle minute, team or base changed, and restores the server's name once
     * the status is gone or hidden.
     */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // With no connection, world or local player, state is dropped without writing any names
        // back.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }
        // When the option is off every status below becomes NONE, so existing decorations are
        // restored on this tick.
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST).booleanValue();
        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            // Players whose profile gives no id are skipped and never decorated.
            if (id == null) continue;
            class_2561 current = info.method_2971();
            Entry e = ENTRIES.get(id);
            // The name is no longer ours: the server set a new one, which becomes the base.
            if (e != null && current != e.decorated) {
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null;  // force regeneration from the new base
            }
            // Players invisible to us or spectating get no status in the tab.
            class_1657 entity = mc.field_1687.method_18470(id);
            // True for another player whose method_5756 check against the local player returns
            // true; the local player is never hidden this way.
            boolean hiddenReplica = entity != null && entity != mc.field_1724 && entity.method_5756(mc.field_1724);
            // A spectator is detected from the list entry's game mode or from the loaded entity.
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (entity != null && entity.method_7325());
            PlayerStatus status = enabled && !hiddenReplica && !spectator
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (e != null) {
                    // The remembered server base is written back, which may be null if the server
                    // set none, then the player is forgotten; with no entry nothing was written,
                    // so nothing is touched.
                    info.method_2962(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }
            // For a known player the remembered server base is cleaned rather than current, since
            // current is our own decorated name.
            class_2561 base = cleanServerBase(e != null ? e.serverBase : current, info);
            class_268 team = info.method_2955();
            String teamName = team != null ? team.method_1197() : "";
            // e.g. team "red" and base "Alex" give "red|Alex", so a team change alone triggers a
            // rewrite.
            String baseKey = teamName + "|" + base.getString();
            // 119 idle seconds give bucket 1 and 120 give bucket 2, so the duration text updates
            // once a minute, not every tick.
            int idleBucket = status.idleSeconds() / 60;
            // Regenerate only when something observable changed or our name was replaced.
            if (e != null && status.sameState(e.lastStatus)
                    && idleBucket == e.lastIdleBucket && baseKey.equals(e.lastBaseKey)
                    && current == e.decorated) {
                continue;
            }
            if (e == null) {
                // A new entry records current as the server's name before the first write replaces
                // it.
                e = new Entry();
                e.serverBase = current;
                ENTRIES.put(id, e);
            }
            class_2561 name = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            // Stored so next tick can tell, by identity, whether the server has overwritten it.
            e.decorated = name;
            e.lastStatus = status;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            info.method_2962(name);
        }
    }

    /**
     * Removes a status segment from the server's name, either a trailing sibling carrying
     * {@link #TAB_INSERTION_TAG} or the raw tab marker text; falls back to the team-formatted
     * profile name when nothing is left.
     *
     * <p>Only the last top-level sibling is inspected.
     */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // The team-formatted profile name stands in whenever no usable server name remains.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) {
            return fallback;
        }
        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            // Only a last top-level sibling whose method_10955 equals the tag counts; a tagged
            // sibling earlier in the list stays.
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                // Rebuilt from method_27662 with the original root style and every sibling but the
                // last; if that leaves no text, the fallback is used.
                class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.method_10852(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // The segment may also arrive as plain text with formatting codes around the marker.
        String raw = serverBase.getString();
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            // The stripped result keeps only the root style, so styles on the original siblings
            // are lost.
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty()
                    ? fallback
                    : class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
        }
        // Names with neither form of marker are used as the server sent them.
        return serverBase;
    }
}
