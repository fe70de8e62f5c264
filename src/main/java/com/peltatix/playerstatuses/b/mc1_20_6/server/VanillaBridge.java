/*
 * Mirrors each online player's current status onto vanilla clients, as a floating text entity
 * above the player and as a suffix on their tab-list name. The tick method computes the state once
 * per server tick, then calls tickOverheads and tickTabList, both of which read the same
 * StatusRelay and ServerSettings. OVERHEADS and SENT_TAB_NAMES hold what has already been spawned
 * or sent, so work is done only when something changes. removePlayer and clearAll must be called
 * on disconnect and shutdown so this static state doesn't keep entities or entries for players who
 * are gone. Version-sensitive setters, fields and constructors are found by reflection, and each
 * lookup that fails switches off only its own feature.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.server;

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
 * Server-side display of statuses for players without the client mod.
 * It projects the current set of statuses onto two vanilla surfaces, one for the tab list and one above players' heads.
 * Everything runs server-side, so vanilla clients see it without the mod.
 *
 * The lifecycle hooks call {@link #removePlayer(UUID)} and {@link #clearAll()}.
 */
public final class VanillaBridge {

    /**
     * Scoreboard tag of the text_display entities used as overhead tags.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /**
     * Insertion set on the status suffix of tab-list names.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * After a vanilla player joins the server, wait this many ticks before thinking about them.
     * 20 game ticks = 1 sec.
     */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Text setter of the text display, looked up by reflection.
     */
    private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);

    /** Billboard setter of the display, looked up by reflection. */
    private static final Method SET_BILLBOARD =
            findMethod(class_8113.class, class_8113.class_8114.class);

    /** The entries list field of the player info packet. */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * lastText           The last text which was shown by the overhead tag.
     * hiddenFrom         Viewers the tag entity has already been removed for.
     * */
    private static final class OverheadEntry {
        /**
         * The live display entity owned by this entry; it is spawned once and then moved each tick
         * until it is replaced or removed.
         */
        final class_8113.class_8123 display;
        String lastText;
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(final class_8113.class_8123 display, final String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the target player's UUID, so each player has at most one tracked display at a time.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /**
     * Viewer UUID to (target UUID to the last description sent to that viewer). A missing key
     * means the viewer currently sees the unmodified vanilla entry, which is why an empty
     * description is compared against getOrDefault(..., "").
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick, so the periodic jobs below run on fixed tick intervals.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    /** Updates the overhead tags and tab-list names. */
    public static void tick(final MinecraftServer server, final StatusServer core, final long now) {
        final List<class_3222> players = server.method_3760().method_14571();
        final StatusRelay relay = core.relay();
        final ServerSettings settings = core.settings();

        boolean hasVanillaViewer = false;
        for (final class_3222 p : players) {
            // pastJoinGrace checks field_6012 against JOIN_GRACE_TICKS, so a player without the mod counts
            // as a vanilla viewer only after their first 20 ticks. If every player has the mod, no
            // overhead entities are spawned at all.
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // The counter is incremented before the checks, so the first call sees 1.
        int count = ++tickCounter;

        // Every 20 ticks (one second) the hide records are cleared, so the destroy packets in
        // tickOverheads go out again. This re-hides a tag that a client has been sent again since
        // it was last hidden.
        if (count % 20 == 0) {
            for (final OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // The count is 1 on ticks 1, 101, 201 and so on, so the orphan sweep runs on the very
        // first tick and then every 100 ticks (5 seconds).
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /**
     * Forgets the player both as a target and as a viewer, so a rejoin starts fresh. Their own tag
     * is removed, they are dropped from every hide set so destroy packets are sent again, and
     * their tab map and their entries in other viewers' maps are cleared.
     */
    public static void removePlayer(final UUID playerId) {
        final OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.method_31481()) {
            entry.display.method_31472();
        }
        for (final OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (final Map<UUID, String> map : SENT_TAB_NAMES.values()) {
            map.remove(playerId);
        }
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    /**
     * Removes every display that is still live and drops all tracked state; tickCounter is left
     * unchanged.
     */
    public static void clearAll() {
        for (final OverheadEntry entry : OVERHEADS.values()) {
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

    // Overheads

    private static void tickOverheads(final List<class_3222> players, final StatusRelay relay,
                                      final ServerSettings settings, final boolean hasVanillaViewer, final long now) {
        // Overheads are switched off by the setting, by having no vanilla viewer past the join
        // grace, or by SET_TEXT not being found. In any of these cases every existing display is
        // removed and the map emptied.
        final boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
                && hasVanillaViewer
                && SET_TEXT != null;

        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (final OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.method_31481()) {
                        entry.display.method_31472();
                    }
                }
                OVERHEADS.clear();
            }
            return;
        }

        // Overhead tags are shared by all viewers, so they use the server language.
        final String defaultLang = settings.get(ServerSettings.LANGUAGE);

        // Collects the UUIDs of everyone online, for the stale-entry sweep after the loop.
        final Set<UUID> onlineIds = new HashSet<>(players.size());
        for (final class_3222 target : players) {
            final UUID id = target.method_5667();
            onlineIds.add(id);

            final PlayerStatus status = relay.current(id, now);
            final class_270 targetTeam = target.method_5781();
            // A team whose visibility is field_1443 hides the tag from everyone, so no entity is
            // shown for its members.
            final boolean teamAllowsAny = targetTeam == null
                    || targetTeam.method_1201() != class_270.class_272.field_1443;

            final boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.method_5805()
                    && !target.method_7325()
                    && !target.method_5767()
                    && !target.method_21751()
                    && !target.method_5782();

            // The previous entry, if any, is reused when still valid, which avoids spawning a new
            // entity every tick.
            OverheadEntry entry = OVERHEADS.get(id);

            // When the target no longer qualifies, its entity is removed right away instead of
            // being kept hidden.
            if (!show) {
                if (entry != null) {
                    if (!entry.display.method_31481()) {
                        entry.display.method_31472();
                    }
                    OVERHEADS.remove(id);
                }
                continue;
            }

            final String text = StatusCommands.describe(defaultLang, status);
            // Place the tag 0.55 blocks above the top of the player's bounding box
            final double x = target.method_23317();
            // For example, a player at y 64.0 with a height of 1.8 gets the tag at y 66.35.
            final double y = target.method_23318() + target.method_17682() + 0.55;
            final double z = target.method_23321();

            // The entity is reused only while it is live and in the same level as the target.
            // After a level change it is removed and a new one is spawned in the target's current
            // level.
            if (entry != null && !entry.display.method_31481()
                    && entry.display.method_37908() == target.method_37908()) {
                entry.display.method_5814(x, y, z);
                // The text is pushed to the entity only when the rendered description differs from
                // lastText.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            } else {
                if (entry != null && !entry.display.method_31481()) {
                    entry.display.method_31472();
                }
                final class_1299<?> type = findTextDisplayType();
                if (type == null) {
                    // Without the text_display type no entity can be built, and the method returns
                    // at once, skipping the remaining targets and the stale-entry sweep for this
                    // tick.
                    return;
                }
                final class_8113.class_8123 display =
                        new class_8113.class_8123((class_1299) type, (class_1937) target.method_37908());
                display.method_5814(x, y, z);
                // The tag is what lets purgeOrphansAround find displays that are no longer in
                // OVERHEADS.
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_37908().method_8649(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }

            // Remove the tag entity on the clients of the target itself, of mod users
            // and of viewers whose team rules would hide the target's name tag.
            for (final class_3222 viewer : players) {
                // A viewer gets the destroy packet if they are the target, have the mod (which
                // draws its own tag), or are in a team the target's team rules would hide the name
                // tag from.
                final boolean hide = viewer == target
                        || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // hiddenFrom.add returns false for a viewer already handled, so each viewer gets
                // at most one destroy packet per one-second window. The same-level check skips
                // viewers whose client would not hold the entity.
                if (hide
                        && viewer.method_37908() == target.method_37908()
                        && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    viewer.field_13987.method_14364(new class_2716(new int[]{entry.display.method_5628()}));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // Drops entries for players who went offline without removePlayer being called, removing
        // their entities through the iterator so the map can be changed safely during the pass.
        final Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.method_31481()) {
                    me.getValue().display.method_31472();
                }
                it.remove();
            }
        }
    }

    /**
     * Removes tagged overhead entities near players that are no longer tracked.
     * */
    private static void purgeOrphansAround(final List<class_3222> players) {
        // With nobody online there are no areas to search.
        if (players.isEmpty()) {
            return;
        }
        // Displays that are still tracked are excluded, so only tagged leftovers, such as those
        // from a previous run or a replaced entry, are removed.
        final Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (final OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        final List<class_1297> orphans = new ArrayList<>();
        for (final class_3222 p : players) {
            // Searches a box grown by 24 blocks around each player, so only loaded areas near
            // players are swept.
            final List<class_1297> nearby = p.method_37908().method_8333(
                    (class_1297) null,
                    p.method_5829().method_1014(24.0),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.method_31481()
                            && entity.method_5738(OVERHEAD_TAG));
            // Matches are collected first and removed after all queries. An orphan near two
            // players appears twice, which the check in the next loop absorbs.
            orphans.addAll(nearby);
        }
        for (final class_1297 orphan : orphans) {
            if (!orphan.method_31481()) {
                orphan.method_31472();
            }
        }
    }

    /**
     * Whether a non-playermod viewer would be allowed (by the teams client-side visibility rules)
     * to see the target above their head when target is not normally hidden.
     *
     * <p>let's hope this logic matches the client
     */
    private static boolean canViewerSeeNameTag(final class_270 targetTeam, final class_270 viewerTeam) {
        // A target without a team has no rule, so its tag is visible.
        if (targetTeam == null) {
            return true;
        }
        // Values not matched below fall through to true. field_1444 allows only viewers in the
        // same team, and field_1446 allows only those outside it; a viewer with no team sees both.
        final class_270.class_272 vis = targetTeam.method_1201();
        if (vis == class_270.class_272.field_1442) {
            return true;
        }
        if (vis == class_270.class_272.field_1443) {
            return false;
        }
        if (viewerTeam == null) return true;
        final boolean sameTeam = targetTeam.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1444) {
            return sameTeam;
        }
        if (vis == class_270.class_272.field_1446) {
            return !sameTeam;
        }
        return true;
    }

    // Tab Entries

    private static void tickTabList(final List<class_3222> players, final StatusRelay relay,
                                    final ServerSettings settings, final long now) {
        // The server language is the fallback when a viewer's own language is unknown.
        final boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        final String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (final class_3222 viewer : players) {
            final UUID viewerId = viewer.method_5667();

            // Viewers who must not get suffixes (feature off, mod installed, or still inside the
            // join grace) have any names sent earlier reverted. The map is removed first, so this
            // happens only once.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                final Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev == null || prev.isEmpty()) {
                    continue;
                }
                // Only targets still online are reverted, because the packet is built from a live
                // player object.
                for (final class_3222 target : players) {
                    if (prev.containsKey(target.method_5667())) {
                        sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }

            final Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Use the viewer's own language, falling back to the server language
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (final class_3222 target : players) {
                final UUID targetId = target.method_5667();

                // A target that is invisible to this viewer, or that is flagged by method_7325, is
                // treated as having no status, so the suffix doesn't reveal it. A viewer always
                // counts as seeing themselves.
                final boolean hidden = (target != viewer && target.method_5756(viewer)) || target.method_7325();
                final PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                final String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);

                final String prev = viewerMap.getOrDefault(targetId, "");
                // Nothing is sent when the description is the same as the last one sent, so
                // packets go out only on change.
                if (desc.equals(prev)) {
                    continue;
                }

                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    class_2561 base = target.method_14206();
                    // Without a custom tab name, the target's team-formatted name is used as the
                    // base, so team prefixes and colors are kept.
                    if (base == null) {
                        base = class_268.method_1142(target.method_5781(), target.method_5477());
                    }
                    // The base is copied before the suffix is appended. For a description d the
                    // result is the name followed by " [d]" in gray, with TAB_INSERTION_TAG as its
                    // insertion.
                    final class_2561 decorated = base.method_27661().method_10852(
                            class_2561.method_43470(" [" + desc + "]")
                                    .method_27694(s -> s.method_10977(class_124.field_1080)
                                            .method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // Helpers

    /**
     * All of these invocations can collide with future versions of Minecraft. It's a gamble.
     */
    private static void configureDisplay(final class_8113.class_8123 display, final String text) {
        // Any reflection failure is swallowed, leaving the display's default billboard mode, and
        // the text is still set.
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // ignored
        }
        setDisplayText(display, text);
    }

    /** Setting the text is easier than the above. */
    private static void setDisplayText(final class_8113.class_8123 display, final String text) {
        try {
            if (SET_TEXT != null) {
                // Plain text in gray
                SET_TEXT.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080));
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // ignored again
        }
    }

    /**
     * Send a tab-list display-name update to one viewer.
     *
     * @param customName the decorated name, or null to send the target's unmodified entry
     */
    private static void sendTabDisplayName(final class_3222 viewer, final class_3222 target,
                                           final class_2561 customName) {
        try {
            // The packet is built from the target's current server-side entry. With a null name,
            // or when the entry cannot be rebuilt, it is sent unchanged, which restores the
            // vanilla name.
            final class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                final Object oldEntry = pkt.method_46329().get(0);
                final Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The entries list is replaced with a single rebuilt entry, because the entry
                    // record is immutable.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.field_13987.method_14364(pkt);
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // ignored
        }
    }

    /** Rebuilds a packet entry record with its class_2561 (Component) swapped for the decorated name. */
    private static Object withDisplayName(final Object entry, final class_2561 name) throws ReflectiveOperationException {
        // A non-record entry returns null, and the caller then sends the packet unchanged.
        final RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        final Class<?>[] types = new Class<?>[components.length];
        final Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component of type class_2561 gets the new name, and all other values are
            // copied through their accessors.
            if (types[i] == class_2561.class) {
                args[i] = name;
            } else {
                final Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // The constructor is looked up by the component types in declaration order, which matches
        // a record's canonical constructor.
        final Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(final Class<?> owner, final Class<?> paramType) {
        // Picks the first declared void method that takes exactly one parameter of paramType.
        // Inherited methods are not searched, and null is returned when no method matches.
        for (final Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static class_1299<?> findTextDisplayType() {
        // The type is matched by the string "text_display" rather than a static reference. A null
        // result makes tickOverheads stop spawning.
        for (final class_1299<?> type : class_7923.field_41177) {
            if ("text_display".equals(type.method_35050())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        // Takes the first declared field of type List, and returns null when there is none, in
        // which case names are sent without decoration.
        for (final Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
