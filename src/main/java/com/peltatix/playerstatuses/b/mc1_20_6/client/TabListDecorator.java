/*
 * Keeps tab-list display names decorated with each player's status suffix and runs once per tick.
 * For every listed player it stores in ENTRIES the server-supplied name and the exact component it
 * installed. It detects server changes by comparing references against that component and rebuilds
 * the suffix only when status, idle minute, team or base text change. When a status becomes empty,
 * the stored server name is put back and the entry dropped; with no connection, world or local
 * player the cache is simply emptied.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_20_6.Profiles;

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

public final class TabListDecorator {

    /** Insertion tag that marks our suffix when it is the last sibling of a tab name. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player cache: serverBase is the name without our suffix, decorated is the exact
     * component last installed, and the last* fields hold the inputs it was built from.
     */
    private static final class Entry {
        class_2561 serverBase;
        class_2561 decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    /**
     * Keyed by profile UUID and static, so it lasts until clear() or the disconnected branch of
     * tick empties it.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /** Forget all cached tab entries (e.g. when leaving a world). */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // With no connection, world or local player nothing can be matched, so the cache is
        // dropped without restoring any names.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }

        // With the tab-list setting off every status becomes NONE below, which restores and drops
        // every tracked entry.
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            // Entries whose profile yields no id are left untouched.
            if (id == null) {
                continue;
            }
            class_2561 current = info.method_2971();

            Entry entry = ENTRIES.get(id);
            // Server/team changed the name; treat it as the new base and forget cached state.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            class_1657 world = mc.field_1687.method_18470(id);
            // The method_5756 check is never applied to the local player's own entity, and a
            // player with no world entity counts as visible.
            boolean invisible = world != null && world != mc.field_1724 && world.method_5756(mc.field_1724);
            // Spectator status comes from either the list entry's game mode or the world entity.
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (world != null && world.method_7325());
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? client.statusOf(id, now)
                    : PlayerStatus.NONE;

            // Nothing to show: put the server name back if we had decorated it. Entries that were
            // never tracked are not touched.
            if (status.isNone()) {
                if (entry != null) {
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Prefer the cached server base, since current may be our own decorated component;
            // cleanServerBase then strips any earlier suffix.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            // Team name and base text; a change in either forces a redecoration.
            class_268 team = info.method_2955();
            // For team name "red" and base "Steve" the key is "red|Steve"; without a team it is
            // "|Steve".
            String teamKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            // Idle time in whole minutes: 0 s and 59 s share bucket 0, so idle changes alone
            // rebuild the suffix at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skip when nothing that feeds the suffix changed and the list still holds our own
            // component.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && teamKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }

            if (entry == null) {
                entry = new Entry();
                // A new entry records the current name as the server base.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }

            // Fresh copy each time so nothing recursively nests across refreshes.
            class_2561 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = teamKey;
            // The installed component becomes the reference that the next tick compares against.
            info.method_2962(decorated);
        }
    }

    /**
     * Returns the name without our suffix, or a team-formatted plain profile name when nothing
     * usable remains.
     */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) {
            return fallback;
        }

        List<class_2561> siblings = serverBase.method_10855();
        // Tagged suffix: rebuild the name from the root's own content and style plus every sibling
        // except the last.
        if (!siblings.isEmpty() && TAB_INSERTION_TAG.equals(siblings.get(siblings.size() - 1)
                .method_10866().method_10955())) {
            class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
            for (int i = 0; i < siblings.size() - 1; i++) {
                trimmed.method_10852(siblings.get(i));
            }
            // If only the suffix carried text, fall back to the profile name.
            return trimmed.getString().isEmpty() ? fallback : trimmed;
        }

        // Fallback for names carrying the legacy formatting-code marker.
        String raw = serverBase.getString();
        // Untagged names containing the marker sequence are stripped as plain text; the root style
        // is kept, but sibling styles are lost.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
        }
        // Any other name is taken as the server's own.
        return serverBase;
    }
}
