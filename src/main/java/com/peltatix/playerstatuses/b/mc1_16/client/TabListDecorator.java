/*
 * Adds each player's status to their name in the client's Tab list, once per client tick. For
 * every list entry it works out the status, restores the server name when there is nothing to
 * show, and otherwise rebuilds "clean base + `StatusText.tabSuffix`". `ENTRIES` holds, per player
 * id, the server name and the exact component last set. A difference in object identity shows that
 * something else replaced the name. The cached status, idle minute and base key skip the rebuild
 * when nothing that shows has changed.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_16.Profiles;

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
 * Appends each player's status suffix to their entry in the client's player
 * list (Tab), keeping the base name the server gives (team prefix and colors).
 *
 * Only entries with a non-neutral status are touched; when the status clears,
 * the player becomes invisible or a spectator, or the option is turned off,
 * the original name is restored and the entry is forgotten.
 *
 * The decorated component is only reapplied when the status, the idle minute,
 * the team or the base text change, or when the server replaced the name.
 */
public final class TabListDecorator {
    /**
     * Style insertion that marks a sibling appended to a Tab name; such a trailing
     * sibling is stripped from the server base before decorating.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** State of one touched entry: original name + the last decorated one we applied. */
    private static final class Entry {
        class_2561 serverBase;      // original name from the server
        class_2561 decorated;       // ours, in display
        PlayerStatus lastStatus;    // to detect status change
        /**
         * Starts at -1, so a new entry never matches on its first comparison.
         */
        int lastIdleBucket = -1;    // idle time in whole minutes
        String lastBaseKey = "";    // "team|baseText": base change without status change
    }

    /**
     * Keyed by profile id and touched only from `tick` and `clear`. It holds only entries whose
     * name was decorated.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    private TabListDecorator() {}

    /** Forgets all tracked entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Call each client tick. */
    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Without a connection, a world or a local player there is no list to restore, so the
        // state is just dropped.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }

        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            // Entries whose profile gives no id are never decorated or tracked.
            if (id == null) continue;

            class_2561 current = info.method_2971();

            // The server replaced the name: take it as the new base.
            Entry prev = ENTRIES.get(id);
            // The check is by identity because the stored `decorated` is the exact object set on
            // the entry. Any other object means the name was set from outside. It is taken as the
            // new base, and the status cache is cleared so that the entry is decorated again.
            if (prev != null && current != prev.decorated) {
                prev.serverBase = current == null ? null : cleanServerBase(current, info);
                prev.lastStatus = null;
            }

            // Players invisible to us or in spectator get no decoration; a previously
            // decorated entry gets its server name back and is forgotten.
            class_1657 playerInWorld = mc.field_1687.method_18470(id);
            // The local player never counts as vanished, even when invisible.
            boolean vanished = playerInWorld != null && playerInWorld != mc.field_1724
                    && playerInWorld.method_5756(mc.field_1724);
            boolean spectatorMode = info.method_2958() == class_1934.field_9219
                    || (playerInWorld != null && playerInWorld.method_7325());
            // A disabled option, a hidden player and a spectator all count as having no status, so
            // they all go through the restore branch below.
            PlayerStatus st = (!enabled || vanished || spectatorMode)
                    ? PlayerStatus.NONE : client.statusOf(id, now);
            if (st.isNone()) {
                if (prev != null) {
                    // Puts back the stored server name exactly as it was, then forgets the entry,
                    // so the next status starts from the server name again.
                    info.method_2962(prev.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Once an entry exists, `current` is our own decorated text, so the stored server name
            // is cleaned instead.
            class_2561 base = cleanServerBase(prev != null ? prev.serverBase : current, info);

            // Team name plus base text, so a base change without a status change still redecorates.
            class_268 team = info.method_2955();
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();

            // The idle time rounds down to whole minutes: 119 s gives bucket 1 and 120 s gives
            // bucket 2, so the idle text is redrawn at most once a minute.
            int idleBucket = st.idleSeconds() / 60;
            // The work is skipped only if status, idle minute, team and base text all match the
            // last run and the entry still holds our own component.
            if (prev != null && st.sameState(prev.lastStatus)
                    && idleBucket == prev.lastIdleBucket
                    && baseKey.equals(prev.lastBaseKey)
                    && current == prev.decorated) {
                continue; // same as the last one we applied: leave the entry untouched
            }

            if (prev == null) {
                prev = new Entry();
                // For a new entry, `current` is still the name the server set, so it becomes the
                // base that is restored later.
                prev.serverBase = current;
                ENTRIES.put(id, prev);
            }

            // Appends to a copy of the base, so the stored server name stays free of the suffix.
            class_2561 decorated = base.method_27661().method_10852(StatusText.tabSuffix(st)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            prev.decorated = decorated;
            prev.lastStatus = st;
            prev.lastIdleBucket = idleBucket;
            prev.lastBaseKey = baseKey;
            info.method_2962(decorated);
        }
    }

    /**
     * Base to decorate. A trailing sibling tagged with {@link #TAB_INSERTION_TAG} is
     * removed, keeping the base's own style; a plain-text marker "§r§8§r" is stripped
     * via {@link ServerDetector#stripTabMarker}. When nothing remains (or there is no
     * base), the bare profile name formatted with the player's team is used.
     */
    private static class_2561 cleanServerBase(class_2561 serverBase, class_640 info) {
        // The fallback is the profile name with the entry's team formatting. It is used when there
        // is no base or when cleaning leaves no text.
        class_2561 fallback = class_268.method_1142(info.method_2955(),
                new class_2585(Profiles.name(info.method_2966())));
        if (serverBase == null) return fallback;
        List<class_2561> siblings = serverBase.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            // insertion may be null: compare from the constant side
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                // Rebuilds the base from its own content and style, adding every sibling except
                // the last. For example, "Steve" with a tagged last sibling becomes "Steve" again.
                class_5250 restored = serverBase.method_27662().method_10862(serverBase.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) restored.method_10852(siblings.get(i));
                return restored.getString().isEmpty() ? fallback : restored;
            }
        }
        // Marker in plain text: strip it and keep the style of the base.
        String raw = serverBase.getString();
        // In the plain-text case, the whole visible string is stripped and put into a single
        // literal with the base's style, so the styles of the siblings are not kept.
        if (raw.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : new class_2585(stripped).method_10862(serverBase.method_10866());
        }
        // A base with neither a tag nor the marker is used as it is.
        return serverBase;
    }
}
