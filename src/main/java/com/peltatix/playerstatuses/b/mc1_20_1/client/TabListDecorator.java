/*
 * Each tick, walks the client's player-list entries, works out each player's status and sets their
 * display name to the server's line plus StatusText.tabSuffix. ENTRIES remembers, per player, the
 * server's own line and the exact component last written. When an entry's name is no longer that
 * same object, the server has sent a new line. When a status goes away, the server's line is
 * written back and the entry dropped; with no connection, world or local player, all state is
 * cleared.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_20_1.Profiles;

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
 * Appends a status suffix to player names in the tab list and restores the server's line when
 * the status goes away.
 */
public final class TabListDecorator {

    /** Style insertion that marks a sibling as ours so it can be stripped again. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player state; the decorated line is kept so server updates can be detected by object identity. */
    private static final class Entry {
        class_2561 serverBase;
        /**
         * Compared with == rather than equals, so any component the server sends, even one with
         * the same text, counts as new.
         */
        class_2561 decorated;
        PlayerStatus lastStatus;
        /**
         * -1 until the first decoration, so it never matches a real minute count.
         */
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    /**
     * Keyed by the profile UUID; holds only players whose line is currently decorated.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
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

            // Server re-sent its line for this player → that is the new base
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            class_1657 player = mc.field_1687.method_18470(id);
            // Players hidden from the local player (never the local player themselves) and
            // spectators get no status.
            boolean invisible = player != null && player != mc.field_1724
                    && player.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (player != null && player.method_7325());
            PlayerStatus status = !enabled || invisible || spectator ? PlayerStatus.NONE
                    : client.statusOf(id, now);

            if (status.isNone()) {
                // Writes the server's line back before forgetting the player, so no stale suffix
                // stays behind.
                if (entry != null) {
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // The stored base is cleaned, in case the server sent it back with our marker sibling
            // still attached.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            class_268 team = info.method_2955();
            // Combines the team and the visible text, so a change of team or of name text triggers
            // a redraw.
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            // Minute buckets: 59 s gives 0 and 60 s gives 1, so an idle timer refreshes the line
            // once a minute, not every tick.
            int idleBucket = status.idleSeconds() / 60;

            // Skips only when the status, minute, base and written object are all unchanged.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue; // decorated line untouched since last tick, nothing changed
            }
            if (entry == null) {
                entry = new Entry();
                // A new entry takes the unmodified current line as the server's base.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The base is copied before the suffix is added, so the stored serverBase is never
            // changed.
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
     * Strips our own marker sibling (or the plain-text tab marker) from the server's base line
     * and falls back to the team-formatted profile name if nothing was left.
     */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // The fallback is the profile name formatted by the player's team.
        class_2561 fallback = class_268.method_1142(info.method_2955(), class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) return fallback;
        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            // Our marker is recognised by the insertion tag on the last sibling. The line is then
            // rebuilt from the root text and style plus every other sibling.
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.method_10852(siblings.get(i));
                }
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // Plain-text line carrying the formatting-code marker
        String flat = serverBase.getString();
        // A plain-text line carrying the marker is handed to ServerDetector.stripTabMarker and
        // keeps the original style; if nothing is left, the fallback is used.
        if (flat.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(flat);
            return stripped.isEmpty() ? fallback : class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
        }
        // With no marker, the server's line is used unchanged.
        return serverBase;
    }
}
