/*
 * Runs once per tick over the client's online-player list, deciding for each entry whether it
 * carries a status suffix, and writing or restoring its tab-list display name. A static map keyed
 * by player id remembers the server's name, the component this code last set and the inputs it was
 * built from. Reference and value comparisons against that record decide whether to skip, rebuild
 * or restore. clear() or a missing connection, level or player empties the map, and entries are
 * dropped once their status goes away.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_21_5.Profiles;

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

// Client-local tab-list integration: appends the status suffix to the
// entries of players that have a status, and restores the server's name
// when the status or the toggle goes away.
//
// Changes are tracked per entry and only re-applied when the status, the
// idle time bucket (one-minute resolution), the team or the entry's
// display name actually change.
public final class TabListDecorator {

    // Style insertion marking a status suffix as the last sibling of a
    // tab entry name.
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private TabListDecorator() {
    }

    // Per-entry bookkeeping: the server-given base name and what we last
    // set, so an entry untouched since is skipped instead of rewritten
    // every tick.
    private static final class Entry {
        Component serverBase;     // the name the server set
        Component decorated;      // what we set; same reference means untouched
        PlayerStatus lastStatus;  // null forces a rebuild
        int lastIdleBucket;       // idle minutes the suffix last showed
        String lastBaseKey;       // team name + base text we built from

        Entry() { lastIdleBucket = -1; lastBaseKey = ""; }
    }

    /**
     * An id is added when a suffix is first applied and removed when its status becomes none.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    // Forgets all decorations so the next tick rebuilds them.
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient statuses, long now) {
        ClientPacketListener con = mc.getConnection();
        // Without a connection, level or player there is nothing to decorate, and the next session
        // starts with no remembered names.
        if (con == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = statuses.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : con.getOnlinePlayers()) {
            // Entries whose profile yields no id are never decorated.
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;

            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);
            // A display name other than our last decoration was set by the
            // server: take it as the new base and force the rebuild.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            // Players invisible to this client get no tab decoration.
            Player player = mc.level.getPlayerByUUID(id);
            // The local player never counts as invisible to itself.
            boolean invisible = player != null && player != mc.player
                    && player.isInvisibleTo(mc.player);
            // Spectators get no tab text either.
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (player != null && player.isSpectator());
            // With the toggle off, every entry is treated as status-less, which restores any
            // decorated names below.
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? statuses.statusOf(id, now) : PlayerStatus.NONE;

            if (status.isNone()) {
                // Restores the remembered server name and forgets the entry; entries never
                // decorated are left as they are.
                if (entry != null) {
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Build from the remembered server name, not from whatever the
            // entry shows now.
            Component serverBase = cleanServerBase(
                    entry != null ? entry.serverBase : current, info);
            PlayerTeam team = info.getTeam();
            // The key changes when the team or its base text changes, for example "red|Steve" to
            // "blue|Steve", which forces a rebuild.
            String baseKey = (team != null ? team.getName() : "")
                    + "|" + serverBase.getString();
            // The AFK idle time lives in the suffix and must count up.
            int idleBucket = status.idleSeconds() / 60;
            // Skipped only if the status, the minute bucket, the team and base key all match, and
            // the entry still holds the same component reference this code last set.
            boolean untouched = entry != null
                    && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated;
            if (untouched) continue;

            // A first-time entry stores the raw current name as serverBase; cleanServerBase is
            // applied afresh on every build.
            if (entry == null) {
                entry = new Entry();
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The suffix is appended to a copy, so the remembered server name is never modified.
            Component built = serverBase.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            entry.decorated = built;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.setTabListDisplayName(built);
        }
    }

    // The server's name without a status suffix: a tagged last sibling is
    // cut, a flat tab marker is stripped; an empty result falls back to
    // the team-formatted profile name.
    private static Component cleanServerBase(Component displayName, PlayerInfo info) {
        // Fallback: the profile name formatted by the entry's team, used when there is no display
        // name or the cleaned text is empty.
        Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        if (displayName == null) return fallback;
        List<Component> siblings = displayName.getSiblings();
        // A tagged last sibling marks a structured suffix: the name is rebuilt from its own
        // content and style plus every sibling except the last.
        if (!siblings.isEmpty()
                && TAB_INSERTION_TAG.equals(
                        siblings.get(siblings.size() - 1).getStyle().getInsertion())) {
            MutableComponent cut = displayName.plainCopy().setStyle(displayName.getStyle());
            for (int i = 0; i < siblings.size() - 1; i++) cut.append(siblings.get(i));
            return cut.getString().isEmpty() ? fallback : cut;
        }
        // Flat entries carry the marker as this exact run.
        String flat = displayName.getString();
        // Only this exact run triggers stripping through ServerDetector; the result is one literal
        // with the original top-level style, so per-sibling styling is not kept.
        if (flat.contains("\u00A7r\u00A78\u00A7r")) {
            String stripped = ServerDetector.stripTabMarker(flat);
            return stripped.isEmpty() ? fallback : Component.literal(stripped)
                    .setStyle(displayName.getStyle());
        }
        // Names in neither form are taken as the plain server name.
        return displayName;
    }
}
