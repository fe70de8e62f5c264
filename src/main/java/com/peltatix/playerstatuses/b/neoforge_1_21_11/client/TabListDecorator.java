/*
 * Keeps each online player's tab-list display name equal to a base name plus the status suffix,
 * writing only when something visible has changed. tick walks the online players on every call,
 * using a static map keyed by player id. The map remembers the base the suffix was appended to and
 * the exact component last written; a reference mismatch with the live display name means it was
 * replaced since. Players whose status becomes none get their base written back and are dropped
 * from the map. The map is emptied by clear and by tick itself whenever there is no connection,
 * level or player.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_21_11.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Appends a status suffix (see {@link StatusText#tabSuffix}) to each player's tab-list entry.
 *
 * <p>Per entry a fingerprint of the last write is kept: the status, the idle minute, the
 * team name + base string, and the component that was written. If all of them still match,
 * the entry is skipped, so the component rebuild and the {@code setTabListDisplayName}
 * call only happen when something changed.</p>
 *
 * <p>If the tab display name was changed by someone else since the last write, that new
 * value becomes the server base that the suffix is appended to.</p>
 */
public final class TabListDecorator {

    /** Insertion tag that marks a trailing suffix run to be stripped from the server base. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private TabListDecorator() {}

    /**
     * Per-entry memo of what was last decorated. Cleared by {@link #clear()} so a
     * fresh join starts clean instead of replaying stale fingerprints.
     */
    private static final class Entry {
        Component serverBase;        // last-known server-side display name (pre-suffix)
        Component decorated;         // base + suffix — what was written last
        PlayerStatus lastStatus;     // status at last write
        int lastIdleBucket = -1;     // idleSeconds/60 at last write (drives the dur text)
        String lastBaseKey = "";     // team name + base.getString() at last write
    }
    /**
     * Holds entries only for players whose last write carried a suffix; removing an entry goes
     * together with restoring that player's base.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    /** Reset so a fresh join repaints from scratch instead of skipping every entry. */
    public static void clear() { ENTRIES.clear(); }

    /** Apply the suffix to every tab-entry whose status would render. Cheap when nothing to do. */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        if (conn == null || mc.level == null || mc.player == null) {
            // No connection → nothing to repaint; drop stale entries so the next session
            // starts from the server state.
            ENTRIES.clear();
            return;
        }

        // With the tab setting off, every status counts as none, so each decorated row gets its
        // base back on the next tick.
        boolean wantTab = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component current = info.getTabListDisplayName();

            Entry entry = ENTRIES.get(id);
            // If the tab display name is not the one written last, it was replaced since;
            // take it as the new server base and force a rewrite.
            if (entry != null && current != entry.decorated) {
                // This is a reference check, not equals: any newly built component counts as a
                // replacement even if its text matches. lastStatus is cleared, and because current
                // no longer matches decorated, the skip test below fails and the row is rewritten
                // on the new base.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            Player target = mc.level.getPlayerByUUID(id);
            // Hide if this player is invisible to us or in spectator mode.
            boolean invisible = target != null && target != mc.player && target.isInvisibleTo(mc.player);
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (target != null && target.isSpectator());
            PlayerStatus status = (!wantTab || invisible || spectator)
                    ? PlayerStatus.NONE : client.statusOf(id, now);
            if (status.isNone()) {
                if (entry != null) {
                    // Restores the remembered base. A player who was never decorated gets no write
                    // at all.
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }
            // Base name without any previous suffix run.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            // baseKey captures the team name + visible base, so the row follows team changes
            // even while the status stays the same.
            PlayerTeam team = info.getTeam();
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Idle minute bucket: 0 s and 59 s both give 0, and 60 s gives 1. This term alone
            // forces at most one rewrite per idle minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skip when the status, the displayed idle minute, the base and the live tab
            // entry all match what was last written.
            if (entry != null
                    && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) continue;

            // A new entry takes the live name as its base before any suffix has been written.
            if (entry == null) { entry = new Entry(); entry.serverBase = current; ENTRIES.put(id, entry); }
            // base is copied so that appending the suffix changes neither the remembered base nor
            // the live component.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // decorated is stored before the write so the next tick can recognise its own
            // component by identity.
            info.setTabListDisplayName(decorated);
        }

    }

    /** Base name with any trailing {@link #TAB_INSERTION_TAG} run stripped, else team-formatted fallback. */
    private static Component cleanServerBase(Component current, PlayerInfo info) {
        // Fallback name: the profile name formatted for the player's team. It is used when there
        // is no base or when stripping leaves nothing.
        Component originalName = PlayerTeam.formatNameForTeam(
                info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (current == null) return originalName;
        List<Component> sibs = current.getSiblings();
        if (!sibs.isEmpty()) {
            Component tail = sibs.get(sibs.size() - 1);
            if (TAB_INSERTION_TAG.equals(tail.getStyle().getInsertion())) {
                // plainCopy keeps the root content without its siblings. The root style is put
                // back and every sibling except the tagged last one is re-appended. Only the final
                // sibling is checked, so a tagged run anywhere else stays in place.
                MutableComponent stripped = current.plainCopy().setStyle(current.getStyle());
                for (int i = 0; i < sibs.size() - 1; i++) stripped.append(sibs.get(i));
                return stripped.getString().isEmpty() ? originalName : stripped;
            }
        }
        // Fallback: the base may contain the §r§8§r tab marker as plain text; strip it
        // via ServerDetector, which owns the format.
        String s = current.getString();
        // Text fallback: the rebuilt literal keeps only the root style, so sibling styling is
        // lost.
        if (s.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(s);
            return stripped.isEmpty() ? originalName
                    : Component.literal(stripped).setStyle(current.getStyle());
        }
        // No tagged run and no marker, so the live name is already the base.
        return current;
    }

}
