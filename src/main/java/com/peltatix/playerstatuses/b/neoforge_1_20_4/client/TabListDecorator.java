/*
 * Runs once per tick to append each online player's status suffix to their tab-list name, keeping
 * per-UUID Entry state in a static map. An entry is rebuilt only when the status state, the idle
 * minute, or the team and base text change, or when the live name is no longer the exact object
 * last written. A status of NONE (from the setting being off, the player being hidden, or no
 * status at all) restores the remembered server name and drops the entry. Losing the connection,
 * the level or the local player clears all state.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.Profiles;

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
 * Appends each player's status suffix to their tab-list display name.
 *
 * The server's own display name is remembered per player as the base; every decorated name is
 * rebuilt from that base. The component last written is kept, and when the live display name is a
 * different object, the server (or something else) rewrote it, so the new name becomes the base and
 * the entry is rebuilt. When a player's status becomes NONE the server base is restored.
 */
public final class TabListDecorator {
    private TabListDecorator() {}

    /**
     * Per-player record of the server name and what was last written, used to skip rebuilds that
     * would change nothing.
     */
    private static final class Entry {
        /** Server-side display name captured before decorating; restored when the status clears. */
        Component serverBase;
        /** The exact object we last wrote. {@code !=} to the live display name means it was
         *  rewritten under us. */
        Component decorated;
        /** Status we last wrote into the entry. Anything with a different state (or a null here) is recomputed. */
        PlayerStatus lastStatus;
        /** Last rendered AFK minute, so a new idle minute still rebuilds. */
        int lastIdleBucket = -1;
        /** Team name and base text we last baked in, so a change at the same status still rebuilds. */
        String lastBaseKey = "";
    }

    /** Decoration state keyed by player UUID; cleared when there is no connection, level or player. */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    /** Drops all remembered entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Without a connection, level or local player nothing can be written back, so all entries
        // are forgotten.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID uuid = Profiles.id(info.getProfile());
            // Entries are keyed by UUID, so a profile without one cannot be tracked and is
            // skipped.
            if (uuid == null) continue;
            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(uuid);
            // The live name is not what we last wrote: take it as the new server base and force a
            // rebuild by wiping the last status.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }
            // Players invisible to us and spectators get no status.
            Player entity = mc.level.getPlayerByUUID(uuid);
            // The local player is never treated as invisible to itself. When the entity is not
            // loaded, only the game mode from the player list decides.
            boolean hidden = (entity != null && entity != mc.player && entity.isInvisibleTo(mc.player))
                    || info.getGameMode() == GameType.SPECTATOR
                    || (entity != null && entity.isSpectator());
            // The tab-list setting being off, or the player being hidden, counts as NONE, so
            // existing decorations are taken off on this tick.
            PlayerStatus status = (!enabled || hidden) ? PlayerStatus.NONE : client.statusOf(uuid, now);
            if (status.isNone()) {
                if (entry != null) {
                    // Restores the remembered base, which is the latest server name if it was
                    // rewritten.
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(uuid);
                }
                continue;
            }
            // A player seen for the first time uses the live name as the base.
            Component serverBase = (entry != null) ? entry.serverBase : current;
            Component base = cleanServerBase(serverBase, info);
            PlayerTeam team = info.getTeam();
            // For example, team "red" with base text "Steve" gives "red|Steve", and no team gives
            // "|Steve". A rename or team change then forces a rebuild even when the status is
            // unchanged.
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Whole idle minutes. For example, 125 seconds gives bucket 2, so the suffix is
            // rebuilt once a minute while the player stays AFK.
            int idleBucket = status.idleSeconds() / 60;
            if (entry == null || !status.sameState(entry.lastStatus) || idleBucket != entry.lastIdleBucket
                    || !baseKey.equals(entry.lastBaseKey) || current != entry.decorated) {
                if (entry == null) {
                    entry = new Entry();
                    // The raw live name is stored as the base to restore; the cleaned form is used
                    // only for decorating.
                    entry.serverBase = current;
                    ENTRIES.put(uuid, entry);
                }
                // The base is copied so the suffix is never appended to the component kept as the
                // base.
                Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                        .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
                entry.decorated = decorated;
                entry.lastStatus = status;
                entry.lastIdleBucket = idleBucket;
                entry.lastBaseKey = baseKey;
                // The written object is what tick compares against next time to notice a rewrite.
                info.setTabListDisplayName(decorated);
            }
        }
    }

    /** The clean server base to decorate. If the last sibling carries the "playerstatuses"
     *  insertion tag, it is dropped; otherwise a name containing the "§r§8§r" marker is stripped via
     *  {@link ServerDetector#stripTabMarker}. Falls back to the team-formatted profile name when the
     *  base is null or nothing is left after stripping. */
    private static Component cleanServerBase(Component c, PlayerInfo info) {
        // The team-formatted profile name is used whenever the base is null or nothing is left
        // after stripping.
        Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        if (c == null) return fallback;
        List<Component> siblings = c.getSiblings();
        if (!siblings.isEmpty() && "playerstatuses".equals(
                siblings.get(siblings.size() - 1).getStyle().getInsertion())) {
            // plainCopy keeps the root text without its siblings, and the root style is copied
            // back. Then every sibling except the tagged last one is re-added.
            MutableComponent base = c.plainCopy().setStyle(c.getStyle());
            // keep every sibling except the tagged last one
            for (int i = 0; i < siblings.size() - 1; i++) base.append(siblings.get(i));
            return base.getString().isEmpty() ? fallback : base;
        }
        // string fallback for names carrying the marker without the tagged sibling.
        String raw = c.getString();
        // This covers names that carry the marker as text but have no tagged sibling.
        if (raw.contains("§r§8§r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            // Only the root style survives here, because the stripped text is rebuilt as one
            // literal.
            return stripped.isEmpty() ? fallback : Component.literal(stripped).setStyle(c.getStyle());
        }
        // A name with neither the tag nor the marker is decorated as it is.
        return c;
    }

    /** Insertion tag marking the status suffix sibling in tab-list names. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";
}
