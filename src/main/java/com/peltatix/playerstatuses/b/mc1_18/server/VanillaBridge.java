/*
 * Keeps, for each viewer without the mod, the status suffix last sent for every other player, and
 * sends a player-list update only when that suffix changes. Each tick, tickTabList walks every
 * viewer–target pair and computes the localized status text via StatusCommands.describe. It then
 * calls sendTabDisplayName with a decorated name, or with null to restore the plain one.
 * ServerSide calls tick() every server tick, removePlayer() on disconnect and clearAll() on stop,
 * and all three share the SENT_TAB_NAMES map.
 */
package com.peltatix.playerstatuses.b.mc1_18.server;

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
 * Shows statuses to players without the mod through the vanilla tab list: the status text
 * is appended to each player's display name in a per-viewer player-list update packet.
 * Targets invisible to the viewer and spectators show no status.
 */
public final class VanillaBridge {

    private VanillaBridge() {
    }

    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion text set on the appended status, marking it as ours. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a viewer must have been present before tab names are sent to it (20 ticks = 1 second). */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Entries field of {@link class_2703}, found as its List-typed field.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();
    /** Cached display-name field of a packet entry. */
    private static Field entryDisplayNameField;

    /**
     * Per viewer: the status text last sent for each target in the tab list (absent = none).
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /** Called once per server tick: tab list. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Mod players get statuses over the mod channel; the tab list only serves the others.
        tickTabList(players, relay, settings, now);
    }

    /** The player has left the game: delete all its records, as viewer and as target. */
    public static void removePlayer(UUID playerId) {
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        // Only records are dropped here; no restore packets are sent for the departed player.
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) {
            map.remove(playerId);
        }
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    /** Server shutdown/single-player exit: clear all records. */
    public static void clearAll() {
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Number of active overhead displays; always 0, this bridge shows none. */
    public static int activeOverheadCount() {
        return 0;
    }

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // Disabled, mod player or just joined: restore any names sent to this viewer.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap == null || prevMap.isEmpty()) {
                    continue;
                }
                for (class_3222 target : players) {
                    // Only targets still online get a restore packet; records for the others
                    // vanish with the removed map.
                    if (prevMap.containsKey(target.method_5667())) {
                        sendTabDisplayName(viewer, target, null); // restore original
                    }
                }
                continue;
            }
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Read on every tick, so a change of language yields a new description and the names
            // are resent.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                // Language unknown: use the server's configured language.
                viewerLang = fallbackLang;
            }
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // Targets invisible to this viewer and spectators show no status.
                boolean hidden = (target != viewer && target.method_5756(viewer)) || target.method_7325();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // Comparing against the last sent text means an unchanged status costs no packet;
                // a target whose status ends gives desc "" against a stored text, so its record is
                // removed and the plain name restored.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    // Recorded before sending; if sendTabDisplayName swallows an exception, the
                    // same text is not retried until it changes.
                    viewerMap.put(targetId, desc);
                    class_2561 base = target.method_14206();
                    if (base == null) {
                        // Without a custom display name, the base is rebuilt from the target's
                        // team and name through class_268.method_1142.
                        base = class_268.method_1142(target.method_5781(), target.method_5477());
                    }
                    // The appended suffix has the form " [text]", with formatting field_1080 and
                    // TAB_INSERTION_TAG as its insertion; the base goes through method_27661
                    // first.
                    class_2561 decorated = base.method_27661()
                            .method_10852(new class_2585(" [" + desc + "]")
                                    .method_27694(s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            // The packet is built for this one target, and only entry 0 of its entries list is
            // rewritten.
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            // With a null name the packet is sent as constructed, which the callers use to restore
            // the original display name.
            if (customName != null && PACKET_ENTRIES != null) {
                @SuppressWarnings("unchecked") List<Object> entries = (List<Object>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    Object entry = entries.get(0);
                    Field f = getDisplayNameField(entry.getClass());
                    if (f != null) {
                        f.set(entry, customName);
                    }
                }
            }
            // Sent straight on the viewer's field_13987, so only this viewer sees the changed
            // name.
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unexpected packet layout or no connection: skip.
        }
    }

    /** The first List-typed field of class_2703: its entries. */
    private static Field findEntriesField() {
        for (Field f : class_2703.class.getDeclaredFields()) {
            // Matches the declared type List exactly; the first such field is taken.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** The first class_2561-typed field of the entry class: its display name. */
    private static Field getDisplayNameField(Class<?> entryClass) {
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
