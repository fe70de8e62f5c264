/*
 * Mirrors each player's status to clients without the mod, using only vanilla features. It places
 * a text display above each status holder and adds a bracketed suffix to that player's tab-list
 * name. tick decides whether any mod-less viewer is past the join grace period, then runs the
 * overhead pass and the tab-list pass. Both passes use the static maps OVERHEADS and
 * SENT_TAB_NAMES as caches, so entities and packets are only made or sent when something changes.
 * removePlayer and clearAll drop that cached state for one player or for all players. Reflection
 * handles are resolved once at class load, and each may be null, which turns the feature that
 * needs it into a no-op.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.server;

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
 * Presence for players WITHOUT the mod, using only vanilla Minecraft features.
 *
 * <ul>
 *   <li><b>Overhead display</b> - a billboard {@link class_8113} above each
 *       status-holding player's head, hidden from viewers that have the mod.</li>
 *   <li><b>Tab list</b> - the status is appended to the tab name via a
 *       player-info packet carrying a custom display name.</li>
 * </ul>
 *
 * <p>Display setters and packet entries are reached by reflection; every piece
 * degrades to a no-op at runtime if they cannot be found.</p>
 */
public final class VanillaBridge {

    /** Tag marking our overhead displays, used for orphan cleanup. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion text attached to the tab-list status suffix. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    private VanillaBridge() {}

    /**
     * State for one spawned display: the entity, the text last pushed to it so unchanged text is
     * not set again, and the ids of viewers already sent a removal packet for it; tick clears
     * hiddenFrom every 20 ticks, so those packets repeat.
     */
    private static final class OverheadEntry {
        final class_8113.class_8123 display;
        String lastText;
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();
        OverheadEntry(class_8113.class_8123 display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the status holder's UUID, with at most one entry per target; entries for targets
     * missing from the player list are swept at the end of tickOverheads.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewerId to (targetId to last tab name sent); lets us only resend on change. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Both setters are found by signature, not by name: the first declared void method taking
     * exactly one argument of the given type. A null SET_TEXT disables overheads entirely, while a
     * null SET_BILLBOARD only skips the billboard step.
     */
    private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);
    private static final Method SET_BILLBOARD = findMethod(class_8113.class, class_8113.class_8114.class);
    /**
     * The first List-typed field of class_2703; sendTabDisplayName overwrites it to swap in a
     * renamed entry, and a null here leaves tab packets undecorated.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** Ticks a player must have been online before counting as a mod-less viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Counts calls to tick since class load and is used only for the two periodic schedules.
     */
    private static int tickCounter;

    // ---------------------------------------------------------------- tick

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overheads are only needed while at least one player without the mod
        // has been online past the join grace period.
        boolean hasVanillaViewer = false;
        for (class_3222 p : players) {
            // The vanilla viewer must also be past the join grace (pastJoinGrace); a single
            // mod-less player at 19 leaves hasVanillaViewer false, so all overheads are torn down
            // that tick.
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        // Both passes read the same players snapshot; the overhead pass runs first, but neither
        // depends on the other's output.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Pre-increment makes the first tick c == 1, so the sweep runs on ticks 1, 101, 201 and
        // the hide reset on 20, 40, 60. Because c ≡ 1 mod 100 implies c ≡ 1 mod 20, the two never
        // fall on the same tick.
        int c = ++tickCounter;
        // Re-send the hide packets about every second.
        if (c % 20 == 0) {
            // With hiddenFrom empty, the next tickOverheads pass sends the removal packet again to
            // every viewer that still qualifies for hiding.
            for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        }
        // Periodically remove tagged displays near players that are not tracked,
        // e.g. ones left behind by an earlier run.
        if (c % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /**
     * Forgets a departing player in every role. Its own display is discarded, it is removed from
     * every other entry's hiddenFrom so it gets fresh hide packets later, and its own tab cache
     * goes along with its entries in other viewers' caches.
     */
    public static void removePlayer(UUID playerId) {
        OverheadEntry e = OVERHEADS.remove(playerId);
        if (e != null && !e.display.method_31481()) e.display.method_31472();
        for (OverheadEntry other : OVERHEADS.values()) {
            other.hiddenFrom.remove(playerId);
            other.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> m : SENT_TAB_NAMES.values()) m.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(class_3222 p) {
        if (p.field_6012 >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.method_5667());
        return GRACE_PASSED.contains(p.method_5667());
    }

    /**
     * Discards every tracked display and empties both caches; no packets are sent, so tab names
     * already shown to clients stay as they were.
     */
    public static void clearAll() {
        for (OverheadEntry e : OVERHEADS.values()) {
            if (!e.display.method_31481()) e.display.method_31472();
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // ---------------------------------------------------------------- overheads

    private static void tickOverheads(List<class_3222> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // Overheads need the setting, a qualifying vanilla viewer and a located text setter; if
        // any one is missing, every display is discarded and the map is cleared, so a later pass
        // spawns fresh entities.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer
                && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry e : OVERHEADS.values()) if (!e.display.method_31481()) e.display.method_31472();
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (class_3222 target : players) {
            UUID id = target.method_5667();
            onlineIds.add(id);
            PlayerStatus st = relay.current(id, now);
            class_270 targetTeam = target.method_5781();
            // A target team whose visibility is class_270.class_272.field_1443 suppresses the
            // overhead for everyone; canViewerSeeNameTag also returns false for that value.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.method_1201() != class_270.class_272.field_1443;
            // Needs a non-empty status and five entity checks on the target; failing any of them
            // discards an existing display rather than keeping it hidden.
            boolean show = !st.isNone() && teamAllowsAny
                    && target.method_5805() && !target.method_7325()
                    && !target.method_5767() && !target.method_21751() && !target.method_5782();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) {
                    if (!entry.display.method_31481()) entry.display.method_31472();
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, st);
            double x = target.method_23317();
            // Height is method_23318 plus method_17682 plus 0.55; for example, y = 64 with
            // method_17682 returning 1.8 gives 66.35.
            double y = target.method_23318() + target.method_17682() + 0.55;
            double z = target.method_23321();

            // A new display is spawned when none exists, the old one fails the method_31481 check,
            // or the target's world differs from the one the entity was built in. The old entity
            // is discarded first, so one target never has two.
            if (entry == null || entry.display.method_31481()
                    || entry.display.method_37908() != target.method_37908()) {
                if (entry != null && !entry.display.method_31481()) entry.display.method_31472();
                class_1299<?> type = findTextDisplayType();
                if (type == null) return; // platform mismatch: stand down
                class_8113.class_8123 display = new class_8113.class_8123(
                        (class_1299) type, (class_1937) target.method_37908());
                display.method_5814(x, y, z);
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_37908().method_8649(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.method_5814(x, y, z);
                // Position is updated on every tick, but the reflective text setter only runs when
                // the rendered description differs from lastText.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Hide the display from the target itself, from viewers that have the
            // mod, and from viewers whose team rules hide the target's name tag.
            for (class_3222 viewer : players) {
                boolean hide = viewer == target || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // hiddenFrom.add returns false for a viewer already recorded, so each viewer gets
                // at most one removal packet per 20-tick window. Viewers in another world are not
                // recorded, so they are handled once they share the target's world.
                if (hide && viewer.method_37908() == target.method_37908()
                        && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    viewer.field_13987.method_14364(
                            new class_2716(new int[]{entry.display.method_5628()}));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // Discards displays whose target is absent from this tick's player list, using the
        // iterator so removal during the loop is allowed.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.method_31481()) me.getValue().display.method_31472();
                it.remove();
            }
        }
    }

    /** Sweep the area near players for tagged displays nobody knows about. */
    private static void purgeOrphansAround(List<class_3222> players) {
        // For each player, searches a box grown with method_1014(24.0) for tagged entities that
        // are not tracked displays. Discarding happens only after every search, and method_31481
        // is checked again first, so an orphan found near two players is not ended twice.
        if (players.isEmpty()) return;
        Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        List<class_1297> orphans = new ArrayList<>();
        for (class_3222 p : players) {
            orphans.addAll(p.method_37908()
                    .method_8333((class_1297) null, p.method_5829().method_1014(24.0),
                            e -> e != null && !active.contains(e) && !e.method_31481()
                                    && e.method_5738(OVERHEAD_TAG)));
        }
        for (class_1297 o : orphans) if (!o.method_31481()) o.method_31472();
    }

    /**
     * Whether a viewer should see the target's floating name tag under the
     * target team's name-tag visibility rule.
     */
    private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
        // Maps the visibility values as follows: field_1442 is visible to all, field_1443 to none,
        // field_1444 only to the same team and field_1446 only to other teams. A viewer with no
        // team never counts as the same team, and any other value falls back to visible.
        if (targetTeam == null) return true;
        class_270.class_272 vis = targetTeam.method_1201();
        if (vis == class_270.class_272.field_1442) return true;
        if (vis == class_270.class_272.field_1443) return false;
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.method_1206(viewerTeam);
        if (vis == class_270.class_272.field_1444) return sameTeam;
        if (vis == class_270.class_272.field_1446) return !sameTeam;
        return true;
    }

    /**
     * Billboard mode is best-effort; a missing setter or a failed call still lets the text be
     * applied.
     */
    private static void configureDisplay(class_8113.class_8123 display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(class_8113.class_8123 display, String text) {
        try {
            // Builds the text with class_2561.method_43470 and the same class_124.field_1080 style
            // as the tab suffix; exceptions are swallowed so a failing setter never stops the
            // tick.
            if (SET_TEXT != null) SET_TEXT.invoke(display, class_2561.method_43470(text)
                    .method_27692(class_124.field_1080));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    // ---------------------------------------------------------------- tab list

    private static void tickTabList(List<class_3222> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // An excluded viewer (feature off, has the mod, or inside the grace period) loses its
            // cache, and every still-online target it had decorated is sent a packet with no
            // custom name.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (class_3222 target : players) {
                        if (prev.containsKey(target.method_5667())) sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }

            // sent stores only non-empty descriptions, so a missing key means the default name is
            // showing.
            Map<UUID, String> sent = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Render in the viewer's own language.
            String viewerLang = PlayerLanguage.of(viewer);
            // Falls back to the server LANGUAGE setting when PlayerLanguage gives null or empty.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // Targets invisible to this viewer, or spectators, get no tag.
                boolean hidden = (target != viewer && target.method_5756(viewer))
                        || target.method_7325();
                // A hidden target is treated as NONE, so its suffix is cleared the same way as
                // when its status ends; spectators are hidden from every viewer, including
                // themselves.
                PlayerStatus st = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = st.isNone() ? "" : StatusCommands.describe(viewerLang, st);
                String prev = sent.getOrDefault(targetId, "");
                // Only a change in description produces a packet, so once every viewer is in sync,
                // a tick with no status changes sends none.
                if (desc.equals(prev)) continue;
                if (desc.isEmpty()) {
                    sent.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // back to the default name
                } else {
                    sent.put(targetId, desc);
                    // Keep the player's list name (or team-decorated name), then
                    // append the tag as "<name> [desc]".
                    class_2561 base = target.method_14206();
                    // Prefers method_14206 and falls back to class_268.method_1142 with the
                    // target's team and method_5477. Only the appended suffix carries the
                    // field_1080 style and the TAB_INSERTION_TAG insertion.
                    if (base == null) base = class_268.method_1142(target.method_5781(), target.method_5477());
                    class_2561 decorated = base.method_27661().method_10852(
                            class_2561.method_43470(" [" + desc + "]").method_27694(s -> s
                                    .method_10977(class_124.field_1080)
                                    .method_10975(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * Builds a class_2703 packet for field_29139 from the live target. Given a name, it replaces
     * the first entry with a renamed copy by writing PACKET_ENTRIES. A null name, an empty entry
     * list or a failing reflection step sends the packet as built.
     */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                Object oldEntry = pkt.method_46329().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                // newEntry is null when the entry is not a record, and the packet then goes out
                // undecorated.
                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Tab decoration is cosmetic; failures are ignored.
        }
    }

    /**
     * Rebuilds an Entry record swapping in a custom display name. Copies every
     * record component in order, replacing each component of type
     * {@link class_2561} with the given name; returns null if the entry is not
     * a record.
     */
    private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for non-records. The component types, in order, are
        // also the canonical constructor's signature, so the types array is reused to look that
        // constructor up.
        RecordComponent[] comps = entry.getClass().getRecordComponents();
        if (comps == null) return null;
        Class<?>[] types = new Class<?>[comps.length];
        Object[] args = new Object[comps.length];
        for (int i = 0; i < comps.length; i++) {
            types[i] = comps[i].getType();
            if (types[i] == class_2561.class) {
                args[i] = displayName;
            } else {
                Method acc = comps[i].getAccessor();
                // Accessors and the constructor are made accessible because the record type need
                // not be public.
                acc.setAccessible(true);
                args[i] = acc.invoke(entry);
            }
        }
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    // ---------------------------------------------------------------- reflection setup

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Only methods declared on owner itself are searched, not inherited ones, and the first
        // match in getDeclaredMethods order wins; that order is not specified by the JVM.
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
        // Linear scan of the registry field_41177 comparing method_35050 with "text_display";
        // nothing is cached, so the scan repeats for every spawn.
        for (class_1299<?> t : class_7923.field_41177) {
            if ("text_display".equals(t.method_35050())) return t;
        }
        return null;
    }

    private static Field findEntriesField() {
        // Relies on the packet's entry list being its first declared field of exact type List.
        for (Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
