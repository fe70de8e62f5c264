/*
 * Rewrites tab-list display names each tick, appending StatusText.tabSuffix to the name the server
 * sent for every player who has a visible status. A static map keyed by profile id remembers each
 * player's server name and the exact component last written. Comparing that component by identity
 * shows whether the server replaced the row since. A row is rebuilt only when its status, idle
 * minute, team or base text changes. When the status ends, the stored server name is put back and
 * the entry is dropped.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_17.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public final class TabListDecorator {
    /** Insertion tag that marks a status suffix as the last sibling of a display name. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player cache. serverBase is the name to restore, and decorated is the component last
     * written, compared by identity. The last status, idle minute and base key decide whether a
     * rewrite is needed.
     */
    private static final class Entry {
        Component serverBase;
        Component decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }
    /**
     * Entries persist across ticks until clear(), a missing connection, level or player, or a row
     * losing its status removes them.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() { ENTRIES.clear(); }

    public static void tick(Minecraft mc, StatusClient client, long nowMs) {
        ClientPacketListener conn = mc.m_91403_();
        // With no connection, level or player, the whole cache is dropped without restoring any
        // names.
        if (conn == null || mc.f_91073_ == null || mc.f_91074_ == null) { ENTRIES.clear(); return; }
        boolean tabEnabled = client.settings().get(ClientSettings.TAB_LIST);

        for (PlayerInfo pi : conn.m_105142_()) {
            UUID id = Profiles.id(pi.m_105312_());
            // Rows whose profile gives no id are left untouched.
            if (id == null) continue;
            Component live = pi.m_105342_();
            Entry e = ENTRIES.get(id);
            // Live != what we last wrote means the server pushed a fresh row. Re-snapshot
            // and drop the cached status key so we rebuild from the fresh base.
            if (e != null && live != e.decorated) {
                e.serverBase = live == null ? null : cleanServerBase(live, pi);
                e.lastStatus = null;
            }

            Player rp = mc.f_91073_.m_46003_(id);
            // The local player is excluded from the m_20177_ check, so your own row is not hidden
            // by it.
            boolean invisibleToUs = rp != null && rp != mc.f_91074_ && rp.m_20177_(mc.f_91074_);
            boolean spectator = pi.m_105325_() == GameType.SPECTATOR
                    || (rp != null && rp.m_5833_());
            // A disabled tab list, a hidden player or a spectator all count as no status, which
            // restores the row below.
            PlayerStatus st = (tabEnabled && !invisibleToUs && !spectator) ? client.statusOf(id, nowMs)
                                                                            : PlayerStatus.NONE;
            if (st.isNone()) {
                // Puts the saved server name back and forgets the player. Without an entry the row
                // was never decorated, so nothing is written.
                if (e != null) { pi.m_105323_(e.serverBase); ENTRIES.remove(id); }
                continue;
            }

            // The saved snapshot is cleaned rather than live when one exists, because live may
            // still carry this decorator's own suffix.
            Component base = cleanServerBase(e != null ? e.serverBase : live, pi);
            net.minecraft.world.scores.PlayerTeam t = pi.m_105340_();
            // Joins the team value from m_5758_ and the base text with "|", so a team change or a
            // renamed base forces a rewrite.
            String baseKey = (t != null ? t.m_5758_() : "") + "|" + base.getString();
            // Idle minutes: 59 seconds gives 0, and 60 to 119 gives 1, so the idle label is
            // rebuilt once a minute instead of every tick.
            int bucket = st.idleSeconds() / 60;
            // Skips only when nothing changed and the row still holds exactly the component
            // written last time.
            if (e != null && st.sameState(e.lastStatus) && bucket == e.lastIdleBucket
                    && baseKey.equals(e.lastBaseKey) && live == e.decorated) continue;

            if (e == null) {
                e = new Entry();
                e.serverBase = live;
                ENTRIES.put(id, e);
            }
            // The suffix is appended to a derived copy of base. The stored reference is what the
            // next tick compares live against.
            Component decorated = base.m_6881_().m_7220_(StatusText.tabSuffix(st).m_6881_()
                    .m_130938_(s -> s.m_131138_(TAB_INSERTION_TAG)));
            e.decorated = decorated;
            e.lastStatus = st;
            e.lastIdleBucket = bucket;
            e.lastBaseKey = baseKey;
            pi.m_105323_(decorated);
        }
    }

    /** Strip a prior status suffix from a server-sent display name. Two cases:
     *   1. The last sibling carries {@link #TAB_INSERTION_TAG} as its insertion; rebuild
     *      the name from the root and the remaining siblings.
     *   2. The text contains the tab marker; strip it as a plain string.
     *  Falls back to the team-formatted profile name when nothing is left. */
    private static Component cleanServerBase(Component live, PlayerInfo pi) {
        // Fallback is the profile name with the player's team formatting, used when no usable text
        // remains.
        net.minecraft.network.chat.Component fallback = net.minecraft.world.scores.PlayerTeam.m_83348_(pi.m_105340_(),
                new TextComponent(Profiles.name(pi.m_105312_())));
        if (live == null) return fallback;

        List<Component> kids = live.m_7360_();
        if (!kids.isEmpty()) {
            Component last = kids.get(kids.size() - 1);
            // Case 1: only the last sibling is checked, and it is dropped while the root style and
            // all earlier siblings are kept; for example, siblings a, b, suffix become a, b.
            if (TAB_INSERTION_TAG.equals(last.m_7383_().m_131189_())) {
                MutableComponent out = live.m_6879_().m_6270_(live.m_7383_());
                for (int i = 0; i < kids.size() - 1; i++) out.m_7220_(kids.get(i));
                return out.getString().isEmpty() ? fallback : out;
            }
        }

        String raw = live.getString();
        // Case 2 runs only when no tagged sibling was found.
        if (raw.contains("§r§8§r")) {
            String stripped = com.peltatix.playerstatuses.ServerDetector.stripTabMarker(raw);
            // The stripped text keeps only the root style; styles on siblings are lost.
            return stripped.isEmpty() ? fallback : new TextComponent(stripped).m_6270_(live.m_7383_());
        }
        // Names with neither tag nor marker are returned unchanged.
        return live;
    }
}
