/*
 * Shows player statuses to clients without the mod, through a text-display entity floating above
 * each player and a suffix on the tab-list entries sent to each viewer. tick runs once per server
 * tick: it checks whether any viewer without the mod is past the join grace period, updates
 * overheads and tab names, then runs periodic removal re-sends and a sweep for stray tagged
 * displays. All state lives in static maps keyed by player UUID, so removePlayer and clearAll must
 * be called to discard entities and entries. Reflection resolves a text setter, a billboard setter
 * and the packet entry list once at class load, and a missing one makes the dependent step quietly
 * skip.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.server;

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
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * Drives the two vanilla-client presentation features:
 * <ol>
 *   <li><b>Overhead display</b> — a TextDisplay entity per player with a status, floating
 *       above the player's head. The entity is removed client-side for the player themselves,
 *       for mod users and for viewers whose team rules hide the player's name tag.</li>
 *   <li><b>Tab list</b> — appends a status component to the tab entry of every online
 *       player, but only for viewers that are vanilla clients.</li>
 * </ol>
 * The relevant presentation settings control whether each feature is active.
 */
public final class VanillaBridge {

    /**
     * Scoreboard tag put on every display spawned here; purgeOrphansAround finds leftovers by it,
     * so changing the value strands displays spawned under the old one.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion text set on the tab-list status component. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks after joining before a player without the mod is treated as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * First void one-argument method on the display class taking a text component; if none is
     * found, tickOverheads treats the whole overhead feature as disabled.
     */
    private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);
    /**
     * Resolved the same way; null only skips the billboard step in configureDisplay.
     */
    private static final Method SET_BILLBOARD = findMethod(class_8113.class, class_8113.class_8114.class);
    /**
     * If this is null, tab updates are still sent but carry the default entry, without the suffix.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * One spawned display per owner; lastText lets tickOverheads skip setting text that has not
     * changed.
     */
    private static final class OverheadEntry {
        final class_8113.class_8123 display;
        String lastText;
        /** Viewers who have already been sent a removal packet for this display. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(class_8113.class_8123 display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** owner -> overhead display entity. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewerUuid -> (ownerUuid -> last sent tab description). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /**
     * Only its value modulo 20 and modulo 100 is used, to schedule the periodic jobs in tick.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // A viewer counts as vanilla once the relay reports no mod and field_6012 has reached
        // JOIN_GRACE_TICKS, which gives the mod time to announce itself; with no such viewer
        // tickOverheads discards all displays.
        boolean hasVanillaViewer = false;
        for (class_3222 p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Incremented after both updates, so the sweep runs on counts 1, 101, 201 and the reset on
        // 20, 40, 60; a count of the form 100k+1 is odd and never a multiple of 20, so the two
        // jobs never share a tick.
        tickCounter++;
        // Reset hiddenFrom periodically so the removal packets are re-sent.
        if (tickCounter % 20 == 0) {
            // Emptying hiddenFrom makes the next tickOverheads send every hiding viewer a fresh
            // removal packet for each display.
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // Every ~5 seconds, look for tagged displays near players that no OverheadEntry owns.
        if (tickCounter % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Removes a player's overhead display and all tab-name state involving them. */
    public static void removePlayer(UUID playerId) {
        // Discarding is guarded by method_31481 here as everywhere else in this class, so an
        // entity is never discarded twice.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.method_31481()) {
            entry.display.method_31472();
        }
        // The leaving player is dropped as a viewer from every display's hiddenFrom and as both
        // viewer and target in SENT_TAB_NAMES, so a rejoin starts with new removal packets and tab
        // names.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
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

    /** Discards every overhead display and clears all tracked state. */
    public static void clearAll() {
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.method_31481()) {
                entry.display.method_31472();
            }
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /**
     * Can include entries whose entity was already removed until the next tick replaces them.
     */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    private static void tickOverheads(List<class_3222> players, StatusRelay relay,
            ServerSettings settings, boolean hasVanillaViewer, long now) {
        // When disabled, every tracked display is discarded and the map emptied, so re-enabling
        // later spawns fresh entities.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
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
            // A team rule of field_1443 hides the display for everyone, matching
            // canViewerSeeNameTag, so no entity is spawned; every other rule is checked per viewer
            // below.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.method_1201() != class_270.class_272.field_1443;
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.method_5805()        // alive
                    && !target.method_7325()
                    && !target.method_5767()
                    && !target.method_21751()      // sneaking — hide ours like the real tag
                    && !target.method_5782();
            OverheadEntry entry = OVERHEADS.get(id);
            // An owner who should not show loses both entity and entry, and a later tick spawns a
            // new one once show is true again.
            if (!show) {
                if (entry != null) {
                    if (!entry.display.method_31481()) {
                        entry.display.method_31472();
                    }
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            // Anchor just above the top of the player's hitbox.
            double x = target.method_23317();
            // Example: a player at y 64 with method_17682 of 1.8 gets the display at 64 + 1.8 +
            // 0.55 = 66.35.
            double y = target.method_23318() + target.method_17682() + 0.55;
            double z = target.method_23321();

            // An entity is reused only while it is alive and in the same world object as its
            // owner; otherwise, for instance after the owner changes world, it is discarded and a
            // new one is spawned beside the owner.
            if (entry != null && !entry.display.method_31481()
                    && entry.display.method_73183() == target.method_51469()) {
                entry.display.method_5814(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            } else {
                if (entry != null && !entry.display.method_31481()) {
                    entry.display.method_31472();
                }
                // Looked up on every spawn; when absent the method returns at once, ending this
                // tick's overhead pass including the stale-owner loop at its end.
                class_1299<?> type = findTextDisplayType();
                if (type == null) {
                    return;
                }
                class_8113.class_8123 display = new class_8113.class_8123((class_1299) type, target.method_51469());
                display.method_5814(x, y, z);
                // The tag is set before spawning so the orphan sweep can still recognise the
                // entity if its entry is ever lost.
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_51469().method_8649(display);
                // A new entry has an empty hiddenFrom, so every hiding viewer is sent a removal
                // for the new entity id within this same pass.
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }

            // Remove the display client-side for the player themselves, for mod viewers and
            // for viewers whose team rules hide the player's name tag. hiddenFrom is cleared
            // every 20 ticks, so the removal is re-sent about once a second.
            for (class_3222 viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // Only viewers in the owner's world get a packet, and add returns false when one
                // was sent since the last reset, so each viewer gets at most one removal per
                // display every 20 ticks. Example: with the owner, one mod user and one vanilla
                // player, only the first two are sent removals.
                if (hide
                        && viewer.method_51469() == target.method_51469()
                        && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    // The removal acts only on that viewer's client; the server entity stays, so
                    // other viewers keep seeing it.
                    viewer.field_13987.method_14364(new class_2716(new int[] { entry.display.method_5628() }));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // Owners missing from the player list lose their display even if removePlayer was never
        // called for them.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> e = it.next();
            if (!onlineIds.contains(e.getKey())) {
                if (!e.getValue().display.method_31481()) {
                    e.getValue().display.method_31472();
                }
                it.remove();
            }
        }
    }

    /**
     * Searches the area around each online player for entities tagged {@link #OVERHEAD_TAG}
     * that have no live {@link OverheadEntry} owner and discards them.
     */
    private static void purgeOrphansAround(List<class_3222> players) {
        if (players.isEmpty()) {
            return;
        }
        // Tracked displays are excluded by identity, so only tagged entities no entry owns are
        // discarded.
        Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        // Collect orphans across all players' surroundings first, then discard.
        List<class_1297> orphans = new ArrayList<>();
        // Areas of nearby players overlap and may list one entity twice; the method_31481 check
        // below keeps it from being discarded a second time.
        for (class_3222 p : players) {
            // Player hitbox expanded by 24 blocks in every direction.
            List<class_1297> nearby = p.method_51469().method_8333(
                    null,
                    p.method_5829().method_1014(24),
                    e -> e != null
                            && !active.contains(e)
                            && !e.method_31481()
                            && e.method_5738(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (class_1297 orphan : orphans) {
            if (!orphan.method_31481()) {
                orphan.method_31472();
            }
        }
    }

    /** Whether the target's team name-tag visibility rule lets the viewer see the tag. */
    private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
        if (targetTeam == null) {
            return true; // no team → name tag shown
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
            return sameTeam; // HIDE_FOR_OTHER_TEAMS
        }
        if (vis == class_270.class_272.field_1446) {
            return !sameTeam; // HIDE_FOR_OWN_TEAM
        }
        // Any rule value not matched above counts as visible.
        return true;
    }

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
            ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // For a viewer who is no longer a vanilla tab viewer, each online target in their map
            // gets a null-name packet restoring the default entry; entries for offline targets
            // simply disappear with the removed map.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Not a vanilla tab viewer (any more); undo anything we previously set for them.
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

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // The viewer's own language is used when set, otherwise the server language, so the
            // same status can read differently to different viewers.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // Don't leak an invisible player's status to the tab — except to the
                // player themselves.
                boolean hiddenFromViewer = (target != viewer && target.method_5756(viewer))
                        || target.method_7325();
                PlayerStatus status = hiddenFromViewer ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // A missing entry defaults to empty, so a target with no status and nothing sent
                // costs no packet; a packet goes out only when the text changes.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                    continue;
                }
                viewerMap.put(targetId, desc);
                // When no tab name is set, the team-formatted player name is used as the base.
                class_2561 base = target.method_14206();
                if (base == null) {
                    base = class_268.method_1142(target.method_5781(), target.method_5477());
                }
                // Example: base "Steve" with description "Away" becomes "Steve [Away]", the suffix
                // styled with field_1080 and carrying TAB_INSERTION_TAG.
                class_2561 decorated = base.method_27661().method_10852(
                        class_2561.method_43470(" [" + desc + "]")
                                .method_27694(s -> s.method_10977(class_124.field_1080)
                                        .method_10975(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    private static void configureDisplay(class_8113.class_8123 display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Cosmetic only.
        }
        // Text is always set even if the billboard step fails, since the two are wrapped
        // separately.
        setDisplayText(display, text);
    }

    private static void setDisplayText(class_8113.class_8123 display, String text) {
        try {
            if (SET_TEXT != null) {
                // Both reflective steps swallow failures, so an entity may spawn without its text
                // rather than breaking the tick.
                SET_TEXT.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Cosmetic only.
        }
    }

    /**
     * Sends an UPDATE_DISPLAY_NAME packet to {@code viewer} for {@code target}'s tab entry.
     * Rebuilds the packet entry with the desired display name (null restores the default).
     */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            // The packet starts with the target's default entry; it is sent unchanged for a null
            // name, or when the entry cannot be rebuilt, which restores the default instead of
            // sending nothing.
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                Object oldEntry = pkt.method_46329().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The entry list is replaced through reflection by a one-element list holding
                    // the rebuilt entry.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Cosmetic only.
        }
    }

    /** Rebuilds a PlayerInfo-update entry with a replaced display-name component. */
    private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a class that is not a record, and the caller then
        // keeps the default entry.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component declared exactly as class_2561 gets the new name, the others are
            // copied through their accessors, and the constructor is found by the component types
            // in declaration order.
            if (types[i] == class_2561.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        for (Method m : owner.getDeclaredMethods()) {
            // Only methods declared on the owner class itself are searched, not inherited ones,
            // and the first match is returned.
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
        for (class_1299<?> type : class_7923.field_41177) {
            // The registry is scanned linearly, comparing method_35050 with "text_display".
            if ("text_display".equals(type.method_35050())) {
                return type;
            }
        }
        return null;
    }

    /** Finds the first List-typed field of the player-info packet (its entries). */
    private static Field findEntriesField() {
        for (Field f : class_2703.class.getDeclaredFields()) {
            // Matches a field typed exactly as List, not a subtype.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
