/*
 * Keeps each player's TAB-list display name in step with their status on every tick, using a
 * per-UUID cache of the line it last set. The cache is compared by object identity with what the
 * PlayerInfo currently holds: a different object means the server replaced the name, which then
 * becomes the new base. When a player has no status, or is invisible or a spectator, the
 * remembered server name is put back and the entry is dropped. A line is rebuilt only when the
 * status, its idle minute, the team or the base text changes.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.Profiles;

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
 * Appends a player's status to their TAB-list row via
 * {@link PlayerInfo#setTabListDisplayName}, remembering the server's own
 * display name so it can be restored when the status goes away.
 */
public final class TabListDecorator {

    /** Insertion tag marking our part of a TAB line. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Per-player cache: the server's display name, the injected line, and the state it was built for. */
    private static final class Entry {
        /**
         * The name the server last set, restored when the status goes away, and possibly null.
         */
        Component serverBase;
        /**
         * The exact object passed to setTabListDisplayName. Its identity is how tick recognises
         * its own value.
         */
        Component decorated;
        /**
         * The status the line was built for. It is set to null when the server changes the base,
         * which forces a rebuild.
         */
        PlayerStatus lastStatus;
        /**
         * The idle minute the line was built for. It starts at -1, which no real idle minute
         * equals.
         */
        int lastIdleBucket = -1;
        /** Team name + cleaned base text the line was built from. */
        String lastBaseKey = "";
    }

    /**
     * There is an entry only for a player whose line is currently decorated. It is removed as soon
     * as that player's status is none.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /** Forget all cached entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Per-tick pass over the live player list: decorate players with a status
     * and restore the server's display name for those without one.
     */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Without a connection, level or local player the cache is simply dropped, and no names
        // are restored because there is no player list to write to.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);
            // Any value other than our own cached one came from the server -> new base.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }
            // No status for players invisible to us or in spectator mode.
            Player worldPlayer = mc.level.getPlayerByUUID(id);
            // The local player is never treated as invisible to themselves.
            boolean invisible = worldPlayer != null && worldPlayer != mc.player
                    && worldPlayer.isInvisibleTo(mc.player);
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.isSpectator());
            // With TAB_LIST off every status counts as none, so the next tick puts back the server
            // names of all decorated players.
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (entry != null) {
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }
            // Once a player is cached, the remembered server name is the base, because current may
            // be the decorated line from the previous tick.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            PlayerTeam team = info.getTeam();
            // The key combines the team name and the base text, so a team change or a new server
            // name triggers a rebuild.
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Whole idle minutes: 125 seconds is bucket 2, so a growing AFK time rebuilds the line
            // at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skip when nothing shown in the line has changed.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }
            if (entry == null) {
                entry = new Entry();
                // For a new entry the current name is still the server's own, so it is remembered
                // as the base.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The base is copied so the suffix is never appended onto the server's component.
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
     * The part of the displayed line that belongs to the server: a trailing
     * sibling tagged with {@link #TAB_INSERTION_TAG} or a server tab marker is
     * stripped; an empty remainder falls back to the team-formatted name.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // The team-formatted profile name, used when there is no usable server text.
        Component fallback = PlayerTeam.formatNameForTeam(
                info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fallback;

        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            // A trailing sibling with this insertion tag is dropped, and the rest is rebuilt from
            // the root's content and style plus the siblings before it.
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                MutableComponent trimmed = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) trimmed.append(siblings.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        String raw = serverBase.getString();
        // A name containing this marker sequence is rebuilt from its plain string with only the
        // root style, so the styles of its sibling parts are not kept.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback : Component.literal(stripped).setStyle(serverBase.getStyle());
        }
        // Returned unchanged when there is neither a tagged sibling nor the marker sequence.
        return serverBase;
    }

}
