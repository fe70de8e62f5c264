/*
 * Shows each player's status to clients that lack the mod, using only entities and packets those
 * clients already understand. Each tick, tick decides whether any such viewer exists, then runs
 * the overhead lane and the tab-list lane in that order, then runs periodic maintenance from a
 * shared counter. The overhead lane keeps one floating text entity per visible subject in
 * OVERHEADS and sends per-viewer hide packets to those who should not see it. The tab-list lane
 * sends per-viewer display-name packets and remembers what it sent in SENT_TAB_NAMES so later
 * ticks send only changes and resets. All state is static and assumes calls come from one thread.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.server;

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
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_270;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Renders statuses through vanilla features for players without the mod:
 * <ul>
 *   <li><b>Overhead</b> — a {@code text_display} entity riding above each
 *       player's head, hidden from modded players and from the subject.</li>
 *   <li><b>Tab list</b> — a status suffix on every entry's display name,
 *       sent per viewer in the viewer's language.</li>
 * </ul>
 */
public final class VanillaBridge {
    /** Scoreboard tag marking our overhead displays. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Style insertion marking the tab-list status suffix. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks after join before a player is treated as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;
    /**
     * Resolved once at class load as the first List-typed field declared on the packet class; when
     * null, tab packets are still sent but without the rewritten display name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** Lazily resolved reflection targets inside the display entity class. */
    private static Method setTextMethod;
    /**
     * Both stay null if resolution finds no match, and the flag below stops further attempts, so
     * the billboard is then simply never set.
     */
    private static Method setBillboardMethod;
    private static Object centerBillboard;
    /**
     * Set before resolution runs, so a failed search is not retried on later calls.
     */
    private static boolean displayMethodsResolved;

    /**
     * Tracks one subject's display and the text last pushed to it, so the text is re-sent only
     * when the description changes.
     */
    private static final class OverheadEntry {
        final class_1297 display;
        String lastText;
        /** Viewers we've already hidden this display from (cleared every second to heal stray adds). */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(class_1297 display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the subject player's UUID, not by the display entity.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /** The tab-list display names we last set per viewer, so a player who left the lane is reset. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players who have passed the join grace since joining; a respawn keeps them here. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /**
     * Incremented once per tick call and used only for the two periodic tasks.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) {
            GRACE_PASSED.add(p.method_5667());
            return true;
        }
        return GRACE_PASSED.contains(p.method_5667());
    }

    /** Runs both lanes once. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // Every online player is both a possible subject and a possible viewer in both lanes.
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // True as soon as one online player has no mod and has passed the join grace; otherwise
        // the overhead lane removes every display.
        boolean hasVanillaViewer = false;
        for (class_3222 p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        // The overhead lane runs first, so the hiddenFrom reset below takes effect on the next
        // tick and hide packets are re-sent then.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // With this schedule hiddenFrom is emptied on counts 20, 40, 60 and so on, and orphans are
        // purged on counts 1, 101, 201, so the first tick already purges.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            // Heal any stray add packets between sweeps.
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Immediate cleanup when a player leaves. */
    public static void removePlayer(UUID playerId) {
        // The leaver's own display is disposed of unless it already reports itself gone.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.method_31481()) {
            entry.display.method_31472();
        }
        // Dropping the leaver from other entries' hiddenFrom means a rejoin under the same UUID
        // gets fresh hide packets.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        // Removes the leaver both as a viewer and as a target inside other viewers' maps; no reset
        // packets are sent here.
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) {
            map.remove(playerId);
        }
    }

    /** Removes all displays and forgets the sent tab names. */
    public static void clearAll() {
        // Sends no tab-list reset packets, so names already decorated on clients stay until a
        // later tick changes them.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.method_31481()) {
                entry.display.method_31472();
            }
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // Overhead lane
    private static void tickOverheads(List<class_3222> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now) {
        // The registry is scanned on every call; a null result disables the lane the same way the
        // setting does.
        class_1299<?> type = findTextDisplayType();
        // When disabled, every tracked display is disposed of and the map emptied, so re-enabling
        // rebuilds all of them from scratch.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && type != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.method_31481()) {
                        entry.display.method_31472();
                    }
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (class_3222 target : players) {
            UUID id = target.method_5667();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            class_270 targetTeam = target.method_5781();
            // If the team's visibility is the one constant that canViewerSeeNameTag always
            // rejects, no viewer could see the tag, so no display is kept at all.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.method_1201() != class_270.class_272.field_1443;
            // Any failed check removes an existing display instead of merely hiding it.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.method_5805()
                    && !target.method_7325()
                    && !target.method_5767()
                    && !target.method_21751()
                    && !target.method_5782();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) {
                    if (!entry.display.method_31481()) {
                        entry.display.method_31472();
                    }
                    OVERHEADS.remove(id);
                }
                continue;
            }

            // Overhead text uses the server's default language because a single entity is shared
            // by every viewer.
            String text = StatusCommands.describe(defaultLang, status);
            double x = target.method_23317();
            // The display sits 0.55 above the subject's height: a player at y 64.0 with height 1.8
            // gets a display at 66.35.
            double y = target.method_23318() + target.method_17682() + 0.55;
            double z = target.method_23321();
            // The existing display is reused only if it still exists and is in the same level
            // object as the subject; otherwise a fresh one is created in the subject's level.
            if (entry != null && !entry.display.method_31481()
                    && entry.display.field_6002 == target.field_6002) {
                entry.display.method_5814(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            } else {
                if (entry != null && !entry.display.method_31481()) {
                    entry.display.method_31472();
                }
                // A fresh entity has an empty hiddenFrom, so every hiding viewer gets a new hide
                // packet for it below.
                class_1297 display = type.method_5883(target.field_6002);
                if (display == null) {
                    // This ends the whole overhead pass for the tick, so later players and the
                    // offline sweep wait for the next tick.
                    return;
                }
                display.method_5814(x, y, z);
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.field_6002.method_8649(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }

            // Viewers who should not see the display are the subject, every modded player, and
            // anyone the team name-tag rule excludes.
            for (class_3222 viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // hiddenFrom.add returns true only the first time, so each viewer gets at most one
                // hide packet per display until the periodic reset clears the set.
                if (hide && viewer.field_6002 == target.field_6002
                        && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    viewer.field_13987.method_14364(new class_2716(
                            new int[]{entry.display.method_5628()}));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // Removes displays of subjects no longer in the online list, which removePlayer would
        // normally have handled already.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.method_31481()) {
                    me.getValue().display.method_31472();
                }
                it.remove();
            }
        }
    }

    /**
     * Reaps tagged display entities near players that are no longer tracked.
     */
    private static void purgeOrphansAround(List<class_3222> players) {
        // Returns early with nobody online, or when the text display type cannot be found.
        if (players.isEmpty() || findTextDisplayType() == null) {
            return;
        }
        // Displays currently tracked in OVERHEADS are spared; only tagged entities outside it
        // count as orphans.
        Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<class_1297> orphans = new ArrayList<>();
        for (class_3222 p : players) {
            // Searches a box around each player grown by 24 on every side; overlapping boxes can
            // list the same orphan twice, and the check below skips the second disposal.
            List<class_1297> nearby = p.field_6002.method_8333((class_1297) null, p.method_5829().method_1014(24.0),
                    entity -> entity != null && !active.contains(entity) && !entity.method_31481()
                            && entity.method_5738(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (class_1297 orphan : orphans) {
            if (!orphan.method_31481()) {
                orphan.method_31472();
            }
        }
    }

    /**
     * A null target team means no restriction, and any constant not matched below also allows
     * viewing.
     */
    private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
        if (targetTeam == null) {
            return true;
        }
        class_270.class_272 vis = targetTeam.method_1201();
        if (vis == class_270.class_272.field_1442) {
            return true;
        }
        if (vis == class_270.class_272.field_1443) {
            return false;
        }
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1444) {
            return sameTeam;
        }
        if (vis == class_270.class_272.field_1446) {
            return !sameTeam;
        }
        return true;
    }

    // Tab-list lane
    private static void tickTabList(List<class_3222> players, StatusRelay relay, ServerSettings settings,
                                    long now) {
        // The server-wide language setting is used when a viewer's own language is null or empty.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // Ineligible viewers are reset to plain names for each online target previously
            // decorated; entries for targets who have since left are dropped without a packet.
            if (!pastJoinGrace(viewer) || !enabled || relay.hasMod(viewerId)) {
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (class_3222 target : players) {
                        if (prevMap.containsKey(target.method_5667())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            // Holds, per target, the suffix text last sent to this viewer; a missing key means the
            // plain name is showing.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // && binds tighter than ||, so a target that passes the second check is hidden
                // even when it is the viewer, while the first check is skipped for the viewer
                // itself.
                boolean hidden = target != viewer && target.method_5756(viewer) || target.method_7325();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // The "" default makes an untracked target with no status compare equal, so no
                // packet is sent for it.
                String prev = viewerMap.getOrDefault(targetId, "");
                // Only changes produce packets: an unchanged description is skipped, and a cleared
                // one removes the key and sends the reset below.
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // null resets to the server-built name
                    continue;
                }
                viewerMap.put(targetId, desc);
                // Start from the name vanilla would show, falling back to the team-formatted name.
                class_2561 base = target.method_14206();
                if (base == null) {
                    base = class_268.method_1142(target.method_5781(), target.method_5477());
                }
                // The original name is copied and gets " [" + desc + "]" appended, carrying a
                // formatting constant and TAB_INSERTION_TAG as its insertion.
                class_2561 decorated = base.method_27661().method_10852(class_2561.method_43470(" [" + desc + "]")
                        .method_27694(s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    /** Resolves and caches the display members we need, once. */
    private static void resolveDisplayMethods(Class<?> displayClass) {
        if (displayMethodsResolved) {
            return;
        }
        displayMethodsResolved = true;
        // Takes the first void method with a single class_2561 parameter declared directly on the
        // display class.
        for (Method m : displayClass.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == class_2561.class) {
                m.setAccessible(true);
                setTextMethod = m;
                break;
            }
        }
        // The billboard setter is searched only one class up, on the direct superclass.
        Class<?> parent = displayClass.getSuperclass();
        if (parent != null) {
            for (Method m : parent.getDeclaredMethods()) {
                if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0].isEnum()) {
                    Object[] constants = m.getParameterTypes()[0].getEnumConstants();
                    for (Object c : constants) {
                        // The break leaves only the constant loop, so if several methods match,
                        // the last one seen in declaration order is kept.
                        if ("CENTER".equals(((Enum<?>) c).name())) {
                            m.setAccessible(true);
                            setBillboardMethod = m;
                            centerBillboard = c;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflection failures are swallowed, so the display is still added to the level even if the
     * billboard or text could not be set.
     */
    private static void configureDisplay(class_1297 display, String text) {
        resolveDisplayMethods(display.getClass());
        try {
            if (setBillboardMethod != null && centerBillboard != null) {
                setBillboardMethod.invoke(display, centerBillboard);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        setDisplayText(display, text);
    }

    /**
     * Every call re-wraps the plain string with the same formatting constant; failures leave the
     * previous text in place.
     */
    private static void setDisplayText(class_1297 display, String text) {
        resolveDisplayMethods(display.getClass());
        try {
            if (setTextMethod != null) {
                setTextMethod.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Builds a packet for one target under a single action; with a null customName it goes out
     * unchanged, which the caller uses as the reset.
     */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            class_2703 pkt = new class_2703(
                    class_2703.class_5893.field_29139, target);
            // The entries list is swapped for a one-element list holding the rebuilt entry; if the
            // rebuild returns null, the original entry is sent.
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                Object oldEntry = pkt.method_46329().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            // Any exception before this line means no packet is sent, yet the caller has already
            // updated SENT_TAB_NAMES for the viewer.
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Rebuilds a record entry with its display name component swapped. */
    private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
        // A null array means the entry is not a record, and the caller then keeps the original
        // entry.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component of this type is replaced, not just the first; all others are copied
            // through their accessors.
            if (types[i] == class_2561.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // Looks up the constructor whose parameter types match the components in order, which for
        // a record is its canonical constructor.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Matches on the string the type returns from method_35050 and returns null if no registered
     * type matches.
     */
    private static class_1299<?> findTextDisplayType() {
        for (class_1299<?> type : class_7923.field_41177) {
            if ("text_display".equals(type.method_35050())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Takes the first List-typed declared field in declaration order; a null result turns the
     * display-name rewrite off.
     */
    private static Field findEntriesField() {
        for (Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
