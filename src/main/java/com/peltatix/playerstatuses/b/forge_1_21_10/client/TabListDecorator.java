/*
 * Runs per call over the connection's online players, keeping a static map from uuid to Entry. All
 * state lives in that map; clear(), or a missing connection, level or player, empties it. Each
 * player goes one of three ways: back to their server name and forgotten, skipped when nothing
 * shown has changed, or given a new display name made of the cleaned server name plus
 * StatusText.tabSuffix. Identity of the stored decorated component tells this class's own text
 * apart from a new server name.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_21_10.Profiles;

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
 * Appends a player's status as text to the vanilla tab list.
 * <p>
 * Per player uuid it remembers the server's own display name and the component it set last.
 * A slot that still holds that component is ours; anything else is a new server name and becomes
 * the new base. The entry is only rewritten when the status, the idle minute, the team or the
 * base text changed, or when the slot no longer holds our component.
 */
public final class TabListDecorator {

    /**
     * cleanServerBase compares this against the insertion style of a display name's last sibling.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    private TabListDecorator() {}

    private static final class Entry {
        /** The display name as the server set it (may be null). */
        Component serverBase;
        /** The component set last tick: slot-current == this means it is ours. */
        Component decorated;
        PlayerStatus lastStatus;
        /**
         * Whole idle minutes at the last decoration; -1 until the first one.
         */
        int lastIdleBucket = -1;
        /** Team name and plain base text of the last decoration. */
        String lastBaseKey = "";
    }

    /**
     * A player's entry is created on first decoration and removed when their status becomes none.
     * Entries of players no longer listed stay until clear() runs or the connection goes away.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    /** Drops all remembered entries. */
    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(final Minecraft mc, final StatusClient client, final long now) {
        final ClientPacketListener conn = mc.getConnection();
        // With no connection, level or player, the map is emptied so nothing carries into the next
        // session.
        if (conn == null || mc.level == null || mc.player == null) {
            ENTRIES.clear();
            return;
        }
        final boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (final PlayerInfo info : conn.getOnlinePlayers()) {
            final UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;            // no usable id for this profile

            final Component current = info.getTabListDisplayName();
            Entry existing = ENTRIES.get(id);
            // Compared by reference, not equals: only the exact object set last counts as ours, so
            // even equal text resent by the server becomes the new base. Clearing lastStatus
            // forces redecoration below.
            if (existing != null && current != existing.decorated) {
                // the server replaced the name: it becomes the new base
                existing.serverBase = current == null ? null : cleanServerBase(current, info);
                existing.lastStatus = null;
            }

            final Player player = mc.level.getPlayerByUUID(id);
            // Invisible players other than the local one, and spectators, get NONE, which restores
            // their server name just as a disabled tab-list option does.
            final boolean hidden = player != null && player != mc.player && player.isInvisibleTo(mc.player);
            final boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (player != null && player.isSpectator());
            final PlayerStatus status = enabled && !hidden && !spectator
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                // Nothing to show — restore the server's name and forget the player.
                if (existing != null) {
                    // serverBase may be null, which puts back no custom name.
                    info.setTabListDisplayName(existing.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // Team and base text are checked every tick, since team changes arrive independently of status updates.
            final Component base = cleanServerBase(existing != null ? existing.serverBase : current, info);
            final PlayerTeam team = info.getTeam();
            // Joins the team name and plain base text with "|", e.g. "red|Name"; a change in
            // either forces redecoration.
            final String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // Bucketing by minute limits rebuilds to at most one per idle minute: 59 seconds gives
            // 0 and 60 seconds gives 1.
            final int idleBucket = status.idleSeconds() / 60;
            if (existing != null && status.sameState(existing.lastStatus)
                    && idleBucket == existing.lastIdleBucket
                    && baseKey.equals(existing.lastBaseKey)
                    && current == existing.decorated) continue; // nothing the tab list would show can have changed

            // A first entry stores the slot's current value as the server's base.
            if (existing == null) {                              // first decoration
                existing = new Entry();
                existing.serverBase = current;
                ENTRIES.put(id, existing);
            }
            // Appends to a copy so the stored base is never changed.
            final Component decorated = base.copy()
                    .append(StatusText.tabSuffix(status).copy()
                            .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            // Stored before being set on the slot, so the next tick recognises the slot as ours by
            // identity.
            existing.decorated = decorated;
            existing.lastStatus = status;
            existing.lastIdleBucket = idleBucket;
            existing.lastBaseKey = baseKey;
            info.setTabListDisplayName(decorated);
        }
    }

    /** The server's display name without a status suffix added earlier: a last sibling tagged with
     *  {@link #TAB_INSERTION_TAG} is dropped, and a legacy marker in the plain text is stripped.
     *  Falls back to the team-formatted profile name when nothing is left. */
    private static Component cleanServerBase(final Component serverBase, final PlayerInfo info) {
        // Built on every call, even when it goes unused.
        final Component fallback = PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fallback;
        final List<Component> siblings = serverBase.getSiblings();
        // Only the last sibling is checked. When its insertion equals the tag, the result keeps
        // the root text, the root style and every sibling but the last.
        if (!siblings.isEmpty() && TAB_INSERTION_TAG.equals(siblings.get(siblings.size() - 1).getStyle().getInsertion())) {
            final MutableComponent base = serverBase.plainCopy().setStyle(serverBase.getStyle());
            for (int i = 0; i < siblings.size() - 1; i++) base.append(siblings.get(i)); // our tail is always last
            // Falls back when removing the tail leaves no text.
            return base.getString().isEmpty() ? fallback : base;
        }
        final String raw = serverBase.getString();
        // The legacy marker in the plain string is removed by ServerDetector.stripTabMarker. The
        // rest is rebuilt as one literal with the root style, so styles carried by siblings are
        // lost.
        if (raw.contains("§r§8§r")) {
            final String base = ServerDetector.stripTabMarker(raw);
            return base.isEmpty() ? fallback : Component.literal(base).setStyle(serverBase.getStyle());
        }
        return serverBase; // not ours — leave it alone
    }
}
