/*
 * Keeps tab-list names decorated with each player's status suffix. tick runs repeatedly and
 * tracks, per UUID, the name the server sent and the Component it last wrote. The identity of that
 * written Component is how a later server update is recognised, since any other instance counts as
 * a new server base. No suffix is shown when the setting is off or for invisible or spectating
 * players, and the server name is put back once a decorated player has no status. The static map
 * is shared client state, emptied by clear or when there is no connection, level or player.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.Profiles;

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
 * Appends the status suffix to the server-provided tab-list name of players
 * who carry one, and restores the server's name when the status goes away.
 * The server base is cached per player and only re-decorated when the base,
 * team, status or idle minute changes.
 */
public final class TabListDecorator {
    /** Tags the Component insertion of our appended suffix. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player cache: the server base and our last decoration of it. */
    private static final class Entry {
        Component serverBase;          // server-provided display name
        Component decorated;           // what we last set
        PlayerStatus lastStatus;
        /**
         * -1 until the first decoration is recorded.
         */
        int lastIdleBucket = -1;
        /** Team name + cleaned base the decoration was built from. */
        String lastBaseKey = "";
    }

    /**
     * Holds entries only for players currently decorated; an entry is removed when its player's
     * status ends.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Nothing can be decorated without a connection, level and player, so the cache is dropped
        // and stale bases are never restored into a later session.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component name = info.getTabListDisplayName();

            Entry entry = ENTRIES.get(id);
            // A name we didn't set came from the server: re-cache it as the base.
            if (entry != null && name != entry.decorated) {
                entry.serverBase = name == null ? null : cleanServerBase(name, info);
                // Clearing lastStatus makes sameState fail below, forcing a rebuild on top of the
                // new base.
                entry.lastStatus = null;
            }

            // Players the local player can't see, and spectators, get no suffix.
            Player worldPlayer = mc.level.getPlayerByUUID(id);
            // The local player is never treated as vanished.
            boolean vanished = worldPlayer != null && worldPlayer != mc.player
                    && worldPlayer.isInvisibleTo(mc.player);
            boolean spectating = info.getGameMode() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.isSpectator());
            PlayerStatus status = enabled && !vanished && !spectating
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                // Restore the server's name if we had decorated it.
                if (entry != null) {
                    // Puts back the cached server base, which is null when the server sent no
                    // display name.
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // An existing entry uses its cached base; on a first sighting the current name is
            // cleaned, in case it already carries a suffix.
            Component base = cleanServerBase(entry != null ? entry.serverBase : name, info);
            PlayerTeam team = info.getTeam();
            // The key joins the team name and the base's plain text, so a team change or renamed
            // base forces a rebuild even when the status is unchanged.
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Rebuild once per idle minute so the idle duration in the suffix stays current.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket) {
                // Nothing changed: skip unless the team/base or the shown name differs.
                if (baseKey.equals(entry.lastBaseKey) && name == entry.decorated) continue;
            }

            // A new entry records the raw name as it was seen, before cleaning, as the server base
            // to restore later.
            if (entry == null) {
                entry = new Entry();
                entry.serverBase = name;
                ENTRIES.put(id, entry);
            }
            // copy() leaves the cleaned base untouched; this new instance becomes entry.decorated
            // so the next tick recognises it as ours.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * The server-provided display name with any suffix of ours removed,
     * either cut at its tagged insertion or stripped at the tab marker.
     * Falls back to the team-formatted profile name when nothing is left.
     */
    private static Component cleanServerBase(Component name, PlayerInfo info) {
        // Fallback is the profile name formatted for the player's team, used when there is no name
        // or cleaning leaves nothing.
        Component spectatorFallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        if (name == null) return spectatorFallback;
        List<Component> siblings = name.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // A last sibling whose insertion equals TAB_INSERTION_TAG is treated as our suffix and
            // dropped.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // plainCopy keeps the root text without siblings; the root style is restored, then
                // every sibling except the last is re-appended.
                MutableComponent base = name.plainCopy().setStyle(name.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) base.append(siblings.get(i));
                return base.getString().isEmpty() ? spectatorFallback : base;
            }
        }
        String s = name.getString();
        // Otherwise, a name containing this marker sequence is cut by
        // ServerDetector.stripTabMarker and rebuilt as a single literal with the root style, so
        // sibling styles are lost.
        if (s.contains("\u00a7r\u00a78\u00a7r")) {
            String base = ServerDetector.stripTabMarker(s);
            return base.isEmpty() ? spectatorFallback : Component.literal(base).setStyle(name.getStyle());
        }
        // A name with neither form is returned unchanged.
        return name;
    }
}
