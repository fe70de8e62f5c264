/*
 * Shows statuses in the tab list of players without the mod by sending each of them per-target
 * display-name packets. tickTabList runs from ServerSide.tick, builds a localized description for
 * every online target and compares it with SENT_TAB_NAMES, so only changed rows are sent. Packets
 * come from the class_2703 constructor, and then their first entry's display name is overwritten
 * through reflected fields found by type. removePlayer and clearAll keep the sent-name map in step
 * with disconnects and shutdown.
 */
package com.peltatix.playerstatuses.b.mc1_17.server;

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

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_268;
import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Vanilla side effects for players without the mod. Reflection lookups degrade to a no-op
 * when they cannot be resolved, and all errors are swallowed: the tab list is cosmetic, and
 * a mapping mismatch must never crash the server.
 */
public final class VanillaBridge {
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion text on the status suffix added to tab names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a viewer must have existed before their tab list is touched. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** Player info packet entry list field, resolved by type and cached. */
    private static final Field PACKET_ENTRIES = findEntriesField();
    /** Entry inner-class display name field, resolved once by runtime type. */
    private static Field entryDisplayNameField;

    /** viewerUuid -> targetUuid -> status description pushed to that viewer's tab list. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    private VanillaBridge() {
    }

    /** Per-tick entry point. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();
        tickTabList(players, relay, settings, now);
    }

    /** Drop all per-player caches when someone leaves, keeping the diff maps bounded. */
    public static void removePlayer(UUID playerId) {
        // Removes the leaver both as a viewer and as a target in every other viewer's map, so a
        // returning player starts with no recorded rows.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) {
            map.remove(playerId);
        }
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    public static void clearAll() {
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return 0;
    }

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
            ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // Viewers are skipped when the feature is off, when they hold the mod, or when
            // field_6012 has not yet reached 20 since joining. Any rows pushed to them earlier are reset first.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap == null || prevMap.isEmpty()) {
                    continue;
                }
                // Reset every previously-touched row so disabling the flag wipes our tab names.
                for (class_3222 target : players) {
                    // Only targets still online are reset; rows for targets no longer in the list
                    // go away with the removed map.
                    if (prevMap.containsKey(target.method_5667())) {
                        sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // An empty locale from PlayerLanguage means the configured LANGUAGE setting is used.
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // targets invisible to the viewer or in spectator mode show no status
                boolean hidden = (target != viewer && target.method_5756(viewer)) || target.method_7325();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                // Descriptions are built in the viewer's language, so one status can cache
                // different strings for two viewers, and a language change resends the row.
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                String prev = viewerMap.getOrDefault(targetId, "");
                // For example, when a target goes AFK, prev is "" and desc is non-empty, so the
                // row is stored and decorated. When the status ends, desc is "" again, so the
                // entry is removed and a reset is sent.
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                    continue;
                }
                // Recorded before sending, so a send that fails inside sendTabDisplayName is not
                // retried until desc changes.
                viewerMap.put(targetId, desc);
                class_2561 base = target.method_14206();
                // When method_14206 gives null, the base text is built with class_268.method_1142
                // from method_5781 and method_5477.
                if (base == null) {
                    base = class_268.method_1142(target.method_5781(), target.method_5477());
                }
                // The suffix " [desc]" is appended to the base, styled with field_1080 and tagged
                // with TAB_INSERTION_TAG.
                class_2561 decorated = base.method_27661().method_10852(
                        new class_2585(" [" + desc + "]").method_27694(
                                s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    /** Clientbound UPDATE_DISPLAY_NAME for one target, sent to one viewer only.
     * customName==null restores the vanilla name/team display name. */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            // With a null name, or when the entry list field was not found, the packet goes out
            // exactly as the constructor built it.
            if (customName != null && PACKET_ENTRIES != null) {
                List<?> entries = (List<?>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    // The packet is built for a single target, so only its first entry is edited.
                    Object entry = entries.get(0);
                    Field f = getDisplayNameField(entry.getClass());
                    if (f != null) {
                        f.set(entry, customName);
                    }
                }
            }
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // mapping mismatch: the vanilla display name stays, which is the safe degradation
        }
    }

    /** The packet's entry list is its only List field, so resolve it once by type. */
    private static Field findEntriesField() {
        for (Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** The entry's display name is its first text component field; resolved once by type and cached. */
    private static Field getDisplayNameField(Class<?> entryClass) {
        // The first field found is reused for every later entry class. A failed scan is not
        // cached, so it repeats on each call.
        if (entryDisplayNameField != null) {
            return entryDisplayNameField;
        }
        for (Field f : entryClass.getDeclaredFields()) {
            if (f.getType() == class_2561.class) {
                f.setAccessible(true);
                entryDisplayNameField = f;
                return f;
            }
        }
        return null;
    }
}
