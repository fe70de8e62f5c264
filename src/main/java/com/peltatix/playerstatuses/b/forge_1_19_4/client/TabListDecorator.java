/*
 * Each tick walks the client's player list, decides a status for each player, and writes that
 * player's tab display name as the cleaned server name plus StatusText.tabSuffix. A per-UUID Entry
 * in ENTRIES remembers the server's name and the exact Component last written; when the live name
 * is a different object, the server has replaced it. A player whose status becomes NONE gets the
 * server name back and loses its entry. The whole map is dropped when m_91403_, f_91073_ or
 * f_91074_ is null, or on clear. A rebuild is skipped while status, idle minute, team and base
 * text are unchanged.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_19_4.Profiles;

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
 * Adds the status suffix to tab-list entries by setting each player's tab display name to the
 * server's own name plus {@link StatusText#tabSuffix}. Skipped for players invisible to you,
 * spectators, and when the tab-list option is off; the server's name is restored when the
 * decoration is removed.
 *
 * <p>The server's display name is kept as the base so its styling rides through. Any prior mod
 * part (a last sibling tagged {@link #TAB_INSERTION_TAG}, or the flat {@code §r§8§r} tab marker)
 * is stripped from the base first. Cached per player and rebuilt only when one of its inputs
 * changes.
 */
public final class TabListDecorator {
    /** Insertion tag marking this mod's parts in a tab name. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        /** The server's own display name as last seen (may be null). */
        Component serverBase;
        /** What was last written to the tab display name (base + suffix). Compared by identity
         * against the live name; if the server set something else, {@link #serverBase} is
         * re-snapshotted. */
        Component decorated;
        /**
         * Null forces the next sameState check to fail, which rebuilds the name.
         */
        PlayerStatus lastStatus;
        /** Idle minutes at the last rebuild (-1 = none), so the suffix rebuilds once per minute
         * instead of every tick. */
        int lastIdleBucket = -1;
        /** Team name + base text the name was last built from. */
        String lastBaseKey = "";
    }

    /**
     * Keyed by profile UUID; it holds only players whose names are currently decorated.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /**
     * Drops every entry without restoring names; the next tick then treats each live name as the
     * server's own.
     */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.m_91403_();
        if (conn == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.m_105142_()) {
            UUID id = Profiles.id(info.m_105312_());
            // Players without a resolvable id are never decorated.
            if (id == null) {
                continue;
            }
            Component current = info.m_105342_(); // may be null
            Entry entry = ENTRIES.get(id);
            // Re-baseline only when the LIVE name differs from what we last wrote (the server set a
            // new name).
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info); // may be null
                entry.lastStatus = null; // force a rebuild.
            }
            Player worldPlayer = mc.f_91073_.m_46003_(id);
            // The local player is never counted as hidden from itself.
            boolean hiddenFromYou = worldPlayer != null && worldPlayer != mc.f_91074_
                    && worldPlayer.m_20177_(mc.f_91074_);
            boolean spectating = info.m_105325_() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.m_5833_());
            // Suppressed players are treated as having no status, which removes any decoration.
            PlayerStatus status = enabled && !hiddenFromYou && !spectating
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            // NONE covers a real lack of status and every suppressed case, so decoration is
            // removed in one place.
            if (status.isNone()) {
                if (entry != null) {
                    // Restores the stored server name, which may be null, and drops the entry so
                    // the next decoration snapshots a fresh base.
                    info.m_105323_(entry.serverBase); // back to the server's own name.
                    ENTRIES.remove(id);
                }
                continue;
            }
            // Compute the display base, stripped of any prior mod parts.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            // The team name is part of the key so a team change alone triggers a rebuild.
            PlayerTeam team = info.m_105340_();
            // For example, team "red" with base text "Name" gives "red|Name", and no team gives
            // "|Name".
            String baseKey = (team != null ? team.m_5758_() : "") + '|' + base.getString();
            // Whole minutes idle: 119 s gives 1 and 120 s gives 2, so the suffix text is rebuilt
            // once as each minute passes.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null && status.sameState(entry.lastStatus) && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey) && current == entry.decorated) {
                continue; // nothing changed.
            }
            if (entry == null) {
                entry = new Entry();
                // Nothing has been written for this player yet, so the live name is the server's
                // own.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // Copy of the base with the status suffix appended.
            Component decorated = base.m_6881_()
                    .m_7220_(StatusText.tabSuffix(status).m_6881_()
                            .m_130938_(s -> s.m_131138_(TAB_INSERTION_TAG)));
            // Stored before writing, so next tick's identity check matches this exact object.
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.m_105323_(decorated);
        }
    }

    /**
     * The name to decorate: the server's last-sent name, cleaned of a trailing mod part (a last
     * sibling carrying {@link #TAB_INSERTION_TAG}, split off while the siblings before it are kept)
     * or of the flat tab marker. A null or emptied name falls back to the profile name formatted
     * by the scoreboard team.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Team-formatted profile name, used when there's no usable server name
        Component fallback = PlayerTeam.m_83348_(info.m_105340_(),
                Component.m_237113_(Profiles.name(info.m_105312_())));
        if (serverBase == null) {
            return fallback;
        }
        // Examine the siblings
        List<Component> siblings = serverBase.m_7360_();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // A trailing sibling tagged with our insertion is a mod part: drop it
            if (TAB_INSERTION_TAG.equals(last.m_7383_().m_131189_())) {
                // The root keeps its own contents and style, and every sibling except the last is
                // appended back in order.
                MutableComponent trimmed = serverBase.m_6879_().m_6270_(serverBase.m_7383_());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.m_7220_(siblings.get(i));
                }
                // If trimming leaves no text, the team-formatted profile name is used.
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // Flat fallback: the tab marker inside the plain text; the stripped text keeps the base style.
        String raw = serverBase.getString();
        // Checked only when no tagged sibling was found. The rebuilt plain text keeps just the
        // root style, so sibling styling is lost on this path.
        if (raw.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : Component.m_237113_(stripped).m_6270_(serverBase.m_7383_());
        }
        return serverBase; // No mod part present
    }
}
