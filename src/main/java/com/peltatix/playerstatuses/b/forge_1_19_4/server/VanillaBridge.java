/*
 * Mirrors player statuses to players without the mod in two ways: a tagged text display entity
 * kept above each target, and a suffix added to tab-list names sent to each vanilla viewer. tick
 * drives everything. It first checks whether any non-mod player is past the join grace, then runs
 * the overhead pass and then the tab-list pass. Every 20 calls it resets the hidden-from sets, and
 * every 100 calls it purges tagged entities that are not tracked. The static maps OVERHEADS and
 * SENT_TAB_NAMES carry state between ticks, and removePlayer and clearAll drop it. Reflection
 * finds the display's setters and swaps the display name inside info-update packet entries.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.server;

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
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Mirrors player statuses to players WITHOUT the mod:
 *
 * <ul>
 *   <li><b>Overhead</b> — a vanilla text display floating above the player
 *       in the world, hidden from mod users and according to team name-tag rules.</li>
 *   <li><b>Tab list</b> — appends the status description to the player's tab-list
 *       name, for vanilla viewers only.</li>
 * </ul>
 *
 * The text display is created server-side and tracked here; it is torn down when
 * the player leaves, when the feature is disabled, and in {@link #clearAll()}.
 * The display's text and billboard setters are resolved reflectively.
 */
public final class VanillaBridge {

    /** Tag marking our text displays, used to find and purge orphaned ones. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Brief grace period after a vanilla client joins before we push status data. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Resolved once at class load as the first List-typed declared field of the packet class. When
     * it is null, tab packets go out without any custom name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();
    /**
     * Used as the style insertion on the appended suffix, so the added text carries a marker of
     * its own.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * These four are filled lazily by resolveDisplayMethods. A setter that stays null makes the
     * matching call a no-op.
     */
    private static Method setTextMethod;
    private static Method setBillboardMethod;
    private static Object centerBillboard;
    /**
     * Set before the search runs, so a search that finds nothing is never repeated.
     */
    private static boolean displayMethodsResolved;

    /**
     * lastText lets later ticks skip the reflective text call when the description has not
     * changed.
     */
    private static final class OverheadEntry {
        final Entity display;
        String lastText;
        /** UUIDs of viewers the display has been hidden from. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();
        OverheadEntry(Entity display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** targetPlayer → display entity (one per target, synced to all nearby clients). */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /** vanillaViewer → (targetPlayer → lastSentDescription). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset f_19797_. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick. The hiddenFrom reset runs at counts 20, 40, 60, and the purge runs at
     * 1, 101, 201, so the first tick already purges.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    // ------------------------------------------------------------------ tick

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overheads are only needed while a vanilla player is online.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A non-mod player whose f_19797_ is still 19 does not count yet. If nobody qualifies,
            // the overhead pass removes every display.
            if (pastJoinGrace(p) && !relay.hasMod(p.m_20148_())) {
                hasVanillaViewer = true;
            }
        }

        // Overheads run before the tab list. Both read relay.current with the same now, so they
        // agree within a tick.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Clear the per-target hiddenFrom sets once per second so hide packets are sent again.
        int count = ++tickCounter;
        // Emptying hiddenFrom lets the next overhead pass send the remove-entities packet again to
        // every viewer that should not see the display.
        if (count % 20 == 0) {
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }

        // Clean up orphaned text_display entities every 100 ticks.
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Drops every tracked entity state for a player who logged out. */
    public static void removePlayer(UUID playerId) {
        // The player is cleared both as a target and as a viewer. Their own display is removed,
        // and their UUID is dropped from every other entry and from every viewer map.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.m_213877_()) entry.display.m_146870_();
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.f_19797_ >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.m_20148_());
        return GRACE_PASSED.contains(p.m_20148_());
    }

    /** Tears down everything. */
    public static void clearAll() {
        // m_146870_ is called only on displays whose m_213877_ is false before the map is emptied.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.m_213877_()) entry.display.m_146870_();
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // --------------------------------------------------------------- overhead

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // The registry is scanned on every call. A null type disables overheads the same way the
        // setting does.
        EntityType<?> type = findTextDisplayType();
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
                && hasVanillaViewer && type != null;

        // Disabling removes every tracked display and empties the map, so re-enabling starts over
        // with fresh entities.
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.m_213877_()) entry.display.m_146870_();
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.m_20148_();
            onlineIds.add(id);

            PlayerStatus status = relay.current(id, now);
            // Respect the vanilla scoreboard name-tag visibility rule too: if the
            // player's team has NEVER visibility, hide their overhead entirely.
            Team targetTeam = target.m_5647_();
            // Only NEVER hides the display for everyone. The other team modes are decided per
            // viewer through canViewerSeeNameTag.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.m_7470_() != Team.Visibility.NEVER;
            // Showing needs a non-none status, a team allowing tags, m_6084_ true, and m_5833_,
            // m_20145_, m_20163_ and m_20160_ all false.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.m_6084_()
                    && !target.m_5833_()
                    && !target.m_20145_()
                    && !target.m_20163_()
                    && !target.m_20160_();

            OverheadEntry entry = OVERHEADS.get(id);

            // An existing display for a target that should not show is removed along with its
            // entry, so it will be recreated later.
            if (!show) {
                if (entry != null) {
                    if (!entry.display.m_213877_()) entry.display.m_146870_();
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            double x = target.m_20185_();
            // The display sits 0.55 above the target's m_20206_. For example, y 64.0 with m_20206_
            // 1.8 gives 66.35.
            double y = target.m_20186_() + target.m_20206_() + 0.55D;
            double z = target.m_20189_();

            // A new display is made when there is no entry, when the old display reports
            // m_213877_, or when its f_19853_ differs from the target's. In that last case the old
            // one is dropped first.
            if (entry == null || entry.display.m_213877_() || entry.display.f_19853_ != target.f_19853_) {
                if (entry != null && !entry.display.m_213877_()) entry.display.m_146870_();
                Entity display = type.m_20615_(target.f_19853_);
                // This returns instead of continuing, so the remaining targets and the
                // offline-entry cleanup below are skipped until the next tick.
                if (display == null) return; // creation failed; stop this tick
                display.m_6034_(x, y, z);
                // The tag is what lets purgeOrphansAround find displays that OVERHEADS no longer
                // holds.
                display.m_20049_(OVERHEAD_TAG);
                // Billboard and text are set before m_7967_ adds the entity to the level.
                configureDisplay(display, text);
                target.f_19853_.m_7967_(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Position is refreshed every tick, but the reflective text update runs only when
                // the description differs from lastText.
                entry.display.m_6034_(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Hide the overhead from the target itself, from mod users and from anyone
            // whose scoreboard team has name-tag visibility turned off against the target.
            for (ServerPlayer viewer : players) {
                // A display is hidden from its own target, from mod users, and from viewers whose
                // team rule forbids seeing the target's tag.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.m_20148_())
                        || !canViewerSeeNameTag(targetTeam, viewer.m_5647_());
                // Only viewers in the same level are handled. hiddenFrom.add returns false for a
                // repeat, so each viewer gets at most one packet until the 20-tick reset.
                if (hide && viewer.f_19853_ == target.f_19853_
                        && entry.hiddenFrom.add(viewer.m_20148_())) {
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

        // Remove entries whose target left the server.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // Entries whose target is not in this tick's player list are removed along with their
        // displays.
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.m_213877_()) me.getValue().display.m_146870_();
                it.remove();
            }
        }
    }

    /** Removes any of our tagged overhead entities near online players that are no longer tracked. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players or no text display type there is nothing to search.
        if (players.isEmpty() || findTextDisplayType() == null) return;
        // Tracked displays are collected up front so the filter can exclude them quickly.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);

        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Each player's surroundings, the m_20191_ box passed through m_82400_ with 24D, are
            // searched for tagged, untracked entities whose m_213877_ is false. Removal waits
            // until every query is done.
            List<Entity> nearby = p.f_19853_.m_6249_(
                    (Entity) null,
                    p.m_20191_().m_82400_(24D),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.m_213877_()
                            && entity.m_20137_(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) {
            // An entity near two players appears twice in orphans. The m_213877_ check decides
            // whether the second m_146870_ call happens.
            if (!orphan.m_213877_()) orphan.m_146870_();
        }
    }

    /** Whether a vanilla viewer is allowed to see the target's name tag given team-based visibility. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A viewer without a team sees the tag under both HIDE_FOR_OTHER_TEAMS and
        // HIDE_FOR_OWN_TEAM, as a vanilla client shows it.
        if (targetTeam == null) return true; // no team, default rule shows the tag
        Team.Visibility vis = targetTeam.m_7470_();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.m_83536_(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        return true;
    }

    /**
     * "First" means first in getDeclaredMethods order. In the billboard loop, break exits only the
     * constant loop, so when several parent methods qualify, the last one examined is kept.
     */
    private static void resolveDisplayMethods(Class<?> displayClass) {
        if (displayMethodsResolved) return;
        displayMethodsResolved = true;
        // Text setter: the first Component-arg void method declared on the display class.
        for (Method m : displayClass.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == Component.class) {
                m.setAccessible(true);
                setTextMethod = m;
                break;
            }
        }
        // Billboard CENTER: a void method on the parent class taking one enum arg that has a CENTER constant.
        Class<?> parent = displayClass.getSuperclass();
        if (parent != null) {
            for (Method m : parent.getDeclaredMethods()) {
                if (m.getReturnType() != void.class || m.getParameterCount() != 1 || !m.getParameterTypes()[0].isEnum()) continue;
                Object[] constants = m.getParameterTypes()[0].getEnumConstants();
                for (Object c : constants) {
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

    private static void configureDisplay(Entity display, String text) {
        resolveDisplayMethods(display.getClass());
        try {
            // A billboard failure is swallowed, and the text is still set afterward.
            if (setBillboardMethod != null && centerBillboard != null) {
                setBillboardMethod.invoke(display, centerBillboard);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Entity display, String text) {
        resolveDisplayMethods(display.getClass());
        try {
            if (setTextMethod != null) {
                // The description is wrapped as a literal component coloured GRAY.
                setTextMethod.invoke(display, Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    // ------------------------------------------------------------------- tab

    /** Sends an UPDATE_DISPLAY_NAME packet with an optional custom display name. */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            ClientboundPlayerInfoUpdatePacket pkt =
                    new ClientboundPlayerInfoUpdatePacket(
                            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            // Only the first entry is copied. The entries list is then replaced by a
            // single-element list holding that copy.
            if (customName != null && PACKET_ENTRIES != null && !pkt.m_246778_().isEmpty()) {
                Object oldEntry = pkt.m_246778_().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.f_8906_.m_9829_(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /** Returns a copy of the given update-entry record with a new display name. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // For a non-record class, getRecordComponents returns null, so this returns null and the
        // packet keeps its original entry.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component typed Component receives displayName. The others are read through
            // their accessors.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // The record is rebuilt through the constructor whose parameter types match the components
        // in declaration order.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Appends status descriptions, in the viewer's language, to the tab-list names
     * shown to each vanilla viewer. A packet is only sent when the text for a
     * viewer/target pair changed; viewers that no longer qualify get their custom
     * names cleared.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.m_20148_();
            // A viewer who no longer qualifies loses its map. Each online target it had decorated
            // then gets a packet without a custom name, which restores the plain name.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prev.containsKey(target.m_20148_())) {
                            sendTabDisplayName(viewer, target, null); // clear custom name
                        }
                    }
                }
                continue;
            }

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // A null or empty client language falls back to the server's LANGUAGE setting.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (ServerPlayer target : players) {
                UUID targetId = target.m_20148_();
                // A target whose m_20177_ returns true for another viewer, or whose m_5833_ is
                // true, is treated as having no status, which clears its suffix.
                boolean hidden = (target != viewer && target.m_20177_(viewer))
                        || target.m_5833_();
                PlayerStatus status = hidden
                        ? PlayerStatus.NONE
                        : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // A missing pair defaults to "", so targets that never had a suffix and still have
                // none get no packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;

                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // vanilla decides the name
                } else {
                    viewerMap.put(targetId, desc);
                    Component base = target.m_8957_();
                    if (base == null) {
                        // When m_8957_ gives no name, the base comes from PlayerTeam.m_83348_
                        // applied to the team and m_7755_.
                        base = PlayerTeam.m_83348_(target.m_5647_(), target.m_7755_());
                    }
                    // A copy of the base gets " [desc]" appended. For example, desc Away turns the
                    // base into base plus " [Away]" in gray, with the insertion tag.
                    Component decorated = base.m_6881_().m_7220_(
                            Component.m_237113_(" [" + desc + "]")
                                    .m_130938_((Style s) -> s.m_131140_(ChatFormatting.GRAY).m_131138_(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // -------------------------------------------------------------- plumbing

    private static EntityType<?> findTextDisplayType() {
        // This is a linear registry scan comparing each m_147048_ with "text_display". It runs on
        // every overhead pass and every purge.
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if ("text_display".equals(type.m_147048_())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // The first List-typed declared field is taken, in getDeclaredFields order, and made
            // accessible.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
