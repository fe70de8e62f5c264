/*
 * Shows statuses on the vanilla tab list to viewers without the mod. Each tick, every such viewer
 * gets a localized description for every online player. A single-entry display-name update is sent
 * only when that text differs from what SENT_TAB_NAMES records the viewer last got. The custom
 * name is placed into a vanilla packet by reflection: the entry list field is looked up once at
 * class load, and the entry's component field on the first decorated send. ServerSide calls tick()
 * every server tick, removePlayer() on disconnect and clearAll() on stop; the cache maps are plain
 * HashMaps without locking.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.server;

import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlayerListItemPacket;
import net.minecraft.server.MinecraftServer;

/**
 * Shows players' statuses to viewers without the mod on the vanilla tab list:
 * each target's name gets a gray {@code [status]} suffix, sent to that viewer only
 * and only when the text changes. When the setting is off, the viewer has the mod,
 * or the viewer has just joined, any names changed for that viewer are restored.
 */
public final class VanillaBridge {

    /** Tag name for the overhead status marker. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion text marking the status suffix on tab-list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** A viewer must have existed this many ticks before status text is sent to them. */
    private static final int JOIN_GRACE_TICKS = 20;

    // SPlayerListItemPacket carries its entries in a private List field; find it by
    // type once so an obfuscated rename degrades to "no tab text", not a crash.
    // Each entry's display-name Component is then found by type on its first use.
    private static final java.lang.reflect.Field PACKET_ENTRIES = findEntriesField();
    /**
     * Set from the first entry class that has an ITextComponent field; later calls return it
     * without checking the class they are given.
     */
    private static java.lang.reflect.Field entryDisplayNameField;

    /** Last [desc] text each viewer saw for each target — sends only on change. */
    private static final java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, String>> SENT_TAB_NAMES =
        new java.util.HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_70173_aa. */
    private static final Set<java.util.UUID> GRACE_PASSED = new HashSet<>();

    private VanillaBridge() {}

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayerEntity> players = server.func_184103_al().func_181057_v();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();
        tickTabList(players, relay, settings, now);
    }

    /** A player left the server: drop them from every sent-name cache. */
    public static void removePlayer(java.util.UUID playerId) {
        // Drops the map of names sent to this player and also this player's entry in every other
        // viewer's map, so a returning player starts with no cached text on either side.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (java.util.Map<java.util.UUID, String> map : SENT_TAB_NAMES.values()) {
            map.remove(playerId);
        }
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayerEntity p) {
        if (p.field_70173_aa >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.func_110124_au());
        return GRACE_PASSED.contains(p.func_110124_au());
    }

    /** Server stopping: forget all sent caches. */
    public static void clearAll() {
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Overhead markers are not used on this version, so this is always zero. */
    public static int activeOverheadCount() {
        return 0;
    }

    private static void tickTabList(List<ServerPlayerEntity> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        // Settings are read once per tick and shared by all viewers.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayerEntity viewer : players) {
            java.util.UUID viewerId = viewer.func_110124_au();
            // A viewer still in the join grace is handled like a disabled or modded viewer;
            // their status text starts once field_70173_aa first reaches 20.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Off / modded / just joined: restore any name we changed for this
                // viewer, then forget their sent cache.
                java.util.Map<java.util.UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (ServerPlayerEntity t : players) {
                        if (prev.containsKey(t.func_110124_au())) sendTabDisplayName(viewer, t, null); // restore base
                    }
                }
                continue;
            }

            java.util.Map<java.util.UUID, String> viewerMap =
                SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new java.util.HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // Falls back to the server's language setting when the viewer's client language cannot
            // be read.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

            for (ServerPlayerEntity t : players) {
                java.util.UUID tid = t.func_110124_au();
                // Players invisible to this viewer and spectators show no status.
                boolean hidden = (t != viewer && t.func_98034_c(viewer)) || t.func_175149_v();
                com.peltatix.playerstatuses.PlayerStatus status =
                    hidden ? com.peltatix.playerstatuses.PlayerStatus.NONE : relay.current(tid, now);
                String desc = status.isNone() ? ""
                    : com.peltatix.playerstatuses.StatusCommands.describe(viewerLang, status);
                // A missing entry counts as empty, so a target with no status sends nothing. When
                // prev holds text and desc is empty, the entry is removed and the base name is
                // restored.
                String prev = viewerMap.getOrDefault(tid, "");
                if (desc.equals(prev)) continue; // unchanged — no packet
                if (desc.isEmpty()) {
                    viewerMap.remove(tid);
                    sendTabDisplayName(viewer, t, null); // restore base name
                } else {
                    viewerMap.put(tid, desc);
                    // The player's tab or team display name plus a gray status
                    // suffix, marked with the tab insertion tag.
                    net.minecraft.util.text.ITextComponent base = t.func_175396_E();
                    if (base == null) {
                        base = net.minecraft.scoreboard.ScorePlayerTeam.func_237500_a_(
                            t.func_96124_cp(), t.func_200200_C_());
                    }
                    final String shown = desc;
                    net.minecraft.util.text.ITextComponent decorated =
                        base.func_230532_e_().func_230529_a_(
                            new net.minecraft.util.text.StringTextComponent(" [" + shown + "]")
                                .func_240700_a_(s -> s.func_240712_a_(net.minecraft.util.text.TextFormatting.GRAY)
                                    .func_240714_a_(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, t, decorated);
                }
            }
        }
    }

    /** Send a single-entry UPDATE_DISPLAY_NAME to one viewer; {@code null} restores the base name. */
    private static void sendTabDisplayName(ServerPlayerEntity viewer, ServerPlayerEntity target,
                                           net.minecraft.util.text.ITextComponent customName) {
        try {
            SPlayerListItemPacket pkt = new SPlayerListItemPacket(
                SPlayerListItemPacket.Action.UPDATE_DISPLAY_NAME, target);
            // If either reflected field is missing, the packet is still sent with the name it was
            // built from. The cache already holds desc, so no retry happens until desc changes.
            if (customName != null && PACKET_ENTRIES != null) {
                @SuppressWarnings("unchecked")
                List<Object> entries = (List<Object>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    // Only the first entry is changed, because the packet is built for a single
                    // target.
                    Object entry = entries.get(0);
                    java.lang.reflect.Field f = getDisplayNameField(entry.getClass());
                    if (f != null) f.set(entry, customName);
                }
            }
            // With a null customName the packet keeps the display name it was built with.
            viewer.field_71135_a.func_147359_a(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // reflection/network failure — skip quietly
        }
    }

    /** The packet's first {@code List} field, found by type (not obfuscated name). */
    private static java.lang.reflect.Field findEntriesField() {
        for (java.lang.reflect.Field f : SPlayerListItemPacket.class.getDeclaredFields()) {
            // The type must match exactly; a field declared as ArrayList or Collection is not
            // chosen.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        // A null result turns decoration off for as long as the class is loaded, and base-name
        // updates are still sent.
        return null;
    }

    /** The entry's first {@code ITextComponent} field, found by type on first use. */
    private static java.lang.reflect.Field getDisplayNameField(Class<?> entryClass) {
        if (entryDisplayNameField != null) return entryDisplayNameField;
        for (java.lang.reflect.Field f : entryClass.getDeclaredFields()) {
            // The type must match exactly; the first such declared field is taken as the display
            // name.
            if (f.getType() == net.minecraft.util.text.ITextComponent.class) {
                f.setAccessible(true);
                entryDisplayNameField = f;
                return f;
            }
        }
        return null;
    }

}
