/*
 * Runs each tick over the player-list entries of method_1562, keeping one Entry per player UUID in
 * a static map. For each player it works out a status, forced to none when the setting is off or
 * the invisible or spectator checks hold. With no status it restores the remembered server name
 * and drops the entry; otherwise it sets the cleaned base name plus StatusText.tabSuffix.
 * Component identity against what was last set reveals when the server has rewritten a name, and
 * composing is skipped while status, idle minute, team and base text are unchanged. The map is
 * emptied by clear() and whenever method_1562, field_1687 or field_1724 is null.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_21_11.Profiles;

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
 * Appends status icons to tab-list display names, remembering the server's own name per
 * player so it can be restored, and recomposing only when the status or the base name changes.
 */
public final class TabListDecorator {
    /** Insertion tag identifying a sibling appended by this mod. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * One tracked player list entry; it exists only while that player shows a status.
     */
    private static final class Entry {
        /** The server's last base name, restored when the status clears. */
        class_2561 serverBase;
        /** The exact component this decorator last set; a change of identity in the entry
         *  means the server re-set the display name. */
        class_2561 decorated;
        /**
         * Set to null when the server rewrites the name, alongside re-capturing serverBase.
         */
        PlayerStatus lastStatus;
        /**
         * -1 can never equal idleSeconds() / 60 for a non-negative idle time, so the first
         * comparison always differs.
         */
        int lastIdleBucket = -1;
        /** Team name plus base text at compose time, so a base-only change recomposes. */
        String lastBaseKey = "";
    }

    /**
     * Only tick and clear touch this map; it lives across ticks and worlds until cleared.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Drop all tracked entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Entries are dropped without restoring names, since there are no list entries to write
        // back to.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }

        // Read once per tick; turning it off makes every status none, so decorated names are
        // restored on the next tick.
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) continue;

            class_2561 current = info.method_2971();
            // An identity change means the server just re-set the display name: forget the
            // remembered base so it is re-captured from the live value, and recompose.
            Entry entry = ENTRIES.get(id);
            // This is a reference comparison on purpose: a new component with identical text still
            // counts as a server rewrite.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            // The entity may be null, in which case invisible is false and spectator depends only
            // on the game-mode check.
            class_1657 entity = mc.field_1687.method_18470(id);
            boolean invisible = entity != null && entity != mc.field_1724 && entity.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (entity != null && entity.method_7325());

            PlayerStatus status = (!enabled || invisible || spectator)
                    ? PlayerStatus.NONE : client.statusOf(id, now);

            if (status.isNone()) {
                if (entry != null) {
                    // Players with no entry were never decorated and are left untouched.
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Re-compose only on a state change (status / idle minute / team / base text),
            // not every tick.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            class_268 team = info.method_2955();
            // Example key: a team string "red" and base "Alex" give "red|Alex".
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            // Integer division: 125 idle seconds gives bucket 2, so the idle text recomposes at
            // most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // All four must hold to skip; any one changing forces a recompose.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) continue;
            // A new entry captures the live name, before any decoration, as the base to restore
            // later.
            if (entry == null) {
                entry = new Entry();
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }

            // Copy first: cleanServerBase may hand back the server's component itself.
            class_2561 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            // Storing the exact object set lets next tick's identity check tell this decorator's
            // writes from the server's.
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.method_2962(decorated);
        }
    }

    /** Strip a previously appended status suffix (tagged last sibling or the server tab marker)
     *  back to the server's own name, falling back to the team-formatted profile name. */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // Used when there is no base or when stripping leaves empty text.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) {
            return fallback;
        }
        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                // The root is rebuilt with its own style and every sibling except the tagged last
                // one, dropping only the appended suffix.
                class_5250 trimmed = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.method_10852(siblings.get(i));
                }
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        String raw = serverBase.getString();
        // The marker is removed by ServerDetector.stripTabMarker; the result becomes one literal
        // with the root style, so per-sibling styles are lost.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : class_2561.method_43470(stripped).method_10862(serverBase.method_10866());
        }
        // The server's own component is returned unchanged, which is why tick copies it before
        // appending.
        return serverBase;
    }
}
