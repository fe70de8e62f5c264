/*
 * Shows each player's status to clients without the mod in two ways: a floating text entity above
 * each visible player, and a suffix on tab-list names sent separately to each viewer. tick first
 * decides whether any vanilla viewer is online, then runs the overhead pass and the tab-list pass.
 * It also counts calls, clearing the hide records every 20 calls and scanning for stray tagged
 * displays every 100. All state lives in two static maps keyed by player UUID, which removePlayer
 * and clearAll prune. Setting text, setting the billboard and replacing packet entries all use
 * reflective handles resolved once when the class loads; a null handle turns that step into a
 * no-op.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.server;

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
 * Shows player statuses to clients that do not run the mod, through vanilla
 * mechanisms:
 * <ul>
 *   <li>a text display entity floating above the player's head, hidden per
 *       viewer with entity removal packets, and</li>
 *   <li>a ` [status]` suffix appended to the player's list (TAB) name.</li>
 * </ul>
 *
 * <p>Overhead displays are only kept while at least one vanilla viewer is
 * online. Reflective lookups that fail degrade to no-ops.</p>
 */
public final class VanillaBridge {

    /** Marker tag on every synthetic display entity, used to find orphans. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion marker on the suffix appended to tab list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a player must have existed before it counts as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Resolves to the first void one-argument method on class_8113.class_8123 that takes a
     * class_2561; when it is null, tickOverheads treats the whole overhead feature as disabled.
     */
    private static final Method SET_TEXT = findMethod(class_8113.class_8123.class, class_2561.class);
    /**
     * When this is null, only the billboard step in configureDisplay is skipped; displays are
     * still spawned.
     */
    private static final Method SET_BILLBOARD = findMethod(class_8113.class, class_8113.class_8114.class);
    /**
     * When this is null, sendTabDisplayName still sends the packet but cannot swap in the
     * decorated name, so no suffix appears.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * One tracked display per target player; lastText lets the update path skip re-sending text
     * that has not changed.
     */
    private static final class OverheadEntry {
        final class_8113.class_8123 display;
        String lastText;
        /** Viewers currently hidden from this display (cleared every 20 ticks). */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(class_8113.class_8123 display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by target player UUID; an entry exists only while its display was spawned and the
     * target still qualifies to show it.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewer -> (target -> description currently appended in viewer's TAB name). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset field_6012. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    private static int tickCounter;

    private VanillaBridge() {
    }

    /**
     * One bridge pass: updates overhead displays and tab list names.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // The same player list serves as both targets and viewers in the passes below.
        List<class_3222> players = server.method_3760().method_14571();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // A player without the mod counts as a vanilla viewer only once field_6012 reaches 20. A
        // non-modded player at 5 ticks is not counted yet, so they alone do not cause displays to
        // spawn.
        boolean hasVanillaViewer = false;
        for (class_3222 p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.method_5667())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Pre-increment makes the first call count 1. The orphan purge therefore runs on calls 1,
        // 101, 201 and so on, while hide sets are cleared on calls 20, 40 and so on.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            // Periodically re-send the per-viewer hide packets.
            for (OverheadEntry e : OVERHEADS.values()) {
                // After clearing, hiddenFrom.add returns true again, so every viewer who should
                // still not see a display gets another removal packet on the next pass.
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Forgets a disconnected player's display and sent tab names. */
    public static void removePlayer(UUID playerId) {
        // Discards the leaving player's own display only if it is not already removed, then clears
        // them from other displays' hide sets so a rejoin under the same UUID gets fresh hide
        // packets.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.method_31481()) {
            entry.display.method_31472();
        }
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        // Drops the player both as a viewer and as a target of other viewers' tab records; no
        // packet is sent, since the player is gone.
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

    /** Removes every synthetic display and forgets all sent tab names. */
    public static void clearAll() {
        // Discards live displays before clearing the maps; otherwise the entities would stay in
        // the world untracked until a purge found them.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.method_31481()) {
                entry.display.method_31472();
            }
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** @return active synthetic display count. */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // ------------------------------------------------------------------ //
    // Overhead displays
    // ------------------------------------------------------------------ //

    private static void tickOverheads(List<class_3222> players, StatusRelay relay, ServerSettings settings,
            boolean hasVanillaViewer, long now) {
        // Any one failing condition removes every display at once: the setting is off, no vanilla
        // viewer is online, or SET_TEXT was not found. They are respawned from scratch once all
        // three hold again.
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

        // Overhead text always uses the server's default language, because one entity is shared by
        // all viewers; the tab list uses each viewer's own language instead.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (class_3222 target : players) {
            UUID id = target.method_5667();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            class_270 targetTeam = target.method_5781();
            // The visibility value compared here is the same one canViewerSeeNameTag treats as
            // hidden from everyone, so such targets get no display at all.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.method_1201() != class_270.class_272.field_1443;
            // Every condition must hold for a display to be shown; if any fails, an existing
            // display is discarded and the entry removed.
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

            String text = StatusCommands.describe(defaultLang, status);
            double x = target.method_23317();
            // Sits 0.55 above the sum of the target's method_23318 and method_17682 values; with
            // 64.0 and 1.8 the display goes to y = 66.35.
            double y = target.method_23318() + target.method_17682() + 0.55;
            double z = target.method_23321();

            // A new display is spawned when there is no entry, when the old display was removed,
            // or when it is in a different world from the target. The old live display is
            // discarded first so two never coexist.
            if (entry == null || entry.display.method_31481() || entry.display.method_73183() != target.method_51469()) {
                if (entry != null && !entry.display.method_31481()) {
                    entry.display.method_31472();
                }
                class_1299<?> type = findTextDisplayType();
                if (type == null) {
                    // Nothing is stored for this target, so the next tick tries the lookup and
                    // spawn again.
                    return; // text display type not found in the registry
                }
                class_8113.class_8123 display = new class_8113.class_8123(
                        (class_1299) type, (class_1937) target.method_51469());
                display.method_5814(x, y, z);
                // The tag lets purgeOrphansAround find displays that OVERHEADS no longer tracks.
                display.method_5780(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.method_51469().method_8649(display);
                // Storing the initial text prevents the next tick from setting the same text
                // again.
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Existing displays are moved on every tick but get new text only when the
                // description differs.
                entry.display.method_5814(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Per-viewer visibility = team nametag visibility rules; the target
            // itself and modded clients never see the display.
            for (class_3222 viewer : players) {
                // A viewer is hidden from a display if they are the target, if they run the mod,
                // or if team name-tag rules deny them the name tag.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.method_5667())
                        || !canViewerSeeNameTag(targetTeam, viewer.method_5781());
                // A removal packet is sent only to viewers in the same world, and only once per
                // clearing window, because add returns false for a viewer already recorded.
                // Viewers in other worlds are not recorded, so they are handled once they share
                // the target's world.
                if (hide && viewer.method_51469() == target.method_51469() && entry.hiddenFrom.add(viewer.method_5667())) {
                    entry.removedFor.add(viewer.method_5667());
                    viewer.field_13987.method_14364(new class_2716(entry.display.method_5628()));
                } else if (!hide && entry.removedFor.contains(viewer.method_5667())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.method_31472();
                    break;
                }
            }
        }

        // Removes entries for targets no longer in the player list, discarding their displays if
        // still live.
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
     * Safety net: discards marker-tagged displays near connected players that
     * no tracked entry controls.
     */
    private static void purgeOrphansAround(List<class_3222> players) {
        // With no players there is no area to search, so the purge is skipped.
        if (players.isEmpty()) {
            return;
        }
        // Displays that OVERHEADS tracks are excluded from the search, so only untracked tagged
        // entities are discarded.
        Set<class_1297> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<class_1297> orphans = new ArrayList<>();
        for (class_3222 p : players) {
            // Searches a box around each player, grown by 24 in every direction. An entity near
            // two players is collected twice, and the removed check below skips the second
            // discard.
            List<class_1297> nearby = p.method_51469().method_8333(
                    (class_1297) null, p.method_5829().method_1014(24.0),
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

    /** Mirror of vanilla's per-viewer name-tag rules for vanilla viewers. */
    private static boolean canViewerSeeNameTag(class_270 targetTeam, class_270 viewerTeam) {
        // With no target team the tag is always visible. Otherwise field_1442 means visible and
        // field_1443 hidden. For field_1444 only viewers on the same team see it, and for
        // field_1446 only viewers on other teams. Any other value counts as visible.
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

    // ------------------------------------------------------------------ //
    // Tab list
    // ------------------------------------------------------------------ //

    private static void tickTabList(List<class_3222> players, StatusRelay relay, ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (class_3222 viewer : players) {
            UUID viewerId = viewer.method_5667();
            // A viewer who is not (or no longer) a vanilla viewer gets every touched name
            // restored. Targets who are offline are simply forgotten along with the removed map.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Not a vanilla viewer: restore every name we touched.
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

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // An empty or null viewer language falls back to the server language setting.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (class_3222 target : players) {
                UUID targetId = target.method_5667();
                // A target the viewer cannot see, or one matching method_7325, is treated as
                // having no status, which removes any suffix this viewer was sent.
                boolean hidden = (target != viewer && target.method_5756(viewer)) || target.method_7325();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // The missing-entry default of "" matches an empty description. Targets never
                // decorated for this viewer and still without status therefore cause no packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    // Cleared or hidden: resend the entry without the suffix.
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                    continue;
                }
                viewerMap.put(targetId, desc);
                // Uses the target's method_14206 name when present, or else the team-formatted
                // name built from its team and method_5477.
                class_2561 base = target.method_14206();
                if (base == null) {
                    base = class_268.method_1142(target.method_5781(), target.method_5477());
                }
                // The appended suffix carries the insertion marker.
                class_2561 decorated = base.method_27661().method_10852(class_2561.method_43470(" [" + desc + "]")
                        .method_27694(s -> s.method_10977(class_124.field_1080).method_10975(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    /**
     * A billboard failure is swallowed so that the text step below still runs.
     */
    private static void configureDisplay(class_8113.class_8123 display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, class_8113.class_8114.field_42409);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The display keeps its default billboard.
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(class_8113.class_8123 display, String text) {
        try {
            if (SET_TEXT != null) {
                // The text is a literal component in field_1080 formatting, matching the tab-list
                // suffix style.
                SET_TEXT.invoke(display, class_2561.method_43470(text).method_27692(class_124.field_1080));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Sends the target's player list entry to one viewer, with customName as
     * display name (null leaves the entry's own display name).
     */
    private static void sendTabDisplayName(class_3222 viewer, class_3222 target, class_2561 customName) {
        try {
            // The packet is built from the target's current entry. A null customName sends it
            // unchanged, so the viewer's client receives the entry's own display name again.
            class_2703 pkt = new class_2703(class_2703.class_5893.field_29139, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.method_46329().isEmpty()) {
                Object oldEntry = pkt.method_46329().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The entries list is written reflectively into the packet and replaced by a
                    // one-element list holding the rebuilt entry.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.field_13987.method_14364(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Vanilla tab status is best-effort.
        }
    }

    /**
     * Rebuilds an entry record via its canonical constructor, with every
     * text component replaced by displayName. Returns null if the entry is
     * not a record.
     */
    private static Object withDisplayName(Object entry, class_2561 displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a non-record class, in which case the caller keeps
        // the original entry.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        // Parameter types are collected in component order, which matches the canonical
        // constructor looked up below. Components of exactly class_2561 get displayName, and all
        // others keep their current values read through accessors.
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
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

    // ------------------------------------------------------------------ //
    // Reflection resolution (null = degrade to no-op)
    // ------------------------------------------------------------------ //

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Only methods declared directly on owner are searched, and the first match in
        // getDeclaredMethods order is returned.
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
        // Scans the registry linearly for the entry whose method_35050 is "text_display"; this
        // runs on every display spawn.
        for (class_1299<?> type : class_7923.field_41177) {
            if ("text_display".equals(type.method_35050())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        // Takes the first declared field of type List on class_2703, which sendTabDisplayName then
        // overwrites.
        for (Field f : class_2703.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
