/*
 * Each tick, works out the label that every viewer without the mod should see for every online
 * player. A single-entry tab-list packet is sent only when that text differs from what was last
 * sent. SENT_TAB_NAMES remembers those sends, keyed by viewer and then by target; removePlayer and
 * clearAll prune it when players leave or the server stops. The display name inside the packet is
 * patched through two fields found by reflection, and any failure leaves the tab list as it was.
 */
package com.peltatix.playerstatuses.b.mc1_19.server;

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
import net.minecraft.class_268;
import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Makes statuses visible to players WITHOUT the mod, on the dedicated server:
 * a per-viewer tab-list label {@code Name [status]}, in the viewer's language.
 *
 * <p>The label is applied as a display-name override in a player-info update
 * packet sent only to that viewer; clearing it sends the same update without
 * the override.</p>
 */
public final class VanillaBridge {
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Number of active overhead displays for the info readout; this version has none.
     */
    public static int activeOverheadCount() {
        // Always 0 here.
        return 0;
    }

    private VanillaBridge() {
    }

    /** Called once per tick from {@link ServerSide#tick(MinecraftServer)}. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();
        tickTabList(players, relay, settings, now);
    }

    /** Forget the tab-list labels sent to or about a departing player. */
    public static void removePlayer(UUID playerId) {
        // Drops the player both as a viewer and as a target, so a rejoin under the same id starts
        // with no remembered labels and gets fresh sends.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> viewerMap : SENT_TAB_NAMES.values()) {
            viewerMap.remove(playerId);
        }
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    public static void clearAll() {
        // Forgets every remembered label without sending anything, so clients are not told to
        // reset.
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    // ---- Tab-list label, per-viewer ----------------------------------------

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // Feature off, viewer has the mod, or viewer still within the join grace:
            // clear any labels sent to this viewer before.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Removing the map means the next eligible tick starts from nothing and resends
                // every label. Clears go only to targets still online; labels for players who left
                // are just forgotten.
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (class_3222 target : players) {
                        if (prev.containsKey(target.method_5667())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }
            // Created on the first eligible tick; an empty map means this viewer has not been sent
            // any label yet.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Labels are described in the viewer's own language, falling back to the
            // server's configured language.
            String viewerLang = PlayerLanguage.of(viewer);
            // PlayerLanguage returns an empty string on any failure, and an empty language falls
            // back to ServerSettings.LANGUAGE.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // Targets invisible to the viewer, and spectators, get no label.
                boolean hidden = (target != viewer
                        && target.method_5756(viewer))
                        || target.method_7325();
                // A hidden target counts as NONE, so a label already sent for it is cleared rather
                // than kept.
                PlayerStatus status = hidden
                        ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? ""
                        : StatusCommands.describe(viewerLang, status);
                // A missing entry counts as "": "AFK" after "AFK" skips the send, "" after "AFK"
                // clears the label, and a language change that alters the text sends it again.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // A non-null method_14206() is used as it stands; only when it is null is the
                    // team-decorated name built.
                    class_2561 base = target.method_14206();
                    if (base == null) {
                        // No custom tab-list name: use the team-decorated name.
                        base = class_268.method_1142(target.method_5781(), target.method_5477());
                    }
                    // The suffix " [desc]" goes after the base name, so a description "AFK" shows
                    // as the name followed by " [AFK]".
                    class_2561 decorated = base.method_27661()
                            .method_10852(class_2561.method_43470(" [" + desc + "]")
                                    .method_27694(s -> s
                                            .method_10977(class_124.field_1080) // gray
                                            .method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /** Sends a single-entry display-name update so the viewer sees {@code customName}
     *  for the target (or null to clear back to default formatting). */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target,
                                           class_2561 customName) {
        try {
            // Built for this one target with action field_29139; its entry holds whatever the
            // constructor fills in.
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139,
                    new class_3222[]{target});
            // With no custom name, or with no entries field found, the packet goes out unmodified,
            // which is how a label is cleared.
            if (customName != null && PACKET_ENTRIES != null) {
                @SuppressWarnings("unchecked")
                List<Object> entries = (List<Object>) PACKET_ENTRIES.get(pkt);
                if (entries != null && !entries.isEmpty()) {
                    Object entry = entries.get(0);
                    // Only the first entry is patched, matching the single target given to the
                    // constructor.
                    Field displayField = getDisplayNameField(entry.getClass());
                    if (displayField != null) displayField.set(entry, customName);
                }
            }
            // Sent on the viewer's own connection, so no other player sees this label.
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The label is best-effort; failures are ignored.
        }
    }

    /** Insertion text set on the tab-list label. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Reflection accessor for {@code class_2703}'s entries list, used by the
     *  per-viewer tab displayName override. */
    private static final java.lang.reflect.Field PACKET_ENTRIES = findEntriesField();

    /** Lazily-found field on the {@code class_2703} entry holding the
     *  displayName component. Cached because the entry class is stable across calls. */
    private static java.lang.reflect.Field ENTRY_DISPLAY_NAME_FIELD;

    /**
     * Runs once when the class initialises; a null result turns the override off for the JVM's
     * lifetime.
     */
    private static java.lang.reflect.Field findEntriesField() {
        // Takes the first List-typed field declared on class_2703.
        for (java.lang.reflect.Field field : class_2703.class.getDeclaredFields()) {
            if (field.getType() == List.class) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static java.lang.reflect.Field getDisplayNameField(Class<?> entryClass) {
        // Only a successful lookup is cached; when the entry class has no class_2561 field, every
        // call scans again and returns null.
        if (ENTRY_DISPLAY_NAME_FIELD != null) return ENTRY_DISPLAY_NAME_FIELD;
        // Takes the first class_2561-typed field of the entry as its display name.
        for (java.lang.reflect.Field field : entryClass.getDeclaredFields()) {
            if (field.getType() == class_2561.class) {
                field.setAccessible(true);
                ENTRY_DISPLAY_NAME_FIELD = field;
                return field;
            }
        }
        return null;
    }

    /** Players for whom we've sent a custom-formatted tablist name, keyed by viewer.
     *  Tracking the value (not just a boolean) lets us short-circuit redundant sends when
     *  a player's status + viewer's language tag are both unchanged. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Ticks a viewer must have existed before it gets tab-list labels.
     */
    private static final int JOIN_GRACE_TICKS = 20;

}
