/*
 * Rewrites each tab-list entry's display name every tick so that it ends with StatusText.tabSuffix
 * of that player's status, and restores the remembered server name once the status is gone.
 * ENTRIES keeps, per UUID, the server base, the exact component last set, and the status, idle
 * minute and team/base key it was built from, so an entry is repainted only when one of them
 * changes. A live name that is not the same object as the one last set is taken to be a new server
 * base. An entry exists only while a status is painted.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_21_10.Profiles;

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
 * Tab-list decorator: appends the active status as a suffix to the player's existing tab-list
 * display name, without creating or modifying scoreboard teams. The server-set name is remembered
 * and restored when the status ends. Spectators, players invisible to us and a disabled tab-list
 * setting show no status.
 */
public final class TabListDecorator {
    private static final class Entry {
        class_2561 serverBase;     // last base name set by the server/team
        class_2561 decorated;      // what we put in the display name (to tell if external code has changed it)
        PlayerStatus lastStatus;   // last rendered status (to repaint on state change only)
        /**
         * This is -1 until the first paint, so the first comparison always leads to a paint.
         */
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    /**
     * The map is static and unsynchronized, so tick and clear are expected to run on the same
     * thread.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /** Insertion tag marking a sibling added by playerstatuses. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Forgets all entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Each client tick: decorate the tab list for tracked players with active statuses. */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 connection = mc.method_1562();
        // Without a connection, world or local player, entries are dropped without restoring
        // names, since there is nothing left to restore them on.
        if (connection == null || mc.field_1687 == null || mc.field_1724 == null) { ENTRIES.clear(); return; }

        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : connection.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) continue;

            class_2561 live = info.method_2971();
            Entry entry = ENTRIES.get(id);

            // If external code has changed our displayed name, the new name IS the current server
            // base: we record it and repaint any status of this player.
            if (entry != null && live != entry.decorated) {
                entry.serverBase = live == null ? null : cleanServerBase(live, info);
                entry.lastStatus = null;
            }
            // Spectators and players invisible to us show no status.
            class_1657 other = mc.field_1687.method_18470(id);
            // other is null when the player is not loaded in the world; then only the game-mode
            // test below can hide the status. The local player never counts as invisible.
            boolean invisibleToMe = other != null && other != mc.field_1724 && other.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219 || (other != null && other.method_7325());
            PlayerStatus status = (enabled && !invisibleToMe && !spectator)
                    ? client.statusOf(id, now) : PlayerStatus.NONE;

            // When the status ends, the stored base is put back; with no entry, nothing was ever
            // set, so the name is left alone.
            if (status.isNone()) {
                // Restore the server base and release the entry.
                if (entry != null) {
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Recover the clean base the server left, without our own decoration.
            class_2561 rawBase = entry != null ? entry.serverBase : live;
            class_2561 base = cleanServerBase(rawBase, info);
            // Team name plus base text: repaint when either changes.
            class_268 team = info.method_2955();
            // For example, this gives "<team>|Steve", or "|Steve" when there is no team.
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();

            // Idle time is shown per minute, so repaint only when the minute changes.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && live == entry.decorated) continue; // unchanged: no work.
            if (entry == null) {
                entry = new Entry();
                // A new entry remembers the undecorated live name, which is what gets restored
                // when the status ends.
                entry.serverBase = live;
                ENTRIES.put(id, entry);
            }
            class_2561 decoratedName = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decoratedName;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // The name is set last and the same object is stored in decorated, so the identity
            // check on the next tick sees no external change.
            info.method_2962(decoratedName);
        }
    }

    /**
     * Clean base name: drops a trailing sibling tagged with {@link #TAB_INSERTION_TAG}, or strips the
     * tab marker from the visible text. Falls back to the team-formatted profile name when the
     * display name is missing or nothing is left.
     */
    private static class_2561 cleanServerBase(class_2561 display, class_640 info) {
        // The fallback is the profile name formatted for the player's team by
        // class_268.method_1142.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                class_2561.method_43470(Profiles.name(info.method_2966())));
        if (display == null) return fallback;
        // Cut the sibling inserted by playerstatuses if it is left at the tail.
        // A different last sibling is kept intact.
        List<class_2561> siblings = display.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            // When the last sibling carries TAB_INSERTION_TAG, the name is rebuilt from the root
            // content with the root style plus every sibling except the last one.
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                class_5250 chopped = display.method_27662().method_10862(display.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) chopped.method_10852(siblings.get(i));
                return chopped.getString().isEmpty() ? fallback : chopped;
            }
        }
        // Otherwise strip the tab marker from the visible text, if present.
        String plain = display.getString();
        // If the plain text lacks this exact marker sequence, the component is returned unchanged,
        // with its styling intact.
        if (!plain.contains("\u00a7r\u00a78\u00a7r")) return display;
        String visible = ServerDetector.stripTabMarker(plain);
        // After stripping, the result is a single literal carrying only the root style, so
        // per-sibling styling is lost; empty text gives the fallback.
        return visible.isEmpty() ? fallback : class_2561.method_43470(visible).method_10862(display.method_10866());
    }
}
