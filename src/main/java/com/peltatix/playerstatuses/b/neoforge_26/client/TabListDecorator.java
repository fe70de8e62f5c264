/*
 * Runs once per tick over the online player list, replacing each listed player's tab name with a
 * clean base plus StatusText.tabSuffix, and remembers per UUID both the server's own name and the
 * component it last set. A reference comparison against that stored decoration tells a name the
 * server sent apart from one this code applied, so server updates are picked up and re-decorated.
 * Before decorating, cleanServerBase strips status suffixes already present in the server name.
 * When a player's status becomes none, the remembered server name is put back and the entry is
 * dropped; clear and a missing connection empty the whole map.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.neoforge_26.Profiles;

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
 * Renders each player's status into their tab-list entry and strips older
 * suffixes from the server's name first. When the status disappears (or the
 * option is switched off), the server's own entry is restored.
 */
public final class TabListDecorator {

    /**
     * Style insertion value that marks a trailing status component in a tab-list name.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * An entry exists only while a decoration is applied to that player, and it is removed when
     * the server name is restored.
     */
    private static final class Entry {
        /** The entry's display name before our decoration -- the restore value. */
        Component serverBase;
        /** The decoration last applied by us. */
        Component decorated;
        /** The status the decoration corresponds to. */
        PlayerStatus lastStatus;
        /** Idle minute last rendered into the decoration; -1 = none yet. */
        int lastIdleBucket = -1;
        /** Team name plus base text; a change forces a new decoration. */
        String lastBaseKey = "";
    }

    /**
     * Keyed by the UUID that Profiles.id returns, and shared by every call to tick and clear.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {
    }

    /** Forgets all remembered entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Called once per tick. Without a connection, level or player the remembered
     * entries are dropped; otherwise every online player's entry is decorated or
     * restored.
     */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        // Without these objects no entry can be decorated or compared, so the map is emptied to
        // keep entries from one session out of the next.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            // A profile without an id cannot be tracked and is left untouched.
            if (id == null) {
                continue;
            }
            // A display name that is not our decoration is a new server base.
            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);
            // The reference check works because setTabListDisplayName stores this code's own
            // object, so any other object, even an equal copy, means the server has sent a new
            // name. Clearing lastStatus throws away the cached state for that name.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }
            Player worldPlayer = mc.level.getPlayerByUUID(id);
            // Your own player never counts as invisible, so your own status still shows.
            boolean invisible = worldPlayer != null && worldPlayer != mc.player
                    && worldPlayer.isInvisibleTo(mc.player);
            // Spectators get no suffix.
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.isSpectator());
            // Disabled, invisible and spectator players all fall through to the restore branch.
            PlayerStatus status = enabled && !invisible && !spectator
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (entry != null) {
                    // The server's name is restored and the entry dropped, so a later decoration
                    // starts from a fresh entry; a player with no entry was never decorated and is
                    // left as is.
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }
            // The remembered server name is cleaned instead of the current one, because the
            // current name may be this code's decoration and would otherwise stack suffixes.
            Component base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            PlayerTeam team = info.getTeam();
            // Team name plus plain text, for example "blue|Name"; a team change or a renamed base
            // forces a new decoration even when the status is the same.
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Whole idle minutes: 59 seconds gives 0 and 125 gives 2, so an idle player's suffix
            // is rebuilt at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            // Skipping requires the same state, minute, base key and an untouched name, so the tab
            // list is only rewritten when the suffix would change.
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey) && current == entry.decorated) {
                continue; // nothing significant changed
            }
            if (entry == null) {
                entry = new Entry();
                // A new entry records the current name before it is overwritten, so the restore
                // has the server's value.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The cleaned base is copied so that appending the suffix leaves it unchanged.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // The stored decoration and the component handed to PlayerInfo are the same object,
            // which is what makes next tick's reference check pass.
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * A clean server base: strips a trailing component marked with the insertion
     * tag, or a marker-separated suffix in a flat name; otherwise returns the base
     * unchanged. Falls back to the team-formatted profile name when nothing is left.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // Built up front because three of the exits below fall back to it.
        Component fallback = PlayerTeam.formatNameForTeam(
                info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        // A null base means no display name is set, so the team-formatted profile name is used.
        if (serverBase == null) {
            return fallback;
        }
        // Structural strip: drop the last sibling if it carries the insertion tag.
        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // plainCopy keeps the root contents without siblings; the root style is reapplied
                // and every sibling except the tagged last one is appended again.
                MutableComponent trimmed = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.append(siblings.get(i));
                }
                // If nothing readable is left once the tag is removed, the fallback name is used.
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // Flat name containing the marker: keep the stripped text as a single component.
        String raw = serverBase.getString();
        // A name whose flattened text holds this sequence has its suffix cut by
        // ServerDetector.stripTabMarker; the result becomes one literal with only the root style,
        // so styling on individual siblings is lost.
        if (raw.contains("\u00A7r\u00A78\u00A7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : Component.literal(stripped).setStyle(serverBase.getStyle());
        }
        // Neither strip applied, so the server name is used as it is.
        return serverBase;
    }
}
