/*
 * Shows each player's status to clients without the mod, through an entity floating above the
 * player's head and a decorated tab-list name sent per viewer. tick() is the one driver: it checks
 * whether any vanilla viewer qualifies, runs tickOverheads and then tickTabList, and afterwards
 * does periodic housekeeping. State lives in two static maps keyed by UUID, OVERHEADS (owner to
 * entry) and SENT_TAB_NAMES (viewer to owner to suffix); removePlayer and clearAll are what prune
 * them outside the tick. Reflective members are looked up once at class load, and every use checks
 * for null, so a failed lookup only turns the matching feature off.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side bridge to vanilla clients (no Player Statuses mod installed),
 * working through vanilla entities and packets:
 *
 * <ul>
 * <li><b>Overhead text</b> - a text_display entity kept above the player's
 *     head, removed client-side for the player itself, modded viewers and
 *     viewers whose team rules hide the player's name tag.</li>
 * <li><b>Tab list</b> - the player's tab display name set through a
 *     player_info display-name update packet.</li>
 * </ul>
 *
 * The tab-list path reflectively rebuilds the record-based player_info entry
 * to inject the custom display name; failures there are swallowed. The
 * text_display entity type is looked up by its id.
 */
public final class VanillaBridge {
    // Tag on overhead displays so leftovers that are no longer tracked can be
    // found and purged by purgeOrphansAround().
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    // Insertion marker on the tab-list status suffix.
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a player must have existed before counting as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    // setters are resolved by signature rather than by name
    private static final Method SET_TEXT = findMethod(net.minecraft.class_8113.class_8123.class, net.minecraft.class_2561.class);
    /**
     * Both setters are resolved once at class initialisation. A null SET_TEXT turns the whole
     * overhead path off in tickOverheads, while a null SET_BILLBOARD only skips the billboard call
     * in configureDisplay.
     */
    private static final Method SET_BILLBOARD = findMethod(net.minecraft.class_8113.class, net.minecraft.class_8113.class_8114.class);
    /**
     * First List-typed declared field of class_2703; when it is null, sendTabDisplayName still
     * sends the packet, just without the custom name injected.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * Pairs a live display with the text it last received, so setDisplayText runs only when the
     * computed text changes.
     */
    private static final class OverheadEntry {
        final net.minecraft.class_8113.class_8123 display;
        String lastText;
        /** Viewers we've already hidden this overhead from — avoids sending a
         *  remove-entities packet every tick for every (entry × viewer) pair.
         *  Reset periodically by tick() so the hiding is re-sent. */
        final java.util.Set<java.util.UUID> hiddenFrom = new java.util.HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final java.util.Set<java.util.UUID> removedFor = new java.util.HashSet<>();

        OverheadEntry(net.minecraft.class_8113.class_8123 display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** ownerId -> its overhead text display */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewerId -> (ownerId -> last custom tab name sent) */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /** tick counter so safety passes (orphan purge / hidden-set reset) run periodically */
    private static int tickCounter;

    private VanillaBridge() {
    }

    /**
     * Meant to run once per server tick; now is passed through unchanged to relay.current, so both
     * paths read statuses for the same instant.
     */
    public static void tick(final MinecraftServer server, final StatusServer core, final long now) {
        final List<class_3222> players = server.method_3760().method_14571();
        final StatusRelay relay = core.relay();
        final ServerSettings settings = core.settings();

        // Do we have vanilla viewers at all? Without any, the overheads are not kept.
        boolean hasVanillaViewer = false;
        for (final class_3222 p : players) {
            // Players still within the join grace period don't count yet.
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // periodic housekeeping: re-send the hiding of existing overheads
        // and reap orphaned overhead displays
        final int count = ++tickCounter;
        // Runs on counts 20, 40, 60 and so on. Emptying every hiddenFrom set makes the next
        // tickOverheads pass send the removal packet again to each viewer that should not see the
        // display.
        if (count % 20 == 0) {
            for (final OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // Fires on counts 1, 101, 201 and so on, never on a multiple of 20. It runs after
        // tickOverheads, so the active set it builds matches this tick's entries.
        if (count % 100 == 1) { // every 100 ticks, offset from the hidden-set reset
            purgeOrphansAround(players);
        }
    }

    /** Drop a player's bookkeeping when they leave / are removed. */
    public static void removePlayer(final UUID playerId) {
        // The owned display is discarded unless it already reports method_31481. The id is then
        // dropped everywhere it is used as a viewer or target key, so a player rejoining with the
        // same UUID is re-hidden and re-sent tab names from scratch.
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

    /** Discard all overhead displays and forget all sent tab names. */
    public static void clearAll() {
        // Only server-side state is dropped here: no packets go out, so tab names already sent to
        // viewers are not reverted.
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

    // ------------------------------------------------------------------
    // Overhead text (vanilla viewers only)
    // ------------------------------------------------------------------

    private static void tickOverheads(final List<class_3222> players, final StatusRelay relay,
                                      final ServerSettings settings, final boolean hasVanillaViewer, final long now) {
        // All three conditions must hold. When any fails, every display is discarded and the map
        // emptied; once enabled again, fresh entities are created on the next pass.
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

        final String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Filled during the loop and read after it, to drop entries for owners that are no longer
        // in the player list.
        final java.util.Set<UUID> onlineIds = new java.util.HashSet<>(players.size());

        // The display's text is shared by every viewer, so it is computed in the
        // server default language.
        for (final class_3222 target : players) {
            final UUID id = target.method_5667();
            onlineIds.add(id);
            final PlayerStatus status = relay.current(id, now);
            final net.minecraft.class_270 targetTeam = target.method_5781();
            // False only for visibility field_1443, which canViewerSeeNameTag also treats as
            // hidden from every viewer. For such targets no entity is created at all, rather than
            // being hidden per viewer.
            final boolean teamAllowsAny = targetTeam == null
                                          || targetTeam.method_1201() != net.minecraft.class_270.class_272.field_1443;
            // Failing any condition discards the existing display and removes its entry, so the
            // next time the target qualifies a new entity is spawned.
            final boolean show = !status.isNone()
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

            final String text = StatusCommands.describe(defaultLang, status);
            final double x = target.method_23317();
            // Places the display 0.55 above the top of the target: a method_23318 of 64.0 with a
            // method_17682 of 1.8 gives y = 66.35.
            final double y = target.method_23318() + target.method_17682() + 0.55D;
            final double z = target.method_23321();

            // A new entity is needed when there is no entry, when the old display reports
            // method_31481, or when it sits in a different world object than the target. The old
            // one is discarded first so two displays never follow one player.
            if (entry == null || entry.display.method_31481() || entry.display.method_37908() != target.method_37908()) {
                if (entry != null && !entry.display.method_31481()) {
                    entry.display.method_31472();
                }
                final net.minecraft.class_1299<?> type = findTextDisplayType();
                if (type == null) {
                    return; // server without text_display support
                }
                final net.minecraft.class_8113.class_8123 display = new net.minecraft.class_8113.class_8123(
                    (net.minecraft.class_1299) type, (net.minecraft.class_1937) target.method_37908());
                display.method_5814(x, y, z);
                // Tag so orphaned displays can be found later.
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_37908().method_8649(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Position is refreshed every tick, but the reflective text setter runs only when
                // the description differs from lastText.
                entry.display.method_5814(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Hide the display from the target itself, modded viewers and viewers
            // whose team rules hide the target's name tag; each viewer in the
            // target's world is sent the removal once until hiddenFrom is reset.
            for (final class_3222 viewer : players) {
                final boolean hide = viewer == target
                    || relay.hasMod(viewer.method_5667())
                    || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // hiddenFrom.add returns false for a viewer already in the set, so the class_2716
                // packet carrying the display's id goes out at most once per viewer between
                // resets. Viewers in another world are not added, so they are checked again each
                // tick.
                if (hide && viewer.method_37908() == target.method_37908() && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    viewer.field_13987.method_14364(new net.minecraft.class_2716(new int[] { entry.display.method_5628() }));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // remove overheads whose player left
        final java.util.Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // The iterator's remove is used because removing straight from OVERHEADS while iterating
        // its entry set would throw ConcurrentModificationException.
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
     * Discard entities tagged with {@link #OVERHEAD_TAG} near the online players
     * that no tracked overhead references.
     */
    private static void purgeOrphansAround(final List<class_3222> players) {
        // With no players there are no boxes to search around.
        if (players.isEmpty()) {
            return;
        }
        // Tracked displays go into this set, and the predicate below skips any entity found in it.
        final java.util.Set<net.minecraft.class_1297> active = new java.util.HashSet<>(OVERHEADS.size());
        for (final OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        final List<net.minecraft.class_1297> orphans = new ArrayList<>();
        for (final class_3222 p : players) {
            // Searches each player's method_5829 box grown by 24 on every side; tagged entities
            // outside all such boxes are left alone until a player comes near. Results are
            // collected first and discarded afterwards, and the method_31481 check skips an entity
            // found near two players the second time.
            final List<net.minecraft.class_1297> nearby = p.method_37908().method_8333(null,
                p.method_5829().method_1014(24.0D),
                entity -> entity != null && !active.contains(entity)
                          && !entity.method_31481()
                          && entity.method_5738(VanillaBridge.OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (final net.minecraft.class_1297 orphan : orphans) {
            if (!orphan.method_31481()) {
                orphan.method_31472();
            }
        }
    }

    /**
     * Mapping by visibility value: a null target team or field_1442 is visible to all, field_1443
     * to none, field_1444 only to the same team, field_1446 only to other teams, and any other
     * value is visible. A viewer with no team sees every field_1444 and field_1446 target, as a
     * vanilla client shows it.
     */
    private static boolean canViewerSeeNameTag(final net.minecraft.class_270 targetTeam,
                                               final net.minecraft.class_270 viewerTeam) {
        if (targetTeam == null) {
            return true;
        }

        final net.minecraft.class_270.class_272 visibility = targetTeam.method_1201();
        if (visibility == net.minecraft.class_270.class_272.field_1442) {
            return true;
        }

        if (visibility == net.minecraft.class_270.class_272.field_1443) {
            return false;
        }

        if (viewerTeam == null) return true;
        final boolean sameTeam = targetTeam.method_1206(viewerTeam);
        if (visibility == net.minecraft.class_270.class_272.field_1444) {
            return sameTeam;
        }

        if (visibility == net.minecraft.class_270.class_272.field_1446) {
            return !sameTeam;
        }

        return true;
    }

    // ------------------------------------------------------------------
    // Tab list (vanilla viewers only)
    // ------------------------------------------------------------------

    private static void tickTabList(final List<class_3222> players, final StatusRelay relay,
                                    final ServerSettings settings, final long now) {
        // Independent of hasVanillaViewer and SET_TEXT: the tab list follows only its own setting
        // and each viewer's own state.
        final boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        final String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (final class_3222 viewer : players) {
            final UUID viewerId = viewer.method_5667();

            // Custom tab names go only to vanilla viewers past the join grace,
            // and only while the feature is enabled.
            final boolean vanillaViewer = enabled && !relay.hasMod(viewerId) && pastJoinGrace(viewer);
            // Viewers that no longer qualify have each previously decorated target that is still
            // online reverted with a null name, and their cache entry is dropped.
            if (!vanillaViewer) {
                // Purge any cached custom names so re-enabling re-sends fresh.
                final Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (final class_3222 target : players) {
                        if (prevMap.containsKey(target.method_5667())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            final Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());

            // Unlike the overhead above, the "[status]" suffix is translated
            // per viewer.
            final String viewerLang = PlayerLanguage.of(viewer);
            // When PlayerLanguage.of gives null or an empty string, the server LANGUAGE setting is
            // used.
            final String tabLang = viewerLang != null && !viewerLang.isEmpty() ? viewerLang : fallbackLang;

            for (final class_3222 target : players) {
                final UUID targetId = target.method_5667();
                // A target counts as hidden when method_5756 is true for this viewer (never
                // checked against itself) or when its method_7325 is true. Hidden targets get an
                // empty description, so any suffix already sent is reverted.
                final boolean hidden = (target != viewer && target.method_5756(viewer))
                    || target.method_7325();

                final PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                final String desc = status.isNone() ? "" : StatusCommands.describe(tabLang, status);

                // A missing cache entry counts as "", so a target without a status produces no
                // packet; packets go out only when the text changes.
                final String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }

                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // restore vanilla
                } else {
                    viewerMap.put(targetId, desc);
                    // The base name comes from method_14206, or, when that is null, from
                    // class_268.method_1142 applied to the target's team and method_5477. A
                    // description of "AFK" would yield the base followed by " [AFK]" styled with
                    // field_1080 and the insertion TAB_INSERTION_TAG.
                    net.minecraft.class_2561 base = target.method_14206();
                    if (base == null) {
                        base = net.minecraft.class_268.method_1142(target.method_5781(), target.method_5477());
                    }
                    final net.minecraft.class_2561 decorated = base.method_27661().method_10852(
                        net.minecraft.class_2561.method_43470(" [" + desc + "]")
                            .method_27694(style -> style.method_10977(net.minecraft.class_124.field_1080).method_10975(TAB_INSERTION_TAG))
                    );
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Low-level helpers (all reflection here is null/error guarded - a failed
    // vanilla-display nicety must never crash the server)
    // ------------------------------------------------------------------

    private static void configureDisplay(final net.minecraft.class_8113.class_8123 display, final String text) {
        try {
            if (SET_BILLBOARD != null) {
                // The billboard comes first and any failure is ignored, so the display still gets
                // its text.
                SET_BILLBOARD.invoke(display, net.minecraft.class_8113.class_8114.field_42409);
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(final net.minecraft.class_8113.class_8123 display, final String text) {
        try {
            if (SET_TEXT != null) {
                // Styled with field_1080, the same formatting as the tab-list suffix.
                SET_TEXT.invoke(display,
                    net.minecraft.class_2561.method_43470(text).method_27692(net.minecraft.class_124.field_1080));
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void sendTabDisplayName(final class_3222 viewer, final class_3222 target, final net.minecraft.class_2561 customName) {
        try {
            // Built for a single target with action field_29139. When customName is null, or the
            // entry cannot be rebuilt, the packet is sent exactly as constructed.
            final net.minecraft.class_2703 pkt = new net.minecraft.class_2703(
                net.minecraft.class_2703.class_5893.field_29139, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                // The packet is built from one target, so its single entry is rebuilt and the
                // whole list is replaced with a singleton.
                final Object oldEntry = pkt.method_46329().get(0);
                final Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.field_13987.method_14364(pkt);
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Rebuild a record player_info entry through its canonical constructor with
     * its text component replaced by the given display name. Returns null for
     * entries that are not records.
     */
    private static Object withDisplayName(final Object entry, final net.minecraft.class_2561 displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a class that is not a record, so the entry is left
        // as it is.
        final java.lang.reflect.RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        final Class<?>[] types = new Class<?>[components.length];
        final Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component whose declared type is exactly class_2561 gets the new name; all
            // other values are copied through their accessors. The canonical constructor is then
            // found by the component types in declaration order.
            if (types[i] == net.minecraft.class_2561.class) {
                args[i] = displayName;
            } else {
                final Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        final Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(final Class<?> owner, final Class<?> paramType) {
        for (final Method m : owner.getDeclaredMethods()) {
            // Returns the first declared method that returns void and takes exactly one parameter
            // of paramType, made accessible; it returns null when none matches.
            if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static net.minecraft.class_1299<?> findTextDisplayType() {
        // A linear scan of class_7923.field_41177 comparing method_35050 with "text_display". It
        // is not cached, so it repeats each time a new display is created.
        for (final net.minecraft.class_1299<?> type : net.minecraft.class_7923.field_41177) {
            if ("text_display".equals(type.method_35050())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        for (final Field f : net.minecraft.class_2703.class.getDeclaredFields()) {
            // Matches only a field declared exactly as List, not a subtype.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
