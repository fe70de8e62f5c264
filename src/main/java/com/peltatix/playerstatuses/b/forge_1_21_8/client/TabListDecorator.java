/*
 * Keeps each online player's tab-list display name decorated with a status suffix, reconciling all
 * players once per tick. tick detects server replacements of a name by comparing it to the exact
 * instance it last set. It works out the status, which is none when the tab list is off or the
 * player is hidden or spectating, then either restores the stored server name or sets base plus
 * StatusText.tabSuffix. cleanServerBase removes a leftover tagged suffix or tab marker from the
 * base so decorations never nest. ENTRIES is dropped whenever the connection, level or player is
 * missing.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_21_8.Profiles;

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
 * Appends the status suffix to tab-list entries via {@code PlayerInfo.setTabListDisplayName}.
 *
 * <p>The exact instance last set is remembered per player. If a later tick sees a different instance in
 * {@code getTabListDisplayName()}, the server has replaced the name; that value becomes the new base and the
 * suffix is applied again. When the status goes away, the stored server base is put back.
 */
public final class TabListDecorator {

    /** The {@code Component.insertion} tag that marks a sibling as this mod's tab suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player entry state. */
    private static final class Entry {
        /**
         * Null means no server-set name; cleanServerBase then falls back to the team-formatted
         * profile name.
         */
        Component serverBase;   // last-known server display name (may be null)
        Component decorated;    // the exact instance WE last set via setTabListDisplayName
        PlayerStatus lastStatus; // last-rendered status (null forces a redraw)
        /**
         * -1 differs from the bucket of any non-negative idle time, so the first comparison always
         * misses.
         */
        int lastIdleBucket = -1;
        /**
         * The team name and base text from the last decoration, joined by "|".
         */
        String lastBaseKey = "";
    }

    /**
     * Keyed by profile UUID. An entry exists only while that player shows a status.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    /**
     * Forgets all state without restoring any names.
     */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Per-tick reconciliation of every online player's tab-list name. */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // With no connection, level or player, state is dropped without touching any PlayerInfo.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean tabListOn = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            // Profiles without an id are skipped and never decorated.
            if (id == null) continue;

            // Distinguishes "ours" from "server refreshed" by instance identity.
            Component current = info.getTabListDisplayName();
            Entry e = ENTRIES.get(id);
            // Reference comparison on purpose: equals would mistake a server name with identical
            // text for ours. The new value becomes the base, and clearing lastStatus keeps the
            // fast path below from skipping the rebuild.
            if (e != null && current != e.decorated) { // server-side refresh of the base
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null;                   // force re-evaluation of the decoration
            }

            Player wp = mc.level.getPlayerByUUID(id);
            // Hidden means invisible to the local player (never the local player itself), or
            // spectating by game mode or by entity state.
            boolean hidden = (wp != null && wp != mc.player && wp.isInvisibleTo(mc.player))
                    || info.getGameMode() == GameType.SPECTATOR || (wp != null && wp.isSpectator());
            // The tab-list setting is read once per tick; when it is off or the player is hidden,
            // the status is NONE.
            PlayerStatus status = tabListOn && !hidden ? client.statusOf(id, now) : PlayerStatus.NONE;

            if (status.isNone()) {
                // The entry is removed after restoring, so a later status starts fresh from the
                // live name.
                if (e != null) { // restore the server's own name
                    info.setTabListDisplayName(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Base to decorate: the live value for a new entry, otherwise the stored server base,
            // so our own suffix never ends up inside the base.
            Component base = cleanServerBase(e == null ? current : e.serverBase, info);

            // Team name plus base text decide whether the decoration must be rebuilt.
            PlayerTeam team = info.getTeam();
            // Changes on a team switch or a base text change; e.g. team "red" with base "Steve"
            // gives "red|Steve".
            String baseKey = (team == null ? "" : team.getName()) + "|" + base.getString();
            // Integer division: 0–59 seconds is bucket 0 and 60–119 is bucket 1, so idle-time text
            // refreshes once per minute.
            int idleBucket = status.idleSeconds() / 60; // redraw at most once per idle minute
            // Skips only when the status state, idle bucket and base key are unchanged and our own
            // instance is still installed.
            if (e != null && status.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket
                    && baseKey.equals(e.lastBaseKey) && current == e.decorated) {
                continue; // our decoration is still live, no changes — fast path
            }

            if (e == null) {
                e = new Entry();
                // A new entry records the live name as the server base to restore later.
                e.serverBase = current; // the live value became the base
                ENTRIES.put(id, e);
            }

            // Clean base + fresh suffix.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            // The exact instance is stored so the next tick's identity check recognises it as
            // ours.
            e.decorated = decorated;
            e.lastStatus = status;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * Base name for one entry, with any status suffix or tab marker removed.
     *
     * @param serverBase the server's display name, or null
     * @param info       source for the team-formatted fallback name
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Fallback: the profile name formatted by the player's team.
        Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        // With no server name, the team-formatted profile name is used.
        if (serverBase == null) return fallback;
        List<Component> sib = serverBase.getSiblings();

        if (!sib.isEmpty()) {
            Component last = sib.get(sib.size() - 1);
            // Only the last sibling is checked. When its insertion equals the tag, the name is
            // rebuilt from the root's own content and style plus every earlier sibling.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                MutableComponent base = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < sib.size() - 1; i++) base.append(sib.get(i)); // drop only the tagged sibling
                // If stripping leaves no text, the fallback name is used instead.
                return base.getString().isEmpty() ? fallback : base;
            }
        }
        // Name carrying the tab marker: strip it and keep a plain base.
        if (serverBase.getString().contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(serverBase.getString());
            return stripped.isEmpty() ? fallback
                    : Component.literal(stripped).setStyle(serverBase.getStyle());
        }
        return serverBase; // marker-free server base — use as-is
    }
}
