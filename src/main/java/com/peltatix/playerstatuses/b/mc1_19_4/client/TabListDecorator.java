/*
 * Keeps tab-list names in step with player statuses on every tick: each listed player's name gets
 * StatusText.tabSuffix appended, the server-provided name is remembered per profile UUID in
 * ENTRIES, and that name is written back once the status turns empty. A server update is spotted
 * by reference: when the displayed name is not the exact object last set, the server replaced it
 * and it becomes the new base. Work is skipped while status, idle minute, team and base text are
 * all unchanged. The map is static and shared, and clear() or a missing connection, world or
 * player empties it.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_19_4.Profiles;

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
 * Appends each player's status suffix to their tab-list name, and restores the server's name
 * once the status goes away.
 */
public final class TabListDecorator {

    /* Insertion tag that marks a trailing sibling as our suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        // base = the last non-decorated server name
        class_2561 serverBase;
        // the name we last set; compared by reference to spot server updates
        class_2561 decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        /* Team name + base text the last decoration was built from; a change forces a rebuild
           even when the status is unchanged. */
        String lastBaseKey = "";
    }

    // Keyed by profile UUID.
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    /** Refreshes the decorated tab names of all listed players. */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Without a connection, world or local player the entries are dropped without writing any
        // names back.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }
        // The setting is read once per tick; turning it off sends every player down the restore
        // path below.
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) continue;

            class_2561 current = info.method_2971();
            Entry entry = ENTRIES.get(id);
            // A different object means the server set a new name; taking it as serverBase and
            // clearing lastStatus makes the sameState check below fail, so the name is decorated
            // again.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null; // server replaced the name: force a rebuild
            }

            // Players invisible to this viewer or spectating get no status.
            class_1657 worldPlayer = mc.field_1687.method_18470(id);
            // Invisibility is judged from the local player's view and never applies to the local
            // player's own entry.
            boolean invisible = worldPlayer != null && worldPlayer != mc.field_1724
                && worldPlayer.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219
                || (worldPlayer != null && worldPlayer.method_7325());
            // A disabled setting, an invisible player or a spectator all become NONE, so any name
            // set earlier is restored.
            PlayerStatus status = (!enabled || invisible || spectator)
                ? PlayerStatus.NONE : client.statusOf(id, now);

            if (status.isNone()) {
                if (entry != null) {
                    // Only players with an entry had their name changed, so only they get
                    // serverBase written back before the entry is removed.
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Decorate the last known server state, never our own previous suffix.
            class_2561 base =
                cleanServerBase(entry != null ? entry.serverBase : current, info);

            // Compare team name + the rendered base string; a mismatch forces a rebuild
            // from the fresh base.
            class_268 team = info.method_2955();
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            int idleBucket = status.idleSeconds() / 60; // idle time in whole minutes
            // All four must hold to skip: the same status state, the same idle minute (60 and 119
            // seconds both give 1), the same team and base key, and the name still being the
            // object set last.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue; // nothing changed
            }
            if (entry == null) {
                entry = new Entry();
                // A new entry records the undecorated current name first, so it can be restored
                // once the status clears.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }

            // The suffix is appended to a new component built from base; this exact object is
            // stored and set, and next tick's reference check compares against it.
            class_2561 decorated =
                base.method_27661().method_10852(StatusText.tabSuffix(status).method_27661()
                        .method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.method_2962(decorated);
        }
    }

    /**
     * Removes a suffix of ours from a server name: a trailing sibling carrying our insertion tag,
     * or legacy marker codes in the plain text. Falls back to the team-formatted profile name.
     */
    private static class_2561 cleanServerBase(
        class_2561 serverBase,
        class_640 info
    ) {
        // The fallback is the profile name wrapped in team formatting, used when there is no base
        // or stripping leaves nothing.
        class_2561 fallback =
            class_268.method_1142(info.method_2955(),
                class_2561.method_43470(Profiles.name(info.method_2966())));
        if (serverBase == null) return fallback;

        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            // Only the last sibling is checked; when it carries TAB_INSERTION_TAG, the name is
            // rebuilt from the root's content and style plus every sibling except that last one.
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                class_5250 base = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) base.method_10852(siblings.get(i));
                // A rebuild that renders empty falls back to the team-formatted profile name.
                return base.getString().isEmpty() ? fallback : base;
            }
        }

        // Names flattened to a single literal still carry our legacy marker codes;
        // stripping them recovers the server's own name.
        String raw = serverBase.getString();
        // Names without the marker sequence are returned unchanged; otherwise
        // ServerDetector.stripTabMarker removes it, and the result keeps the root style or falls
        // back when empty.
        if (!raw.contains("\u00a7r\u00a78\u00a7r")) return serverBase;
        String cleaned = ServerDetector.stripTabMarker(raw);
        return cleaned.isEmpty() ? fallback
            : class_2561.method_43470(cleaned).method_10862(serverBase.method_10866());
    }
}
