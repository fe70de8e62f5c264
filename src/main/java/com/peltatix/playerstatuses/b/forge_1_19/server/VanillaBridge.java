/*
 * Rewrites vanilla tab-list names on the server so that viewers without the client mod still see
 * each player's status as a grey suffix. Each tick, tick collects the online players and passes
 * them to tickTabList. For every viewer and target pair, tickTabList compares the status text now
 * due against the text last sent, as cached in SENT_TAB_NAMES, and sends a packet only when the
 * two differ. sendTabDisplayName builds that packet and patches in the decorated name through
 * fields found by reflection. removePlayer and clearAll keep the cache in step with who is online;
 * if a stale entry survived a rejoin, the new client would never get its suffix.
 */
package com.peltatix.playerstatuses.b.forge_1_19.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Shows player statuses in the vanilla tab list for viewers without the mod:
 * each player's current status is appended to their tab-list entry as
 * {@code Name [status]} in plain text.
 */
public final class VanillaBridge {

    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion set on the appended tab-list suffix. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a viewer must have existed before their tab list is rewritten. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Resolved once, when the class loads. If it is null, packets go out as built from the target,
     * without the status suffix.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();
    /**
     * Filled the first time getDisplayNameField finds a Component field, and reused for every
     * entry after that.
     */
    private static Field entryDisplayNameField;

    /**
     * Maps each viewer id to a map of target id and the last status text sent to that viewer. A
     * target absent from the inner map means no suffix is showing, which matches the empty-string
     * default that the diff compares against.
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset f_19797_. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    private VanillaBridge() {}

    /** Per-tick drive for the tab-list presence indicator. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();
        tickTabList(players, relay, settings, now);
    }

    /** Forget all sent tab names for a player who left. */
    public static void removePlayer(UUID playerId) {
        // Removes both the player's own viewer map and every row where the player is a target, so
        // a rejoining player starts empty and gets fresh packets.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.f_19797_ >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.m_20148_());
        return GRACE_PASSED.contains(p.m_20148_());
    }

    /** Forget all sent tab names. */
    public static void clearAll() {
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return 0;
    }

    /**
     * Appends each player's current status to their tab-list entry for viewers
     * without the mod, sending only changes. Viewers that no longer qualify get
     * their rewritten entries reset.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST).booleanValue();
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.m_20148_();
            // When a viewer stops qualifying, its whole map is removed. Because the map is gone,
            // the next tick on which it qualifies again starts from empty and resends every
            // suffix.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    // Only targets that are still online are reset. Rows for players who have left
                    // are simply dropped along with the map.
                    for (ServerPlayer target : players) {
                        if (prevMap.containsKey(target.m_20148_())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // The server's LANGUAGE setting is used when the viewer's own language is null or
            // empty.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (ServerPlayer target : players) {
                UUID targetId = target.m_20148_();
                // Players invisible to the viewer and spectators show no status.
                boolean hidden = (target != viewer && target.m_20177_(viewer)) || target.m_5833_();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // For example, if the last text sent was "X" and the target now has no status,
                // desc is "", so the row is removed and a null name resets the entry. If desc
                // equals prev, including when both are empty, nothing is sent.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    // The text is cached before sending, so the next tick compares against it
                    // whether or not the packet went out.
                    viewerMap.put(targetId, desc);
                    // Preserve the team-prefixed / custom display name so we only append
                    // the status as a presence tag instead of flattening to the plain name.
                    Component base = target.m_8957_();
                    // When m_8957_ returns null, the base name is built by PlayerTeam from the
                    // target's team and its name.
                    if (base == null) base = PlayerTeam.m_83348_(target.m_5647_(), target.m_7755_());
                    // Appends " [desc]" to a derivative of the base name, styled grey and given
                    // TAB_INSERTION_TAG as its insertion.
                    Component decorated = base.m_6881_()
                            .m_7220_(Component.m_237113_(" [" + desc + "]")
                                    .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131138_(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /** Push a rewritten (or null to reset) tab-list display name for {@code target} to {@code viewer}. */
    @SuppressWarnings("unchecked")
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built for this single target, which is why its entry is taken as index
            // 0.
            ClientboundPlayerInfoPacket pkt = new ClientboundPlayerInfoPacket(
                    ClientboundPlayerInfoPacket.Action.UPDATE_DISPLAY_NAME, target);
            // The packet is built from the player; its entry's display name is then replaced.
            if (customName != null && PACKET_ENTRIES != null) {
                List<?> entries = (List<?>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    Object entry = entries.get(0);
                    Field f = getDisplayNameField(entry.getClass());
                    // Overwrites the entry's display name with customName. A null customName skips
                    // this, so the packet carries the name as built from the target and resets the
                    // viewer's view.
                    if (f != null) f.set(entry, customName);
                }
            }
            // Sent to this viewer's connection only, so every other viewer's tab list is
            // unaffected.
            viewer.f_8906_.m_9829_(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best-effort cosmetic update; never let it break the tick.
        }
    }

    // ---- reflection plumbing ----

    private static Field findEntriesField() {
        // Locate the packet's entry list by type rather than by field name.
        for (Field f : ClientboundPlayerInfoPacket.class.getDeclaredFields()) {
            // Takes the first declared field of type List and assumes it holds the packet's
            // entries.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static Field getDisplayNameField(Class<?> entryClass) {
        // Returns the cached field without checking entryClass. Every entry seen so far comes from
        // the same packet type.
        if (entryDisplayNameField != null) return entryDisplayNameField;
        for (Field f : entryClass.getDeclaredFields()) {
            if (f.getType() == Component.class) {
                f.setAccessible(true);
                entryDisplayNameField = f;
                return f;
            }
        }
        return null;
    }

}
