/*
 * Keeps each online player's tab-list row in step with their status by rewriting the row's display
 * name in place. tick walks the online players and keeps one Entry per decorated UUID in ENTRIES;
 * it rewrites the name only when the status, the idle minute, the team and base text, or the name
 * object itself has changed. Identity comparison against the last written component tells when the
 * server has replaced the name, and cleanServerBase strips any earlier suffix before a new one is
 * added. When a player's status becomes NONE, the saved server name is put back and the entry is
 * dropped; clear empties the whole cache.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.Profiles;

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
 * Appends each player's status to their existing row in the tab list, in place.
 * <p>
 * Only rows the server already sent are rewritten; when the status goes away (or the
 * player is invisible to us, or spectating, or the tab list option is off) the
 * server's own display name is put back.
 */
public final class TabListDecorator {
    /**
     * Only static state and helpers; no instances.
     */
    private TabListDecorator() {}

    /** Style insertion that marks a trailing sibling as this mod's suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player tab-list state. */
    private static final class Entry {
        /** What the server last sent. */
        Component serverBase;
        /** What we last wrote (base + suffix) -- compared by identity to notice server updates. */
        Component decorated;
        /**
         * Set to null when the server replaces the name.
         */
        PlayerStatus lastStatus;
        /**
         * The start value of -1 for the idle bucket is replaced on the first render.
         */
        int lastIdleBucket = -1;
        /** Team name + display name. */
        String lastBaseKey = "";

        Entry() {}
    }

    /**
     * Holds only players whose rows are currently decorated; entries are removed as soon as their
     * status becomes NONE.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Without a connection, a level or a player there are no rows to manage, so the cache is
        // simply dropped.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }

        // Read once per tick and applied to every row.
        boolean tabEnabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            // Rows whose profile gives no UUID are left alone.
            if (id == null) continue;

            Component tabName = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);
            // The name is no longer ours: the server sent a new one.
            if (entry != null && tabName != entry.decorated) {
                entry.serverBase = tabName == null ? null : cleanServerBase(tabName, info);
                entry.lastStatus = null;
            }

            // Other players invisible to us get no status; our own entry always does.
            Player p = mc.level.getPlayerByUUID(id);
            // A player not loaded in the level counts as visible; the local player is never hidden
            // from their own row.
            boolean invisibleToMe = p != null && p != mc.player && p.isInvisibleTo(mc.player);
            // Spectators are caught either by the game mode in the row or by the loaded entity.
            boolean spectating = info.getGameMode() == GameType.SPECTATOR
                || p != null && p.isSpectator();
            PlayerStatus status = (tabEnabled && !invisibleToMe && !spectating)
                ? client.statusOf(id, now) : PlayerStatus.NONE;

            // Hiding a status restores the server's name and forgets the entry; rows that were
            // never decorated are not touched.
            if (status.isNone()) {
                if (entry != null) {
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // A tracked row is rebuilt from the stored server base, and a new row from its current
            // name, never from the already decorated text.
            Component baseText = cleanServerBase(
                entry != null ? entry.serverBase : tabName, info);
            // Keyed by team and visible text, for example "red|Steve", so a team change or a new
            // base text forces a rewrite.
            String baseKey = (info.getTeam() != null
                ? info.getTeam().getName() : "") + "|" + baseText.getString();
            // Only re-render once per idle minute.
            int idleBucket = status.idleSeconds() / 60;
            if (entry == null || !status.sameState(entry.lastStatus)
                    || idleBucket != entry.lastIdleBucket
                    || !baseKey.equals(entry.lastBaseKey)
                    || tabName != entry.decorated) {
                if (entry == null) {
                    entry = new Entry();
                    // A first-time entry takes the current row name as the server's base.
                    entry.serverBase = tabName;
                    ENTRIES.put(id, entry);
                }
                // The suffix goes onto a copy, so the cleaned base is never changed.
                Component decorated = baseText.copy().append(StatusText.tabSuffix(status).copy()
                        .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
                entry.decorated = decorated;
                entry.lastStatus = status;
                entry.lastIdleBucket = idleBucket;
                entry.lastBaseKey = baseKey;
                info.setTabListDisplayName(decorated);
            }
        }
    }

    /**
     * The server's row with any previous status suffix taken off. Falls back to the
     * team-formatted profile name when there is no row or nothing is left.
     */
    private static Component cleanServerBase(Component base, PlayerInfo info) {
        // The fallback is the profile name formatted for the player's team.
        Component system = PlayerTeam.formatNameForTeam(
            info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (base == null) return system;
        List<Component> siblings = base.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // The suffix is recognised only as a last sibling whose style insertion equals
            // TAB_INSERTION_TAG.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // The suffix is the last sibling: rebuild the component without it.
                MutableComponent clean = base.plainCopy().setStyle(base.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) clean.append(siblings.get(i));
                return clean.getString().isEmpty() ? system : clean;
            }
        }
        // Text carrying the tab marker: strip it from the plain string.
        String plain = base.getString();
        // When the plain text holds this marker sequence, ServerDetector.stripTabMarker removes
        // it. The result keeps only the root style, because the siblings are flattened into one
        // literal.
        if (plain.contains("§r§8§r")) {
            String cleaned = ServerDetector.stripTabMarker(plain);
            return cleaned.isEmpty() ? system
                : Component.literal(cleaned).setStyle(base.getStyle());
        }
        // A name with no recognised suffix or marker is returned unchanged.
        return base;
    }
}
