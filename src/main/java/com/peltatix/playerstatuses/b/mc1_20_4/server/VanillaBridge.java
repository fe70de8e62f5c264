/*
 * Keeps player statuses visible to players without the mod, through tab-list name overrides and
 * floating text-display labels. Each call to tick first checks whether any non-mod player has been
 * online for at least the join grace, then refreshes the overhead labels and after that the
 * per-viewer tab names. Two static maps hold all state: one label entry per subject, and, for each
 * viewer, the last description sent about each subject. That state assumes a single caller, so
 * removePlayer must run when a player leaves and clearAll when the feature stops. The reflective
 * handles are resolved once when the class loads, and each of them may be null, in which case the
 * feature that needs it does less or nothing.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_270;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Shows player statuses to vanilla clients that have no mod.
 *
 * <ul>
 *   <li><b>Tab list:</b> each vanilla viewer gets "&lt;Name&gt; [status]" — the status
 *       suffixed next to the player's normal tab name (sent as a per-viewer display-name
 *       override, re-sent whenever the status text changes).</li>
 *   <li><b>Overhead:</b> while a vanilla viewer is online, one "text display" entity is
 *       spawned above each player carrying the status text and moved along with them.
 *       It is removed client-side for the subject, mod users and viewers whose team rules
 *       hide the subject's name tag.</li>
 * </ul>
 *
 * Turning a feature off reverts the tab entries and despawns the overhead labels on the next tick.
 */
public final class VanillaBridge {

    /** Entity tag identifying our overhead labels (so they can be bulk-removed). */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Set as the insertion text on the style of the appended " [status]" suffix in the tab name.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a player must have been online before counting as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    // Reflective accessors, resolved once.
    private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);
    /**
     * Found by signature, not by name: the first declared void method on class_8113 that takes
     * exactly one class_8113.class_8114. If it is null, configureDisplay only sets the text.
     */
    private static final Method SET_BILLBOARD = findMethod(class_8113.class, class_8113.class_8114.class);
    /**
     * If this is null, sendTabDisplayName still sends its packet, but without the decoration, so
     * viewers see the plain tab name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One shared overhead label per SUBJECT player, plus the viewers who already
     *  got the hide packet (so it isn't re-sent every tick). */
    private static final class OverheadEntry {
        /**
         * Final, so a respawned label always gets a new OverheadEntry rather than a swapped
         * entity.
         */
        final class_8113.class_8123 display;
        /**
         * Compared with each tick's freshly described text, so entity metadata is only rewritten
         * when the wording actually changes.
         */
        String lastText;
        /**
         * Emptied every 20 ticks by tick, and a leaving viewer is removed from it by removePlayer,
         * so hide packets are sent again after either event.
         */
        final Set<UUID> hiddenFrom = new HashSet<>();   // viewers who got the hide packet
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(class_8113.class_8123 display, String lastText) {
            this.display = display; this.lastText = lastText;
        }
    }
    // One shared label per subject (not per viewer), hidden per viewer via remove packets.
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    // What display name we last told each vanilla viewer about each subject (so set/clear is minimal).
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /** Tick counter driving the periodic hide-set reset and orphan sweep. */
    private static int tickCounter;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private VanillaBridge() {}

    /** Refreshes both the overhead labels and the tab list. Runs on the server thread. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // This same list is passed to both halves, so the overhead pass and the tab pass see the
        // same set of players on a given tick.
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overhead labels are only needed while someone without the mod is online.
        boolean hasVanillaViewer = false;
        for (class_3222 p : players) {
            // Only a non-mod player whose field_6012 has reached 20 counts here. A player who
            // joined less than 20 ticks ago does not, on their own, cause labels to be spawned.
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) hasVanillaViewer = true;
        }

        // Both passes call relay.current with the same now, so the overhead text and the tab text
        // agree within a tick.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Every second forget who already got the hide packet, so it is sent again
        // after the client re-tracks the label.
        int count = ++tickCounter;
        // On ticks 20, 40, 60 and so on, every hide set is emptied, so the next tickOverheads
        // resends remove packets to clients that may have started tracking the label again. The
        // orphan sweep below runs on ticks 1, 101, 201 and so on.
        if (count % 20 == 0) for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();

        // Periodically despawn tagged labels that are no longer tracked.
        if (count % 100 == 1) purgeOrphansAround(players);
    }

    /** Removes a player's overhead label and all tab-list state about them, as subject and as viewer. */
    public static void removePlayer(UUID playerId) {
        // Subject side: the label is despawned unless method_31481 (isRemoved) already reports it
        // gone.
        OverheadEntry entry = OVERHEADS.remove(playerId);          // --- subject removal
        if (entry != null && !entry.display.method_31481()) entry.display.method_31472();
        // Viewer side: if the same player joins again, they get fresh hide packets.
        // forget a leaver as a viewer
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        // Drops what this player was shown as a viewer. No packets are sent here.
        SENT_TAB_NAMES.remove(playerId);                            // --- viewer removal
        GRACE_PASSED.remove(playerId);
        // Drops this player as a subject from every other viewer's record, so if they return,
        // their status is treated as never sent.
        for (Map<UUID, String> m : SENT_TAB_NAMES.values()) m.remove(playerId);  // subject removal too
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    /** Despawns every active overhead label and forgets the tab-list state (disable / shutdown). */
    public static void clearAll() {
        // Only server-side entities and local records are cleared. No tab-list revert packets are
        // sent from here.
        for (OverheadEntry e : OVERHEADS.values()) if (!e.display.method_31481()) e.display.method_31472();
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Number of overhead labels currently tracked. */
    public static int activeOverheadCount() { return OVERHEADS.size(); }

    // ------------------------------------------------------------------ overhead

    private static void tickOverheads(List<class_3222> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // The feature is on only when the setting is on, a vanilla viewer exists and the text
        // setter was resolved. Without that setter, no labels are spawned at all.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
                && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            // The isEmpty check skips the loop on ticks where nothing is tracked.
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry e : OVERHEADS.values()) if (!e.display.method_31481()) e.display.method_31472();
                OVERHEADS.clear();
            }
            return;
        }
        // One label entity is shared by all viewers, so its text uses the server language, unlike
        // the tab list, which uses each viewer's own language.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Ids of online players, to drop labels of those who left.
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (class_3222 target : players) {
            UUID id = target.method_5667();
            onlineIds.add(id);
            // only label players actually rendering in-world
            // Team nametagVisibility == NEVER hides the vanilla name tag client-side — respect it
            var targetTeam = target.method_5781();
            // False only for field_1443, which canViewerSeeNameTag treats as hiding the name tag
            // from everyone. In that case the subject gets no label at all, rather than one hidden
            // from every viewer separately.
            boolean teamAllowsAny = targetTeam == null || targetTeam.method_1201()
                    != class_270.class_272.field_1443;
            PlayerStatus status = relay.current(id, now);
            // All conditions must hold. If any fails, an existing label is despawned at once
            // instead of being hidden per viewer.
            boolean show = !status.isNone() && teamAllowsAny && target.method_5805() && !target.method_7325()
                    && !target.method_5767() && !target.method_21751() && !target.method_5782();
            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) { if (!entry.display.method_31481()) entry.display.method_31472(); OVERHEADS.remove(id); }
                continue;
            }
            String text = StatusCommands.describe(defaultLang, status);
            // Label height is feet plus body height plus 0.55. For example, feet at y 64.0 and a
            // height of 1.8 place it at 66.35.
            double x = target.method_23317();
            double y = target.method_23318() + target.method_17682() + 0.55;
            double z = target.method_23321();
            // A new label is spawned when none is tracked, when the tracked one was removed (for
            // example by the orphan sweep) or when it sits in a different world object than the
            // subject.
            if (entry == null || entry.display.method_31481() || entry.display.method_37908() != target.method_37908()) {
                // spawn a fresh label for this subject — also after the old one was removed
                // or the player changed dimension
                if (entry != null && !entry.display.method_31481()) entry.display.method_31472();
                // Scans the whole entity type registry on every spawn. The result is not cached.
                class_1299<?> type = findTextDisplayType();
                // This return leaves the whole method, so the remaining players and the cleanup of
                // departed players are skipped for this tick.
                if (type == null) return; // no text display type registered — skip
                class_8113.class_8123 display = new class_8113.class_8123(
                        (class_1299) type, (class_1937) target.method_37908());
                // The position, tag, billboard and text are all set before method_8649 adds the
                // entity, so it first appears already placed and filled in.
                display.method_5814(x, y, z);
                // The tag is what purgeOrphansAround matches on.
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_37908().method_8649(display);
                // lastText starts equal to the spawned text, so the next tick does not rewrite it.
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // hot path: just move the label; only touch metadata when text changed
                entry.display.method_5814(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }
            // Remove the label client-side for the subject itself, mod users and viewers whose
            // team rules hide the subject's name tag. Only viewers in the entity's dimension
            // track it, so only those get the packet.
            for (class_3222 viewer : players) {
                // class_2716 (ClientboundRemoveEntitiesPacket)
                boolean hide = viewer == target || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // hiddenFrom.add returns false when the viewer is already recorded, so at most one
                // packet per viewer is sent per 20-tick window. Viewers in another world are not
                // recorded, so they still get the packet after they arrive.
                if (hide && viewer.method_37908() == target.method_37908() && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    // Removes the label only on that client. The entity keeps existing on the
                    // server for everyone else.
                    viewer.field_13987.method_14364(new class_2716(new int[] { entry.display.method_5628()}));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }
        // drop labels for players who left the server
        java.util.Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // Runs after the main loop because onlineIds is only complete once every player has been
        // visited.
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.method_31481()) me.getValue().display.method_31472();
                it.remove();
            }
        }
    }

    /**
     * Despawns entities near online players that carry the {@code playerstatuses.overhead}
     * tag but are not one of the labels tracked in {@code OVERHEADS}.
     */
    private static void purgeOrphansAround(java.util.List<class_3222> players) {
        // With nobody online there are no areas to search.
        if (players.isEmpty()) return;
        // Holds the tracked label entities, which the filter must not despawn.
        Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        java.util.List<class_1297> orphans = new ArrayList<>();
        for (class_3222 p : players) {
            // Searches a box around each player, grown by 24.0. Boxes that overlap can list the
            // same entity twice, which the removed-check at the despawn loop makes harmless.
            orphans.addAll(p.method_37908().method_8333((class_1297) null,
                    p.method_5829().method_1014(24.0),                     // method_5829 = getBoundingBox
                    e -> e != null && !active.contains(e) && !e.method_31481()   // method_31481 = isRemoved
                            && e.method_5738(OVERHEAD_TAG)));
        }
        // The check is repeated here because an entity listed twice is already removed the second
        // time.
        for (class_1297 orphan : orphans) if (!orphan.method_31481()) orphan.method_31472();
    }

    /** Team nametagVisibility gate: should a viewer with team {@code viewerTeam} see
     *  the name tag of a subject in team {@code targetTeam}? ALWAYS shows to all, NEVER hides
     *  from all, HIDE_FOR_OTHER_TEAMS shows only to fellow members, HIDE_FOR_OWN_TEAM only to others. */
    private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
        // A subject with no team shows its tag to everyone.
        if (targetTeam == null) return true; // default = everyone
        class_270.class_272 vis = targetTeam.method_1201();
        if (vis == class_270.class_272.field_1442) return true;
        if (vis == class_270.class_272.field_1443) return false;
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1444)    return sameTeam;        // visible to own team only
        if (vis == class_270.class_272.field_1446) return !sameTeam;       // visible to other teams only
        // Any other visibility value shows the tag.
        return true;
    }

    // ------------------------------------------------------------------ tab list

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        // Read every tick, so switching the setting off reverts each viewer's overrides on the
        // next tick through the branch below.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE); // for viewers without their own language
        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // vanilla-based viewers only, and only once past the join grace;
            // everyone else gets previously sent overrides reverted
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Taking the record out also means that, if the viewer qualifies again later,
                // every status is sent to them afresh.
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) for (class_3222 target : players)
                    if (prev.containsKey(target.method_5667())) sendTabDisplayName(viewer, target, null);
                continue;
            }
            // A qualifying viewer with nothing sent yet starts with an empty record.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // this viewer's own language, falling back to the server default
            String viewerLang = PlayerLanguage.of(viewer);
            // A null or empty language from PlayerLanguage.of both fall back to the server
            // setting.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // no status while the target is invisible to this viewer
                boolean hidden = (target != viewer && target.method_5756(viewer))
                        || target.method_7325(); // --- spectator always hides the target
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                // An empty string means "no override".
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // A subject never sent before defaults to "", so a subject with no status costs no
                // packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                // Only changes are sent. For example, a status going from none to "away" sends one
                // override, and later ticks with "away" send nothing.
                if (desc.equals(prev)) continue; // unchanged — don't spam the tab packet
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    // The entry is removed before the revert is sent, so the next tick again
                    // compares against "".
                    sendTabDisplayName(viewer, target, null); // revert to the normal tab name
                } else {
                    viewerMap.put(targetId, desc);
                    class_2561 base = target.method_14206();
                    // Without method_14206, the base name is built from the subject's team and
                    // method_5477 through class_268.method_1142.
                    if (base == null) base = class_268.method_1142(target.method_5781(), target.method_5477());
                    // The base component is copied before appending, so the subject's own name
                    // component is left unchanged. For example, a base "Alex" with desc "away"
                    // becomes "Alex [away]", with only the suffix styled.
                    class_2561 decorated = base.method_27661()
                            .method_10852(class_2561.method_43470(" [" + desc + "]")
                                    .method_27694(s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ------------------------------------------------------------------ reflection

    private static void configureDisplay(class_8113.class_8123 display, String text) {
        try {
            // Sets billboard mode field_42409. Any failure is ignored, so the label still receives
            // its text.
            if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        setDisplayText(display, text);
    }

    /**
     * Called on spawn and on every text change. It builds a fresh gray component each time.
     */
    private static void setDisplayText(class_8113.class_8123 display, String text) {
        try {
            if (SET_TEXT != null) SET_TEXT.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080)); // gray text
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /** Sends a display-name override for {@code target}'s tab entry to {@code viewer}. A null
     *  {@code customName} sends the unmodified entry, clearing the override. */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            // Builds an update packet with action field_29139 for the target alone. As built, it
            // describes the entry without our decoration, which is what a null customName relies
            // on to clear an override.
            class_2703 pkt = new class_2703(
                    class_2703.class_5893.field_29139, target);
            // If any condition fails, the packet goes out unmodified and the viewer sees the plain
            // name.
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                Object oldEntry = pkt.method_46329().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                // If withDisplayName returns null, the original entries stay and the plain name is
                // sent.
                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            // Any exception above is swallowed, so a failed build sends nothing for this viewer
            // and target.
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /** Rebuilds a packet Entry record, swapping its display-name component for our status decoration. */
    private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
        // Returns null for a class that is not a record, which leaves the packet unchanged.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component whose type is class_2561 is replaced. All other components are
            // copied through their accessors.
            if (types[i] == class_2561.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // A record's canonical constructor takes its components in declaration order, so the
        // collected types select it.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Returns the first matching method in getDeclaredMethods order, which the JDK does not
     * define, or null if none match.
     */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static class_1299<?> findTextDisplayType() {
        for (class_1299<?> type : class_7923.field_41177) {
            // Matches on the type's method_35050 value and returns the first type that has it.
            if ("text_display".equals(type.method_35050())) return type;
        }
        return null;
    }

    /** The packet's List field holds its entries — resolved by type, not by name. */
    private static Field findEntriesField() {
        // Takes the first List-typed field in getDeclaredFields order, or null if there is none.
        for (Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

}
