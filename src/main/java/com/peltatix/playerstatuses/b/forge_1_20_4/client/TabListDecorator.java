/*
 * Each tick, rewrites the tab-list display name of every online player who has a visible status,
 * appending StatusText.tabSuffix to the name the server supplied, and puts the server name back
 * when the status goes away. ENTRIES, keyed by player UUID, keeps the server base, the exact
 * component installed, and the inputs it was built from. A row is rebuilt only when the status
 * state, idle minute, team or base text, or the display name object itself changes. Comparing the
 * current display name by reference with the installed one is how a name change from the server is
 * detected.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_20_4.Profiles;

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
 * Appends Statuses metadata to the real Tab-list row. It reuses the server-provided display names
 * and only refreshes our small suffix when status state/idle minute changes.
 */
public final class TabListDecorator {
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private static final class Entry {
        Component serverBase;
        Component decorated;
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long nowMs) {
        ClientPacketListener connection = mc.getConnection();
        // Without a connection, world or player, every cached entry is dropped and nothing is
        // restored.
        if (connection == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }

        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;
            Component current = info.getTabListDisplayName();
            Entry entry = ENTRIES.get(id);
            // A display name that is not the object installed here means the server replaced it,
            // so it becomes the new base; the skip check below also fails on this mismatch, so the
            // row is rebuilt.
            if (entry != null && current != entry.decorated) {
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }

            Player living = mc.level.getPlayerByUUID(id);
            // Statuses are hidden for other players who are invisible to the local player, and for
            // spectators detected from either the list's game mode or the loaded entity.
            boolean hiddenLiving = living != null && living != mc.player && living.isInvisibleTo(mc.player);
            boolean hiddenSpectator = info.getGameMode() == GameType.SPECTATOR
                    || (living != null && living.isSpectator());
            PlayerStatus status = enabled && !hiddenLiving && !hiddenSpectator
                    ? client.statusOf(id, nowMs)
                    : PlayerStatus.NONE;

            // A row that was decorated gets its server name back and leaves the cache; rows that
            // were never decorated are left untouched.
            if (status.isNone()) {
                if (entry != null) {
                    info.setTabListDisplayName(entry.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // An existing entry builds on its remembered server base, never on the decorated name
            // currently in the row.
            Component serverBase = cleanServerBase(entry == null ? current : entry.serverBase, info);
            PlayerTeam scoreboardTeam = info.getTeam();
            // The key joins team name and plain text, for example "red|Name", or "|Name" with no
            // team, so a team change alone also triggers a rebuild.
            String baseKey = (scoreboardTeam == null ? "" : scoreboardTeam.getName()) + "|" + serverBase.getString();
            // Idle time is counted in whole minutes, so 119 seconds gives bucket 1 and 120 gives
            // bucket 2, refreshing the suffix once per idle minute.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null
                    && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket
                    && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }

            if (entry == null) {
                entry = new Entry();
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            // The base is copied so appending the suffix does not change the stored server
            // component.
            Component decorated = serverBase.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            // The exact object set here is kept in entry.decorated, which the reference checks
            // above compare against.
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * Resolves the text Statuses should build on for a tab row.
     *
     * <p>A previous Statuses suffix is removed when the last sibling carries the
     * {@link #TAB_INSERTION_TAG} insertion. Text containing the legacy tab marker is stripped via
     * {@link ServerDetector#stripTabMarker}. Falls back to the team-formatted profile name when
     * nothing is left.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // The fallback is the profile name formatted with the player's team.
        MutableComponent fallback = PlayerTeam.formatNameForTeam(info.getTeam(),
                Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fallback;

        List<Component> siblings = serverBase.getSiblings();
        if (!siblings.isEmpty()) {
            Component tail = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(tail.getStyle().getInsertion())) {
                // plainCopy keeps the component's own text and, with setStyle, its style but not
                // its siblings; every sibling except the tagged last one is appended back.
                MutableComponent base = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < siblings.size() - 1; i++) base.append(siblings.get(i));
                return base.getString().isEmpty() ? fallback : base;
            }
        }

        String raw = serverBase.getString();
        // Text without the marker sequence is returned unchanged with all formatting; stripped
        // text is rebuilt as a literal carrying only the top-level style, so any sibling styling
        // is lost.
        if (!raw.contains("\u00A7r" + COLOR_CHAR + '8' + "\u00A7r")) return serverBase;
        String clean = ServerDetector.stripTabMarker(raw);
        if (clean.isEmpty()) return fallback;
        return Component.literal(clean).withStyle(serverBase.getStyle());
    }

    private static final char COLOR_CHAR = '\u00A7';
}
