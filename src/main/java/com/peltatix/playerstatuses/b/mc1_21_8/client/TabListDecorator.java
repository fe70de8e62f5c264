/*
 * Decorates player-list names with status suffixes while remembering each player's own server
 * name, in a static cache keyed by UUID. Every tick walks the connection's list entries, spots
 * outside changes by comparing the current display name by reference with the last one written,
 * and either restores the server name when no status should show or writes the cleaned base name
 * plus StatusText.tabSuffix. A rebuild is skipped while status, idle minute, team and base text
 * are all unchanged. clear, or a missing connection, world or local player, empties the cache.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_21_8.Profiles;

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
 * Appends each player's status to their name in the player list (Tab) by
 * overriding the entry's display name, and restores the server's name once the
 * status goes away.
 */
public final class TabListDecorator {
    /**
     * Insertion value marking a trailing tab-name sibling as a status suffix;
     * such a sibling is stripped when recovering the server's base name.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player memory between ticks; decorated is compared by reference, so only the exact
     * object last written counts as this class's own.
     */
    private static final class Entry {
        /**
         * The name to restore when the status goes away, and the source of the base text for
         * decoration.
         */
        class_2561 serverBase;
        class_2561 decorated;
        PlayerStatus lastStatus;
        /**
         * -1 never equals a bucket computed from non-negative idle seconds, so a fresh entry never
         * passes the skip check.
         */
        int lastIdleBucket = -1;
        // Team name + "|" + base text the last decoration was built from.
        String lastBaseKey = "";
    }

    /**
     * Only tick removes single entries, and only for listed players whose status has become none.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Drops all cached decorations. */
    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Applies/clears display-name overrides for every listed player. Cheap: a
     * no-op on ticks where nothing changed.
     */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Without a connection, world or local player there is nothing to decorate, and the cached
        // names would belong to a previous session, so the whole cache is dropped.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) continue; // entries without an id can't be keyed

            class_2561 current = info.method_2971();

            // If the display name differs from our last write, something else
            // changed it: adopt it as the new server base.
            Entry entry = ENTRIES.get(id);
            // Reference comparison, not equals: new text from the server counts as a new base even
            // if equal in content, and lastStatus is reset so the entry is rebuilt below.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            // Players invisible to us or spectating show no status.
            class_1657 ent = mc.field_1687.method_18470(id);
            // A player whose entity isn't loaded counts as visible, and the local player is never
            // hidden from itself.
            boolean invisible = ent != null && ent != mc.field_1724 && ent.method_5756(mc.field_1724);
            // Spectating is read from the list entry's game mode or, when loaded, from the entity
            // itself.
            boolean spectating = info.method_2958() == class_1934.field_9219
                || (ent != null && ent.method_7325());
            // A disabled TAB_LIST setting also yields NONE, so switching it off restores every
            // decorated name on the next tick.
            PlayerStatus status = (!enabled || invisible || spectating)
                ? PlayerStatus.NONE : client.statusOf(id, now);
            if (status.isNone()) {
                // Restore the server's name and forget the entry.
                if (entry != null) {
                    // Writes the remembered server name back before the entry is forgotten.
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Server name with any leftover status suffix removed.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            class_268 team = info.method_2955();
            // The key pairs team name and plain text, e.g. "red|Steve", so a move to another team
            // forces a rebuild even when the text is the same.
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();

            // Rebuild only when status/idle bucket/base actually changed and
            // the display name is still our last write.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null
                    && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }

            // A new entry records the name as it was before the first write, which is what gets
            // restored later.
            if (entry == null) {
                entry = new Entry();
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The suffix is appended to the cleaned base, so repeated rebuilds never stack
            // suffixes.
            class_5250 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.method_2962(decorated);
        }
    }

    /**
     * Returns the server's name for the entry with any status suffix removed,
     * falling back to the team-decorated profile name when there is no name or
     * nothing is left after stripping.
     */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // Fallback is the profile name passed through class_268.method_1142 with the entry's team,
        // used when the server provides no usable name.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
            class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) return fallback;

        // A trailing sibling tagged with our insertion is a status suffix: rebuild
        // the name without it, keeping the outer style and the other siblings.
        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 tail = siblings.get(siblings.size() - 1);
            if ("playerstatuses".equals(tail.method_10866().method_10955())) {
                // Rebuilt from serverBase via method_27662 with serverBase's own style, then every
                // sibling but the last is appended back, e.g. name, rank, suffix becomes name,
                // rank.
                class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.method_10852(siblings.get(i));
                }
                // A name that was only a suffix leaves empty text, so the fallback is used
                // instead.
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // Plain-text names carrying the tab marker get it stripped.
        String raw = serverBase.getString();
        // Plain-text names can carry the marker string instead of a tagged sibling;
        // ServerDetector.stripTabMarker removes it.
        if (raw.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            // If the remainder collapsed to empty, fall back to the team-decorated name.
            if (stripped.isEmpty()) return fallback;
            // The stripped text keeps serverBase's outer style, but the styles of any siblings are
            // lost because it is rebuilt as a single literal.
            return class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
        }
        // A name with neither a tagged suffix nor the marker is used as it stands.
        return serverBase;
    }
}
