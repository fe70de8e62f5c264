/*
 * Shows each player's status to clients without the mod in two ways: a floating text display above
 * the player's head and a bracketed suffix on their tab-list name. A caller runs tick once per
 * server tick, and it runs two passes over the same player list: tickOverheads spawns, moves and
 * discards displays, and tickTabList sends per-viewer display-name packets. All state is kept in
 * static maps keyed by player UUID: OVERHEADS holds one display per target, and SENT_TAB_NAMES
 * holds the last text sent for each viewer and target pair. removePlayer and clearAll must be
 * called on departure and shutdown so that these maps do not keep entries for players who are
 * gone. Members that cannot be reached directly are looked up once by reflection, by their type
 * shape, and each feature falls back quietly when a lookup finds nothing.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.server;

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

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Server-side support for vanilla clients (no mod installed). It builds the experience from
 * capabilities Minecraft itself provides:
 *
 *  <ul>
 *    <li><b>Overhead tag</b> — a vanilla {@link Display.TextDisplay} that appears above the player's
 *        head. At most one display exists per player. Each display is removed from the view of
 *        modded clients, of the player it belongs to, and of viewers whose team rules hide the
 *        nametag.</li>
 *    <li><b>Decorated tab-list name</b> — the player's name in the Tab menu gets
 *        <code>[status text]</code> tacked onto it (in the vanilla player's selected language) per
 *        viewer. Modded viewers skip this.</li>
 * </ul>
 */
public final class VanillaBridge {

    /** Scoreboard tag used to find/clean up our overhead entities. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion text attached to the status suffix of decorated tab-list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a player must have been online before being treated as a vanilla client. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Holds the first void one-argument method on the text display that takes a Component, or null
     * if none exists; when it is null, tickOverheads treats the overhead feature as disabled,
     * because displays could not be given text.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Holds the one-argument setter that takes a billboard constraint; when it is null,
     * configureDisplay skips it and displays are still spawned.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /** The packet's List field holding its entries, found by type. */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One overhead entity per tracked player id. The cached last-rendered text short-circuits no-op
     *  updates so we don't spam the network. {@link #hiddenFrom} remembers which clients have
     *  already been told to remove this display, so we don't re-send the remove packet every tick.
     *  It is cleared every second. */
    private static final class OverheadEntry {
        /**
         * Holds the live entity for this target; it is replaced, never mutated, when tickOverheads
         * respawns after removal or a level change.
         */
        final Display.TextDisplay display;
        /**
         * Holds the text last pushed to the display, compared by equals so that an unchanged
         * status causes no reflective call and no entity update.
         */
        String lastText;
        /**
         * Holds the viewer UUIDs that already got a remove packet for this display; Set.add
         * returning false is what suppresses repeats.
         */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();
        OverheadEntry(Display.TextDisplay display, String lastText) { this.display = display; this.lastText = lastText; }
    }
    /**
     * Maps a target UUID to its display; it is only touched from the static tick, remove and clear
     * methods, with no synchronization.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** Last status text we sent for (viewer, target), so we only resend the entry when it actually
     *  changed — not every tick. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players who have been online past the grace period; kept across respawns, which reset f_19797_. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick; it is incremented before use, so the first tick sees 1.
     */
    private static int tickCounter;

    /**
     * The constructor is never used, because every member is static.
     */
    private VanillaBridge() {}

    /**
     * Per-tick driver. Reconciles the desired overhead set with live entities and re-synchronizes
     * the decorated tab-list names for vanilla viewers.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // Takes this one list snapshot and hands it to both passes, so that the overhead and
        // tab-list passes see the same players within a tick.
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overhead displays are only needed once a vanilla client has been online past the grace period.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A player counts as a vanilla viewer only when the relay reports no mod and f_19797_
            // has reached JOIN_GRACE_TICKS since joining, so a player who joined on this tick is
            // not counted until 20 ticks later.
            if (pastJoinGrace(p) && !relay.hasMod(p.m_20148_())) hasVanillaViewer = true;
        }

        // The overhead pass runs before the tab pass, but the two share no state, so their order
        // does not affect results.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Once every second forget which viewers were sent remove packets, so they get sent again.
        int count = ++tickCounter;
        // With the counter starting at 1, hiddenFrom sets clear on ticks 20, 40, 60 and so on, so
        // remove packets go out again on the following tick; the purge fires on ticks 1, 101, 201
        // and so on, which means it also runs on the very first tick.
        if (count % 20 == 0) for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        // Every 100 ticks, clean up orphans (displays tagged ours but no longer tracked) near players.
        if (count % 100 == 1) purgeOrphansAround(players);
    }

    /** Drops a departed player's overhead display and decorated names. */
    public static void removePlayer(UUID playerId) {
        // Removes the departed player's display as a target; the m_213877_ guard stops m_146870_
        // from being called twice on the same entity.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.m_213877_()) entry.display.m_146870_();
        // Also forgets the player as a viewer, so that if they rejoin they receive the remove
        // packets again.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        GRACE_PASSED.remove(playerId);
        SENT_TAB_NAMES.remove(playerId);
        // Drops the player both as a viewer map and as a target inside every other viewer's map;
        // no packets are sent here.
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Reset all state. */
    public static void clearAll() {
        // Discards every tracked display before clearing the maps; untracked tagged displays are
        // left for purgeOrphansAround.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.m_213877_()) entry.display.m_146870_();
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.f_19797_ >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.m_20148_());
        return GRACE_PASSED.contains(p.m_20148_());
    }

    /** How many overhead entities are tracked. */
    public static int activeOverheadCount() { return OVERHEADS.size(); }

    // --------------------------------------------------------------------------------------------

    /** Reconciles the overhead {@link Display.TextDisplay} set against the live player set and
     *  pushes text updates. Entities are spawned on demand and discarded as players despawn or
     *  their status clears. */
    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, boolean hasVanillaViewer, long now) {
        // All three conditions must hold; if any fails, the whole map is torn down, so toggling
        // the setting off removes every display by the next tick.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            // Tear down everything (toggle off, or no vanilla viewer) and bail. Cheap and idempotent.
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.m_213877_()) entry.display.m_146870_();
                }
                OVERHEADS.clear();
            }
            return;
        }

        // Uses one server language for overhead text because a single entity is shared by all
        // viewers, unlike tab names, which are localized per viewer.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.m_20148_();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.m_5647_();
            // Only the NEVER visibility suppresses the display for everyone; the other team rules
            // are applied per viewer through remove packets further down.
            boolean teamAllowsAny = targetTeam == null || targetTeam.m_7470_() != Team.Visibility.NEVER;
            // Any failing condition takes the removal branch, so a status that clears, or a player
            // who stops meeting these checks, loses the display on the same tick.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.m_6084_()
                    && !target.m_5833_()
                    && !target.m_20145_()
                    && !target.m_20163_()
                    && !target.m_20160_();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) {
                    if (!entry.display.m_213877_()) entry.display.m_146870_();
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            double x = target.m_20185_();
            // Places the display 0.55 above the top of the target's height; for example, a player
            // at y 64 with height 1.8 gets a display at y 66.35.
            double y = target.m_20186_() + target.m_20206_() + 0.55;
            double z = target.m_20189_();
            // Reuse the live display when possible; respawn when missing OR when the target switched
            // dimension.
            if (entry == null || entry.display.m_213877_() || entry.display.m_9236_() != target.m_9236_()) {
                if (entry != null && !entry.display.m_213877_()) entry.display.m_146870_();
                EntityType<?> type = findTextDisplayType();
                // Leaves the whole pass when the registry has no entity whose m_147048_ is
                // text_display, so no display is spawned on this tick.
                if (type == null) return; // no text display type registered
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.m_9236_());
                display.m_6034_(x, y, z);
                // The tag is what purgeOrphansAround later matches to find displays that are no
                // longer tracked.
                display.m_20049_(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.m_9236_().m_7967_(display);
                // The entry starts with its text already set, so the next tick's equals check
                // skips setDisplayText until the status changes.
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.m_6034_(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Remove the display on the target's own client, on modded clients and on viewers whose
            // team rules hide the nametag; hiddenFrom keeps this to one packet per viewer.
            for (ServerPlayer viewer : players) {
                // A viewer is hidden from the display when it is the target itself, when it has
                // the mod, or when canViewerSeeNameTag says the target's team rule hides the
                // nametag from it.
                boolean hide = viewer == target || relay.hasMod(viewer.m_20148_()) || !canViewerSeeNameTag(targetTeam, viewer.m_5647_());
                // The packet is only sent to viewers in the target's level, and Set.add gives one
                // packet per viewer per display until the 20-tick clear; a viewer in another level
                // is not recorded, so it is handled once it shares the level.
                if (hide && viewer.m_9236_() == target.m_9236_() && entry.hiddenFrom.add(viewer.m_20148_())) {
                    entry.removedFor.add(viewer.m_20148_());
                    viewer.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entry.display.m_19879_()));
                } else if (!hide && entry.removedFor.contains(viewer.m_20148_())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.m_146870_();
                    break;
                }
            }
        }

        // Drop entities for any id no longer present (player left).
        for (Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator(); it.hasNext();) {
            // Clears any id that was not in this tick's player list, covering players who left
            // without removePlayer being called.
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.m_213877_()) me.getValue().display.m_146870_();
                it.remove();
            }
        }
    }

    /**
     * Finds and removes overhead displays that are still tagged by us but no longer tracked.
     * Returns early when the server has no players.
     */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players, there are no areas to search, so the snapshot is skipped.
        if (players.isEmpty()) return;
        // Snapshot active displays once instead of checking the map per candidate.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        // The snapshot uses entity identity, so a tracked display is never counted as an orphan
        // even though it carries the tag.
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        // Search 24 blocks around every player.
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches each player's bounding box inflated by 24 and collects only tagged displays
            // that are not tracked; a display near two players can be collected twice.
            List<Entity> nearby = p.m_9236_().m_6249_((Entity) null, p.m_20191_().m_82400_(24.0),
                    e -> e != null && !active.contains(e) && !e.m_213877_() && e.m_20137_(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        // Discarding happens after all searches, and the guard skips a duplicate that an earlier
        // iteration already handled.
        for (Entity orphan : orphans) if (!orphan.m_213877_()) orphan.m_146870_();
    }

    /** Whether <code>viewer</code> sees <code>target</code>'s nametag under the target team's visibility rule. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A target with no team always shows its tag.
        if (targetTeam == null) return true;
        Team.Visibility vis = targetTeam.m_7470_();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.m_83536_(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        // Any other visibility value falls through to visible.
        return true;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Refreshes the tab-list name of every player for every vanilla viewer by updating just the
     * <b>display name</b> of existing entries.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        // The setting is read once per tick; when it is off, every viewer takes the reset branch,
        // so injected names are reverted on the next tick.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.m_20148_();
            // Modded viewers and viewers still within the grace period are handled like the
            // disabled case, so someone who had decorated names and then reports the mod gets
            // plain names back.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Reset any names we previously injected for this viewer — the toggle is off, the
                // viewer has the mod, or the viewer is still within the grace period.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                // Only targets still online get a reset packet; map entries for targets who left
                // are dropped without one.
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (ServerPlayer target : players) {
                        // Passing null sends the packet with the target's own name, which replaces
                        // the decorated one.
                        if (prevMap.containsKey(target.m_20148_())) sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }

            // The map is created lazily, so a viewer only gets an entry after their first
            // non-skipped tick.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Use this viewer's client language when known, otherwise the configured server language.
            String viewerLang = PlayerLanguage.of(viewer);
            // An empty language string is treated the same as an unknown one.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (ServerPlayer target : players) {
                UUID targetId = target.m_20148_();
                // Other players hidden from this viewer, and spectators, show no status.
                boolean hidden = target != viewer && target.m_20177_(viewer) || target.m_5833_();
                // A hidden target is treated as having no status, which reverts any suffix already
                // sent for it.
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // The default is the empty string, so a target with no status that was never
                // decorated is skipped without a packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                // Comparing the localized text means a change of language alone also triggers a
                // resend.
                if (desc.equals(prev)) continue; // no change for this (viewer, target) — skip

                if (desc.isEmpty()) {
                    // Removing the key keeps the map holding only decorated targets, which is what
                    // the reset loop relies on.
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    Component base = target.m_8957_();
                    // When m_8957_ gives null, the base name is built from the target's team and
                    // m_7755_.
                    if (base == null) base = PlayerTeam.m_83348_(target.m_5647_(), target.m_7755_());
                    // Copies the base name before appending, so the target's own Component is not
                    // modified; for example, the status text Busy adds a gray suffix, " [Busy]",
                    // carrying the insertion tag.
                    Component decorated = base.m_6881_().m_7220_(
                            Component.m_237113_(" [" + desc + "]")
                                    .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131138_(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Reflection helpers for members looked up by type.
    // --------------------------------------------------------------------------------------------

    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            // A failed or missing billboard call is ignored, and setting the text still goes
            // ahead.
            if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            // Overhead text is always a gray literal of the already-localized description.
            if (SET_TEXT != null) SET_TEXT.invoke(display, Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /** Sends the viewer an UPDATE_DISPLAY_NAME packet for the target. A non-null name replaces the
     *  display name of the packet's entry via reflection; null sends the target's own name. */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built for the target alone, so its entry list normally holds one
            // element, which is why only index 0 is rebuilt.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            // When the field is unknown, the list is empty, or the rebuild returns null, the
            // packet is sent unchanged and carries the target's own name.
            if (customName != null && PACKET_ENTRIES != null && !pkt.m_246778_().isEmpty()) {
                // The entry is a record; rebuild it with the new display name.
                Object oldEntry = pkt.m_246778_().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null)
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            // Any exception raised earlier means nothing is sent, yet SENT_TAB_NAMES has already
            // recorded the text, so it is not retried until the text changes.
            viewer.f_8906_.m_9829_(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /** Rebuilds a record, replacing every {@link Component} component with the given display name.
     *  Returns null if the entry is not a record. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        RecordComponent[] components = entry.getClass().getRecordComponents();
        // getRecordComponents returns null for a class that is not a record, which ends the
        // rebuild.
        if (components == null) return null;
        Class<?>[] types = new Class[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every Component-typed slot gets the new name, not only the first; all other values
            // are copied through their accessors.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // Looks up the constructor by the component types in declaration order, which matches the
        // record's canonical constructor.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        for (Method m : owner.getDeclaredMethods()) {
            // Takes the first declared method matching the shape: void, one parameter, and that
            // exact parameter type; the result therefore depends on declaration order if several
            // match.
            if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static EntityType<?> findTextDisplayType() {
        // Scans the whole registry on every spawn rather than caching the result.
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if ("text_display".equals(type.m_147048_())) return type;
        }
        return null;
    }

    /** Finds the packet's entries field by its List type. */
    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // Returns the first declared field whose type is exactly List; if none is found,
            // sendTabDisplayName cannot replace names and sends plain ones.
            if (f.getType() == List.class) { f.setAccessible(true); return f; }
        }
        return null;
    }

}
