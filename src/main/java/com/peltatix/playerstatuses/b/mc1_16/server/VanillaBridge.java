/*
 * Shows statuses to players without the mod by adding a bracketed status to other players' names
 * in their tab list. Each tick, every viewer who qualifies gets one display-name update per target
 * whose described status changed since the last one sent. Viewers who stop qualifying get their
 * painted rows reverted. SENT_TAB_NAMES remembers what each viewer was last sent, and removePlayer
 * and clearAll keep it in step with joins, leaves and server stops.
 */
package com.peltatix.playerstatuses.b.mc1_16.server;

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
 * The mod-less player's window onto statuses, built from vanilla mechanisms only.
 *
 * <p><b>Tab list</b>: the status is painted into the list itself, one
 * UPDATE_DISPLAY_NAME per changed row. Rows are compared with the last text
 * sent and re-sent only on change, so a quiet server costs nothing.
 *
 * <p>The packet fields are found reflectively; each access degrades to a
 * no-op instead of a crash.
 */
public final class VanillaBridge {
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion text of the appended status. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /// Ticks a player must have been in the world before their tab list is painted.
    private static final int JOIN_GRACE_TICKS = 20;

    /** The packet's list of entries. */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * Found lazily from the first entry object seen, then reused for every later entry regardless
     * of its class.
     */
    private static Field entryDisplayNameField;

    /** What this server last made the viewer believe about each player's tab name. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    private VanillaBridge() {
    }

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        tickTabList(players, relay, settings, now);
    }

    /** A player left: drop their baseline and theirs from every viewer's map. */
    public static void removePlayer(UUID playerId) {
        // Removes the departed player both as a viewer and as a target in every other viewer's
        // map.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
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

    /** Always zero. */
    public static int activeOverheadCount() {
        return 0;
    }

    // ------------------------------------------------------------------ tab list

    private static void tickTabList(List<class_3222> players, StatusRelay relay, ServerSettings settings, long now) {
        // Both settings are read once per tick, so a reload takes effect on the next tick.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // A viewer who is disabled, has the mod, or is still within the join grace is not
            // painted. Any rows painted earlier are reset to the packet's own name, and only
            // for targets still online.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (class_3222 target : players) {
                        if (prev.containsKey(target.method_5667())) sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }

            // Inner map: target UUID to the last description sent. A missing key means the plain
            // name is showing.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<UUID, String>());
            String viewerLang = PlayerLanguage.of(viewer);
            // Falls back to the server LANGUAGE setting when the viewer's locale cannot be read.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // A target for which method_5756(viewer) or method_7325 is true is treated as
                // having no status, so its row reverts to plain.
                boolean hidden = (target != viewer && target.method_5756(viewer)) || target.method_7325();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // Defaulting to "" makes "no status, never painted" compare equal and send
                // nothing. Example: a target described as "AFK" last tick and still "AFK" now
                // sends no packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;
                // The status cleared, so the entry is dropped and the row is reset.
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    class_2561 base = target.method_14206();
                    // When method_14206 gives null, the base name is built with
                    // class_268.method_1142 from method_5781 and method_5477.
                    if (base == null) {
                        base = class_268.method_1142(target.method_5781(), target.method_5477());
                    }
                    // For a description of "AFK" the row reads as the base name followed by "
                    // [AFK]", styled with field_1080 and tagged with TAB_INSERTION_TAG as
                    // insertion text.
                    class_2561 decorated = base.method_27661().method_10852(new class_2585(" [" + desc + "]")
                            .method_27694(s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * One UPDATE_DISPLAY_NAME for the target's row, sent to the viewer. A null
     * name leaves the entry's display name as the packet built it.
     */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        // The packet is built for the target with action field_12374, and its first entry's
        // display name is then overwritten reflectively. If either field cannot be found, the
        // packet is sent as built.
        try {
            net.minecraft.class_2703 pkt = new net.minecraft.class_2703(
                    net.minecraft.class_2703.class_2704.field_12374, target);
            if (customName != null && PACKET_ENTRIES != null) {
                @SuppressWarnings("unchecked")
                List<Object> entries = (List<Object>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    Object entry = entries.get(0);
                    Field f = getDisplayNameField(entry.getClass());
                    if (f != null) f.set(entry, customName);
                }
            }
            // Sent only to this viewer, so each viewer can see different text for the same target.
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fields not accessible; the tab list stays vanilla
        }
    }

    /**
     * Takes the first declared field of type List on class_2703 and makes it accessible. Returns
     * null if there is none.
     */
    private static Field findEntriesField() {
        for (Field f : net.minecraft.class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static Field getDisplayNameField(Class<?> entryClass) {
        if (entryDisplayNameField != null) return entryDisplayNameField;
        // Takes the first declared field typed exactly class_2561 and caches it.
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
