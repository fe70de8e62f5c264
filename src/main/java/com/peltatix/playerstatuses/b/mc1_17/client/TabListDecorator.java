/*
 * Rewrites tab-list display names to carry status suffixes. Each tick walks the connection's
 * player list, decides whether each player should show a status, and then rewrites, skips or
 * restores that entry's name. State lives in the static ENTRIES map keyed by profile id and
 * carries over between ticks. It is dropped when there is no connection, world or player, or when
 * clear is called. A rewrite happens only when the status, the idle minute, the team or the base
 * text changed.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.mc1_17.Profiles;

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

/** Client-local tab-list presenter: appends each player's status as a colored suffix after their
 * entry name.
 *
 * Entries are tracked per profile id, and the server-sent name is kept so it can be restored when
 * the status goes away. {@link #tick} also notices when the entry line differs from the last one it
 * set, and then adopts that line as the new base. */
public final class TabListDecorator {
    /** Style insertion tag marking the status suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player tracking. The reference held in decorated drives rewrite detection in tick.
     */
    private static final class Entry {
        /** The display name as the server sent it; restored when the status goes away. */
        class_2561 serverBase;
        /** Last line handed to the entry; a mismatch means something else rewrote the entry. */
        class_2561 decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /** Forget every tracked entry. */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(class_310 mc, StatusClient client, long now) {
        class_634 conn = mc.method_1562();
        // Without a connection, world or local player there is nothing to decorate, and entries
        // tracked from an earlier session are discarded.
        if (conn == null || mc.field_1687 == null || mc.field_1724 == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (class_640 info : conn.method_2880()) {
            UUID id = Profiles.id(info.method_2966());
            if (id == null) {
                continue; // no usable profile id
            }
            class_2561 current = info.method_2971();
            Entry entry = ENTRIES.get(id);
            // This is a reference comparison: a text object that looks equal but is a different
            // instance still counts as a rewrite by something else.
            if (entry != null && current != entry.decorated) {
                // Something else rewrote the entry line: adopt it as the new base.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                // Clearing lastStatus makes sameState fail below, so the new base gets decorated
                // again this tick.
                entry.lastStatus = null; // force a fresh evaluation of the write conditions
            }

            class_1657 worldPlayer = mc.field_1687.method_18470(id);
            // The local player is never treated as invisible. Other players count as invisible
            // when they are invisible to the local player.
            boolean invisible = worldPlayer != null && worldPlayer != mc.field_1724
                    && worldPlayer.method_5756(mc.field_1724);
            boolean spectator = info.method_2958() == class_1934.field_9219
                    || (worldPlayer != null && worldPlayer.method_7325());
            // A disabled setting, invisibility or spectator mode each force NONE, which takes the
            // restore path.
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? client.statusOf(id, now) : PlayerStatus.NONE;

            if (status.isNone()) {
                if (entry != null) {
                    // Puts back the stored server line and stops tracking the player. An untracked
                    // entry is left as it is.
                    info.method_2962(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // A tracked entry starts from its stored server base and a new one from the current
            // line. Either may still carry an earlier suffix, so it is cleaned first.
            class_2561 base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            class_268 team = info.method_2955();
            // Combines the team name with the base text, so a team change on its own forces a
            // rewrite.
            String baseKey = (team != null ? team.method_1197() : "") + "|" + base.getString();
            // Buckets are whole minutes: 119 s falls in bucket 1 and 120 s in bucket 2. So idling
            // alone rebuilds the suffix at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skips only when nothing visible would change and the entry still holds the exact
            // line set last time.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }
            if (entry == null) {
                entry = new Entry();
                // The raw current line is stored as the base to restore, not the cleaned one.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // Works on a copy of base so the suffix never lands on the stored server text.
            class_2561 decorated = base.method_27661().method_10852(StatusText.tabSuffix(status)
                    .method_27661().method_27694(s -> s.method_10975(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // The line was stored in decorated before being set, so the next tick can recognise
            // its own line by identity.
            info.method_2962(decorated);
        }
    }

    /** Recover the server-sent base from a possibly already-decorated entry line:
     *  - a trailing sibling carrying {@link #TAB_INSERTION_TAG} is dropped and the rest rebuilt;
     *  - a line containing the tab marker is stripped by {@link ServerDetector#stripTabMarker};
     *  - a missing or empty result falls back to the team-formatted profile name. */
    private static class_2561 cleanServerBase(class_2561 current, class_640 info) {
        // The team-formatted profile name, used whenever no usable base text is left.
        class_2561 fallback = class_268.method_1142(
                info.method_2955(), new class_2585(Profiles.name(info.method_2966())));
        if (current == null) {
            return fallback;
        }
        List<class_2561> siblings = current.method_10855();
        if (!siblings.isEmpty()) {
            class_2561 last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.method_10866().method_10955())) {
                // Copies the root's own content and style without its siblings, then re-adds every
                // sibling except the tagged last one.
                class_5250 base = current.method_27662().method_10862(current.method_10866());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    base.method_10852(siblings.get(i));
                }
                return base.getString().isEmpty() ? fallback : base;
            }
        }
        String raw = current.getString();
        // Only lines containing this marker sequence are stripped. The result keeps the root style
        // but becomes a single literal, so any per-sibling styles are lost.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : new class_2585(stripped).method_10862(current.method_10866());
        }
        // Any other line is taken as a plain server line and kept unchanged.
        return current;
    }
}
