/*
 * Each tick walks the connection's player list and sets every row's display name to a base name
 * followed by StatusText.tabSuffix, keeping per-UUID state in a static map. Each entry keeps the
 * name the row had before decoration and the exact component last written. A later replacement by
 * other code is spotted by reference and adopted as the new base. Rows are rewritten only when the
 * status, idle minute, team or base text changes; once a player has no status to show, the saved
 * base is written back and the entry dropped.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_18.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Appends a status suffix to the vanilla tab-list display name instead of replacing it. The name the row
 * had before is kept as the base and put back once the player no longer has a status to show.
 */
public final class TabListDecorator {

    /**
     * Insertion value looked for on the last sibling of a base name; a sibling carrying it is
     * stripped before the suffix is added.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        /**
         * Name the row showed before decoration, written back when the status goes away.
         */
        class_2561 serverBase;
        /**
         * Compared by reference with the row's current name to notice changes made by other code.
         */
        class_2561 decorated;
        /**
         * The last status, idle minute and base key together let a tick skip rows with nothing
         * new.
         */
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    /**
     * Static and unsynchronised; only tick and clear touch it.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<UUID, Entry>();

    private TabListDecorator() {}

    /** Drops the cached entries without touching the current rows. */
    public static void clear() {
        // Rows keep whatever names they show now; only the memory of their bases is lost.
        ENTRIES.clear();
    }

    /** Reconciles the tab-list display names with each player's current status. */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Without a connection, world or local player, all state is dropped and nothing else runs.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) continue;

            class_2561 current = info.method_2971();
            Entry entry = ENTRIES.get(id);
            if (entry != null && current != entry.decorated) {
                // Something else changed the row after us. Treat that new value as the base.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                // Forgetting the last status means this row won't be treated as up to date.
                entry.lastStatus = null;
            }

            class_1657 worldPlayer = mc.field_1687.method_18470(id);
            // Another player hidden from the local player counts as invisible; the local player's
            // own row never does.
            boolean invisible = worldPlayer != null && worldPlayer != mc.field_1724
                    && worldPlayer.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (worldPlayer != null && worldPlayer.method_7325());
            // A disabled setting, invisibility or spectator mode all force NONE, which restores
            // the base below.
            PlayerStatus status = enabled && !invisible && !spectator ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (entry != null) {
                    // Rows never decorated have no entry and are left untouched.
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // A saved base is preferred over the live name, which would already end with a suffix.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            class_268 team = info.method_2955();
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            // Whole idle minutes: 125 seconds gives 2, so an AFK row is rewritten once a minute
            // rather than every tick.
            int idleBucket = status.idleSeconds() / 60;
            // All four checks must hold to skip; the reference check also catches rows replaced
            // since the last write.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }
            if (entry == null) {
                entry = new Entry();
                // The raw current name is kept as the base, not the cleaned one, so restoring
                // gives back exactly what the row had.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            class_5250 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // Storing the same object that was written is what lets next tick's reference check
            // work.
            info.method_2962(decorated);
        }
    }

    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // Fallback is the profile name passed with the row's team to class_268.method_1142; it is
        // used when no usable base remains.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                new class_2585(Profiles.name(info.method_2966())));
        if (serverBase == null) return fallback;

        List<class_2561> siblings = serverBase.method_10855();
        // A base whose last sibling carries TAB_INSERTION_TAG is rebuilt from its own content and
        // style plus every sibling except that last one.
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.method_10852(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }

        String raw = serverBase.getString();
        // Otherwise a base holding this marker sequence goes through ServerDetector.stripTabMarker
        // and is rebuilt as one literal with only the outer style, so styling on its siblings is
        // lost.
        if (raw.contains("\u00A7r\u00A78\u00A7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : new class_2585(stripped).method_10862(serverBase.method_10866());
        }
        return serverBase;
    }
}
