/*
 * Keeps each tab-list display name in step with its player's status by rewriting PlayerInfo
 * display names whenever tick runs. ENTRIES remembers, per player UUID, the server's own name and
 * the exact component last written; comparing by identity against that component tells a
 * server-side rename apart from our own decoration. A name is only rebuilt when the status, the
 * idle minute, the team or base text, or the live component changed. When the status becomes NONE,
 * the captured server name is written back and the entry is dropped.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_19.Profiles;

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
 * Client side of the tab-list status: appends each player's status suffix to their tab-list display name,
 * and restores the captured server name once the status goes away.
 */
public final class TabListDecorator {
    private TabListDecorator() {}

    /** Per-player decoration state. */
    private static final class Entry {
        /** The server's display name for this entry, restored when the decoration is removed. */
        Component serverBase;
        /** The exact Component we last wrote; a different instance means the name was replaced. */
        Component decorated;
        /** The status whose suffix is currently applied (null = re-decorate). */
        PlayerStatus lastStatus;
        /** The idle minute the suffix was last composed for, so the elapsed time refreshes each minute. */
        int lastIdleBucket = -1;
        /** The team name + cleaned base the suffix was last composed from. */
        String lastBaseKey = "";
    }

    /**
     * Only players currently carrying a suffix have an entry; an entry is removed as soon as that
     * player's suffix goes away.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    /** Insertion tag that marks a trailing status-suffix sibling, so it can be stripped to recover the base. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Drops all managed entries without touching live PlayerInfos. */
    public static void clear() { ENTRIES.clear(); }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.m_91403_();
        // With no connection, level or local player, all entries are dropped without writing any
        // name back.
        if (conn == null || mc.f_91073_ == null || mc.f_91074_ == null) { clear(); return; }
        boolean tabEnabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.m_105142_()) {
            // PlayerInfos whose profile yields no UUID are skipped and never decorated.
            UUID id = Profiles.id(info.m_105312_());
            if (id == null) continue;
            Component current = info.m_105342_();
            Entry e = ENTRIES.get(id);
            // The display name is no longer the one we wrote: take it as the new server base.
            if (e != null && current != e.decorated) {
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null; // force re-decoration
            }
            // Players invisible to us and spectators get no suffix.
            Player worldPlayer = mc.f_91073_.m_46003_(id);
            // The local player is never counted as invisible, so its own entry can still carry a
            // suffix.
            boolean invisible = worldPlayer != null && worldPlayer != mc.f_91074_
                    && worldPlayer.m_20177_(mc.f_91074_);
            boolean spectator = info.m_105325_() == GameType.SPECTATOR
                    || worldPlayer != null && worldPlayer.m_5833_();
            // A disabled tab list is treated exactly like a NONE status, so turning TAB_LIST off
            // restores every captured name on the next tick.
            PlayerStatus suffixStatus = tabEnabled && !invisible && !spectator
                    ? client.statusOf(id, now)
                    : PlayerStatus.NONE;
            if (suffixStatus.isNone()) {
                if (e != null) {
                    // Hand back exactly the base we captured.
                    info.m_105323_(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }
            // An existing entry cleans its stored serverBase and a new one cleans the live name.
            // Either way, a leftover suffix or tab marker is stripped before the new suffix is
            // appended.
            Component servingBase = cleanServerBase(e != null ? e.serverBase : current, info);

            // Re-apply the suffix only when the status, the idle minute, the base or the written name changed.
            PlayerTeam team = info.m_105340_();
            // The team name is part of the key, so a team change recomposes the name even when the
            // base text stays the same.
            String baseKey = (team != null ? team.m_5758_() : "") + "|" + servingBase.getString();
            int bucket = suffixStatus.idleSeconds() / 60; // elapsed time refreshes on a minute boundary
            // For example, 119 seconds idle is bucket 1 and 120 is bucket 2, so an elapsed time in
            // the suffix is recomposed once per minute rather than on every tick.
            if (e == null || !suffixStatus.sameState(e.lastStatus) || bucket != e.lastIdleBucket
                    || !baseKey.equals(e.lastBaseKey) || current != e.decorated) {
                // A new entry captures the live name as serverBase before the first write; that is
                // the component restored later.
                if (e == null) { e = new Entry(); e.serverBase = current; ENTRIES.put(id, e); }
                // Append the suffix as a sibling of a copy of the base.
                Component decorated = servingBase.m_6881_().m_7220_(StatusText.tabSuffix(suffixStatus)
                        .m_6881_().m_130938_(s -> s.m_131138_(TAB_INSERTION_TAG)));
                // decorated keeps the exact instance passed to m_105323_, which the identity check
                // at the top of the loop compares against on later ticks.
                e.decorated = decorated; e.lastStatus = suffixStatus; e.lastIdleBucket = bucket; e.lastBaseKey = baseKey;
                info.m_105323_(decorated);
            }
        }
    }

    /**
     * Recover a clean base name: drops a trailing status-suffix sibling or the tab marker, and falls back to
     * the team-formatted profile name when there is no name or nothing is left.
     */
    private static Component cleanServerBase(Component source, PlayerInfo info) {
        // The fallback is built up front from the team and the profile name, and is returned when
        // the source is null or the cleaned text would be empty.
        Component fallback = net.minecraft.world.scores.PlayerTeam.m_83348_(info.m_105340_(),
                Component.m_237113_(Profiles.name(info.m_105312_())));
        if (source == null) return fallback;

        // Only the last sibling can be our suffix.
        List<Component> siblings = source.m_7360_();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.m_7383_().m_131189_())) {
                // Rebuilds the component from m_6879_ with the source's own style, then adds every
                // sibling except the tagged last one.
                MutableComponent trimmed = source.m_6879_().m_6270_(source.m_7383_());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.m_7220_(siblings.get(i));
                }
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        String raw = source.getString();
        // Otherwise the flattened text is searched for the tab marker sequence. When it is found,
        // ServerDetector.stripTabMarker removes it and the result becomes a single literal that
        // carries only the source's top-level style.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback : Component.m_237113_(stripped).m_6270_(source.m_7383_());
        }
        // A source with neither the tagged sibling nor the marker is returned as it is.
        return source;
    }
}
