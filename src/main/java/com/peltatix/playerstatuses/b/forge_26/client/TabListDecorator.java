/*
 * Each tick rewrites tab-list display names so they carry the status suffix, keeping one Entry per
 * player in a static map keyed by UUID. An entry holds the name to restore (serverBase) and the
 * exact component this class last set (decorated). A reference mismatch between them means
 * something else replaced the name, which then becomes the new base. Entries restore their base
 * and are dropped when the status becomes none; all of them are dropped on clear or when there is
 * no connection, level or player. The map is a plain HashMap, so every call must stay on one
 * thread.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_26.Profiles;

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
 * Appends the status suffix to players' Tab-list entries.
 *
 * <p>We track our own decorated components; when an entry's display-name component is replaced by
 * something else, that becomes the new server base and the suffix is applied again on top of it.
 */
public final class TabListDecorator {

    /** Click-insertion tag marking a trailing suffix sibling that gets stripped from the base. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player bookkeeping for a decorated tab entry. */
    private static final class Entry {
        /**
         * The name to put back when the status goes away; null when no display name was set.
         */
        Component serverBase;
        /**
         * The exact instance passed to setTabListDisplayName, compared by reference each tick.
         */
        Component decorated;
        PlayerStatus lastStatus;
        /**
         * Idle time in whole minutes at the last styling; -1 never matches a real bucket.
         */
        int lastIdleBucket = -1;
        /** team + display name of the base last styled — a drift forces a re-style. */
        String lastBaseKey = "";
    }

    /**
     * Static, so it outlives a connection unless clear() runs or tick finds no connection.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long nowMs) {
        ClientPacketListener conn = mc.getConnection();
        // With no connection, level or player nothing can be decorated, so stale entries are
        // dropped without restoring names.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean tabOn = client.settings().get(ClientSettings.TAB_LIST);

        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component current = info.getTabListDisplayName();

            Entry e = ENTRIES.get(id);
            // Reference comparison: even a component with identical text from elsewhere counts as
            // a replacement.
            if (e != null && current != e.decorated) {
                // Someone else replaced the name: take it as the new base and decorate again.
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                // Clearing the last status forces the rebuild further down.
                e.lastStatus = null;
            }

            // Players invisible to us or in spectator mode get no status in the tab list.
            Player live = mc.level.getPlayerByUUID(id);
            // The local player is never unseen. A player not loaded in the level can be hidden
            // only by the spectator game mode in the player info.
            boolean unseen = live != null && live != mc.player && live.isInvisibleTo(mc.player);
            boolean hidden = info.getGameMode() == GameType.SPECTATOR
                || (live != null && live.isSpectator());
            // A disabled option, an unseen player or a hidden player all collapse to NONE and take
            // the same path as having no status.
            PlayerStatus st = tabOn && !unseen && !hidden ? client.statusOf(id, nowMs) : PlayerStatus.NONE;
            if (st.isNone()) {
                if (e != null) {
                    // Puts back the stored name, which may be null, and forgets the player.
                    info.setTabListDisplayName(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Always rebuild off a server-authored base, never our own output.
            Component base = cleanServerBase(e != null ? e.serverBase : current, info);
            PlayerTeam team = info.getTeam();
            // Re-style whenever the team or the base's text changes too.
            String baseKey = (team == null ? "" : team.getName()) + "|" + base.getString();
            // Counts idle seconds in whole minutes, so a growing idle time causes at most one
            // rebuild per minute; 0 s and 59 s share bucket 0.
            int idleBucket = st.idleSeconds() / 60;
            // Skips only when status, minute, team-and-text key and displayed component are all
            // unchanged.
            if (e != null && st.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket
                    && baseKey.equals(e.lastBaseKey) && current == e.decorated) {
                continue;
            }
            if (e == null) {
                e = new Entry();
                // On first decoration, the name present now is what gets restored later.
                e.serverBase = current;
                ENTRIES.put(id, e);
            }

            Component decorated = base.copy().append(StatusText.tabSuffix(st).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            e.decorated = decorated;
            e.lastStatus = st;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * Returns the server's name component without a status suffix; falls back to the team-formatted
     * profile name when there is none or nothing is left after stripping.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Fallback name: the profile name formatted for the player's team.
        Component fresh = PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fresh;

        // Primary rule: drop a trailing sibling carrying our insertion tag.
        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // The suffix is recognised by the insertion tag on the last sibling; the root text and
            // style are kept together with all earlier siblings.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                MutableComponent base = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) base.append(siblings.get(i));
                // If stripping leaves no text, the team-formatted profile name is used instead.
                return base.getString().isEmpty() ? fresh : base;
            }
        }
        // Fallback: a plain-text tab marker between reset codes.
        String s = serverBase.getString();
        // The flat string loses sibling styling, so the stripped text gets only the root style.
        if (s.contains("\u00A7r\u00A78\u00A7r")) {
            s = ServerDetector.stripTabMarker(s);
            return s.isEmpty() ? fresh : Component.literal(s).setStyle(serverBase.getStyle());
        }
        return serverBase;
    }

}
