/*
 * Adds a status bracket group to each player's tab-list name without losing the name the server
 * set. tick walks the online players and keeps one Entry per UUID that remembers the base name,
 * the component it last assigned and what that component was built from. It rebuilds only when the
 * status, idle minute, team or base text changes, or when the server has replaced the name. When a
 * status goes away it puts the base name back and forgets the player. cleanServerBase removes any
 * segment this mod added earlier, so the suffix is never stacked on itself.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_20_6.Profiles;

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
 * Decorates each player's tab-list entry with the status bracket group from
 * {@link StatusText#tabSuffix(PlayerStatus)}, layered over the name the server provides.
 *
 * <p>Each decorated entry remembers the server's base name and the component last assigned. If the
 * displayed name is ever not that object, the server pushed a new name, which becomes the new base.
 * When a status clears, the base name is put back.
 */
public final class TabListDecorator {

    private TabListDecorator() {}

    /** The insertion tag that marks a tab-name segment appended by this mod. */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * Per-player state, kept only while that player has a status shown.
     */
    private static final class Entry {
        /** The server/vanilla base name the wrapper is layered over (the source of truth). */
        Component serverBase;
        /** What we last assigned; if the displayed tab name is ever not this object, the server re-pushed a name. */
        Component decorated;
        PlayerStatus lastStatus;
        /**
         * -1 means no name has been set yet.
         */
        int lastIdleBucket = -1;
        /** team name + base text the last set was built over - a change re-sets even on an identical status. */
        String lastBaseKey = "";
    }

    /**
     * Keyed by profile UUID; tick adds and removes entries, and clear empties the map.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    /** Drops all decoration state. */
    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Updates every online player's tab-list name; drops all state while not connected to a level.
     */
    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPacketListener conn = mc.getConnection();
        if (conn == null || mc.level == null || mc.player == null) {
            // With no connection or level there are no names to restore, so the state is just
            // dropped.
            ENTRIES.clear();
            return;
        }
        // toggled off, every decorated entry is restored on this tick's pass
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            // Players whose profile gives no id are skipped.
            UUID id = Profiles.id(info.getProfile());
            if (id == null) continue;

            Component current = info.getTabListDisplayName();
            Entry e = ENTRIES.get(id);
            // Identity, not equality: even an identical-looking name sent again by the server
            // counts as a new base.
            if (e != null && current != e.decorated) {
                // a server pushed a fresh display name while our wrapper was active - adopt it as the
                // source of truth so the rebuild below doesn't stack our suffix on a stale copy.
                e.serverBase = current == null ? null : cleanServerBase(current, info);
                e.lastStatus = null; // force a rebuild even if status is unchanged
            }

            // Players invisible to us or spectating show no status.
            Player worldPlayer = mc.level.getPlayerByUUID(id);
            // The local player is never treated as invisible.
            boolean invisible = worldPlayer != null && worldPlayer != mc.player && worldPlayer.isInvisibleTo(mc.player);
            boolean spectator = info.getGameMode() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.isSpectator());
            // Turning the option off maps every player to NONE, so the restore branch below
            // removes every wrapper.
            PlayerStatus status = enabled && !invisible && !spectator ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (e != null) {
                    // pop the wrapper so the server's own name shows through again
                    info.setTabListDisplayName(e.serverBase);
                    ENTRIES.remove(id);
                }
                continue;
            }

            // An existing entry builds from its stored base, a new one from the name shown now;
            // either way the mod's own segment is stripped first.
            Component base = cleanServerBase(e != null ? e.serverBase : current, info);

            PlayerTeam team = info.getTeam();
            // Team "red" and name "Steve" give "red|Steve"; with no team it is "|Steve".
            String baseKey = (team != null ? team.getName() : "") + "|" + base.getString();
            // 119 seconds gives bucket 1 and 120 gives bucket 2, so the AFK time shown advances
            // once per minute instead of every tick.
            int idleBucket = status.idleSeconds() / 60; // re-set once per idle minute to advance the AFK timer
            // Nothing changed and the mod's component is still the one shown, so the name is left
            // alone.
            if (e != null && status.sameState(e.lastStatus) && idleBucket == e.lastIdleBucket
                    && baseKey.equals(e.lastBaseKey) && current == e.decorated) {
                continue;
            }
            if (e == null) {
                e = new Entry();
                // The raw name is stored; it is cleaned again on each rebuild.
                e.serverBase = current; // the base name, captured at first contact
                ENTRIES.put(id, e);
            }

            // Copied so the server's own component is never changed by the append.
            Component decorated = base.copy().append(StatusText.tabSuffix(status).copy()
                    .withStyle(s -> s.withInsertion(TAB_INSERTION_TAG)));
            e.decorated = decorated;
            e.lastStatus = status;
            e.lastIdleBucket = idleBucket;
            e.lastBaseKey = baseKey;
            // The next tick compares this exact object with the shown name to notice a replacement
            // by the server.
            info.setTabListDisplayName(decorated);
        }
    }

    /**
     * Strips this mod's own tab styling so the wrapper isn't double-applied to the server/team base.
     * If the last sibling carries {@link #TAB_INSERTION_TAG}, it is dropped and the other siblings are
     * kept; otherwise a string carrying the legacy tab marker is stripped by
     * {@link ServerDetector#stripTabMarker(String)}. A null or emptied base falls back to the
     * team-formatted profile name.
     */
    private static Component cleanServerBase(Component serverBase, PlayerInfo info) {
        // The fallback is the profile name formatted for the player's team.
        Component fallback = PlayerTeam.formatNameForTeam(
                info.getTeam(), Component.literal(Profiles.name(info.getProfile())));
        if (serverBase == null) return fallback;
        List<Component> sibs = serverBase.getSiblings();
        if (!sibs.isEmpty()) {
            Component last = sibs.get(sibs.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.getStyle().getInsertion())) {
                // keep every sibling below our group, not just the root
                MutableComponent trimmed = serverBase.plainCopy().setStyle(serverBase.getStyle());
                for (int i = 0; i < sibs.size() - 1; i++) trimmed.append(sibs.get(i));
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // legacy: a plain string carrying the tab marker
        String raw = serverBase.getString();
        // Names carrying the legacy tab marker are handled by ServerDetector, keeping the base
        // name's style.
        if (raw.contains("§r§8§r")) {
            String s = ServerDetector.stripTabMarker(raw);
            return s.isEmpty() ? fallback : Component.literal(s).setStyle(serverBase.getStyle());
        }
        // Names without the mod's segment or the marker are used as they are.
        return serverBase;
    }
}
