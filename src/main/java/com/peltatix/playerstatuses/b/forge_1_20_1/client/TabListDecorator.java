/*
 * Keeps the tab-list display names of the connected players in step with their statuses. tick
 * walks every PlayerInfo and uses the static ENTRIES map, keyed by profile UUID, to remember the
 * name the server set and the exact component last written. Reference identity against that
 * component shows when something else has replaced the name. cleanServerBase produces the text to
 * decorate, and StatusText.tabSuffix supplies the suffix. clear empties the map, and tick also
 * empties it whenever m_91403_, f_91073_ or f_91074_ is null.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_20_1.Profiles;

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
 * Appends the status suffix to players' tab-list entries by rewriting each entry's tab-list
 * display name.
 *
 * <ul>
 *   <li>The server-authored name is remembered per player and restored once the status is gone.</li>
 *   <li>A display name that is no longer the instance we set is taken as the new server base.</li>
 *   <li>Statuses of players that are invisible to us or spectating are not shown.</li>
 *   <li>An entry is only rebuilt when the status, the idle minute, the team or the base text changes.</li>
 * </ul>
 */
public final class TabListDecorator {
    /** Insertion value that marks a status suffix sibling in a tab-list name. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player record; decorated is compared by reference (!=), not by equals, to spot a
     * replaced name.
     */
    private static final class Entry {
        Component serverBase;
        Component decorated;
        PlayerStatus lastStatus;
        /** {@code idle-seconds / 60}: the minute bucket the entry was decorated for, so idling
         *  rebuilds the entry at most once a minute. */
        int lastIdleBucket = -1;
        /** Team name plus the plain base text; a change forces a fresh decoration. */
        String lastBaseKey = "";
    }

    /**
     * An entry is removed only when its status turns NONE or the map is cleared; players who leave
     * the list keep their entry until then.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * time is passed through to client.statusOf for each player.
     */
    public static void tick(Minecraft mc, StatusClient client, long time) {
        ClientPacketListener connection = mc.m_91403_();
        if (connection == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            ENTRIES.clear();
            return;
        }
        // With TAB_LIST off every status becomes NONE, so each decorated entry gets its server
        // name back and is dropped.
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);

        for (PlayerInfo info : connection.m_105142_()) {
            UUID id = Profiles.id(info.m_105312_());
            // Players without a resolvable UUID are left untouched.
            if (id == null) continue;
            Component current = info.m_105342_();
            Entry entry = ENTRIES.get(id);

            // The skip test below also requires current == entry.decorated, so an entry whose name
            // was replaced is always redecorated this tick.
            if (entry != null && current != entry.decorated) {
                // The display name was replaced since we decorated it — keep it as the new origin
                // and decorate it again below.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            // No status for players that are invisible to us or spectating.
            Player worldPlayer = mc.f_91073_.m_46003_(id);
            // The local player never counts as invisible, and a player not loaded in the level has
            // a null worldPlayer and is not treated as invisible.
            boolean invisible = worldPlayer != null && worldPlayer != mc.f_91074_
                    && worldPlayer.m_20177_(mc.f_91074_);
            // Spectating is checked both through the list's game mode and through the world
            // entity, if one is loaded.
            boolean spectator = info.m_105325_() == GameType.SPECTATOR
                    || worldPlayer != null && worldPlayer.m_5833_();
            PlayerStatus status = enabled && !invisible && !spectator ? client.statusOf(id, time) : PlayerStatus.NONE;

            // With no entry the name was never decorated and is left as is; otherwise the
            // remembered base is restored before the entry is removed.
            if (status.isNone()) {
                if (entry != null) {
                    info.m_105323_(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // The remembered base is preferred over current, because current may be the decorated
            // name written earlier.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            PlayerTeam team = info.m_105340_();
            // Team "red" with base "Steve" gives "red|Steve"; with no team it is "|Steve".
            String identity = (team != null ? team.m_5758_() : "") + "|" + base.getString();
            // 59 seconds idle is bucket 0, 60 is 1, and 125 is 2, so the AFK time in the suffix
            // refreshes at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // All four conditions must hold to skip; any change in state, minute, team or base
            // text, or an outside replacement, rebuilds the name.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && identity.equals(entry.lastBaseKey) && current == entry.decorated) continue;

            if (entry == null) {
                entry = new Entry();
                // The raw current name, not the cleaned one, is stored and is what the NONE branch
                // later restores.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // A fresh component instance per change so the replaced-name check stays accurate.
            Component decorated = base.m_6881_().m_7220_(StatusText.tabSuffix(status).m_6881_()
                    .m_130938_(s -> s.m_131138_(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = identity;
            info.m_105323_(decorated);
        }
    }

    /**
     * The server-authored origin for reconstruction.
     *
     * <ol>
     *   <li>If the last sibling carries our insertion tag, it is trimmed off so markers never stack.</li>
     *   <li>Otherwise, if the plain text contains the raw tab marker, it is stripped via
     *       {@link ServerDetector#stripTabMarker}.</li>
     *   <li>A missing or emptied name falls back to the team-formatted profile name.</li>
     * </ol>
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Built before any check so every early return can use it.
        Component fallback = PlayerTeam.m_83348_(info.m_105340_(),
                Component.m_237113_(Profiles.name(info.m_105312_())));
        if (serverBase == null) return fallback;

        // Trimming rebuilds the name from the root copy from m_6879_, given the original root
        // style, plus every sibling except the last.
        List<Component> siblings = serverBase.m_7360_();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.m_7383_().m_131189_())) {
                MutableComponent trimmed = serverBase.m_6879_().m_6270_(serverBase.m_7383_());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.m_7220_(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        String plain = serverBase.getString();
        // Matching is on the flattened text; only the root style is reapplied to the stripped
        // string, so sibling formatting is not carried over.
        if (plain.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(plain);
            return stripped.isEmpty() ? fallback
                    : Component.m_237113_(stripped).m_6270_(serverBase.m_7383_());
        }
        // A name with neither marker is returned unchanged.
        return serverBase;
    }
}
