/*
 * Shows each player's status to clients without the mod in two ways: a floating text display above
 * the player, and a per-viewer suffix on that player's tab-list name. tick drives both on every
 * server tick, using the relay to tell mod clients from vanilla ones, then resets hidden-viewer
 * sets and sweeps leftover tagged displays on fixed tick counts. Shared static maps keyed by
 * player UUID hold the spawned displays and the tab suffixes already sent to each viewer.
 * Reflective handles are resolved once at class load; when one is missing, the feature that needs
 * it quietly does less. removePlayer and clearAll drop the state for one player or for everyone,
 * discarding their displays.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.server;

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

public final class VanillaBridge {
    /**
     * Put on every spawned display so purgeOrphansAround can find tagged displays this class no
     * longer tracks.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Marks the appended tab suffix as an insertion style on the text component.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /**
     * A player counts as a vanilla viewer, and gets tab overrides, only once its tickCount reaches
     * 20 and the relay still doesn't report the mod.
     */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * The first declared void method of TextDisplay that takes a single Component. If it is null,
     * overheads are disabled entirely (see tickOverheads).
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Found the same way. If it is null, displays keep their default billboard mode.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * The first List-typed field of the packet, used to swap in a rebuilt entry. If it is null,
     * tab packets go out without the custom name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * One spawned display per target player, plus the text last pushed to it, so unchanged text is
     * never re-sent.
     */
    private static final class OverheadEntry {
        final Display.TextDisplay display;
        String lastText;
        // Viewers that were already sent a ClientboundRemoveEntitiesPacket for this display.
        // Cleared every 20 ticks so those viewers get the display stripped again.
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the UUID of the player the display floats above.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /**
     * Maps viewer UUID to a map of target UUID to the suffix last sent. A missing key means that
     * viewer currently has no override for that target.
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    private static int tickCounter;

    private VanillaBridge() {
    }

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // If every player either has the mod or is still inside the grace window, tickOverheads
        // treats overheads as disabled and discards every display.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Hidden sets are cleared on counts 20, 40, 60 and so on, so remove packets are re-sent
        // once per 20 ticks. The purge runs on counts 1, 101, 201, which is the first tick and
        // then every 100 ticks.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /**
     * Discards the player's own display and forgets the player as a viewer in every hidden set. It
     * also drops the player both as a tab viewer and as a target in every other viewer's map.
     */
    public static void removePlayer(UUID playerId) {
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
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
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
        return GRACE_PASSED.contains(p.getUUID());
    }

    /**
     * Discards every tracked display and empties both maps. Nothing else is reset, including the
     * tick counter.
     */
    public static void clearAll() {
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.isRemoved()) {
                entry.display.discard();
            }
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now) {
        // The setting, a vanilla viewer and a resolved text setter are all required. When any one
        // is missing, every display is discarded, so turning the feature back on rebuilds all
        // displays from scratch.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.isRemoved()) {
                        entry.display.discard();
                    }
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Collects the online players for the sweep at the end, which drops entries for players
        // who have left.
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // NEVER suppresses the display for everyone. The other visibility modes are decided
            // per viewer further down.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // A display exists only while there is a status and the target is alive, a
            // non-spectator, visible, not sneaking and not carrying a passenger. Otherwise any
            // existing display is removed.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()
                    && !target.isVehicle();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) {
                    if (!entry.display.isRemoved()) {
                        entry.display.discard();
                    }
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            double x = target.getX();
            // The display sits 0.55 above the top of the bounding box. For example, a player 1.8
            // tall standing at y 64 gets a display at 66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // The display is reused only while it is alive and in the target's level. After a
            // dimension change the else branch discards the old display and spawns a fresh one in
            // the target's current level.
            if (entry != null && !entry.display.isRemoved() && entry.display.level() == target.level()) {
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            } else {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                // Scans the registry on every spawn. If no type is found, the return aborts the
                // whole method, including the hide loop and the final sweep.
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    return;
                }
                // Raw cast, because the registry lookup yields a wildcard type.
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
                display.setPos(x, y, z);
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }

            // Hide the display from the target itself, from mod clients, and from viewers
            // the target's team hides nametags from.
            for (ServerPlayer viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // add returns false for a viewer already recorded, so each viewer gets at most one
                // remove packet per 20-tick window. Viewers in another level are neither sent a
                // packet nor recorded. The packet only removes the entity on that client; the
                // server still keeps the display.
                if (hide && viewer.level() == target.level() && entry.hiddenFrom.add(viewer.getUUID())) {
                    entry.removedFor.add(viewer.getUUID());
                    viewer.connection.send(new ClientboundRemoveEntitiesPacket(entry.display.getId()));
                } else if (!hide && entry.removedFor.contains(viewer.getUUID())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.discard();
                    break;
                }
            }
        }

        // Entries for players no longer online are discarded here, so the map never outlives the
        // player list.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.isRemoved()) {
                    me.getValue().display.discard();
                }
                it.remove();
            }
        }
    }

    // Discards untracked overhead-tagged entities found near online players.
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players there is nowhere to search, because the scan is centred on players.
        if (players.isEmpty()) {
            return;
        }
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches 24 blocks around each player. Tracked displays fail the predicate before
            // removeTag runs, so they keep their tag. For every other entity, removeTag both
            // strips the tag and returns true only if the tag was present. An entity in range of
            // two players may be collected twice, which is why discard is guarded.
            List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /**
     * Applies the team nametag visibility rule per viewer. A viewer with no team sees the nametag,
     * as a vanilla client shows it. Unknown modes count as visible.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        if (targetTeam == null) {
            return true;
        }
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        return true;
    }

    /**
     * Keeps, for each vanilla viewer, a diff of suffixes already sent, so a packet goes out only
     * when a target's text changes.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // When the viewer should get no overrides, the recorded targets who are still online
            // are sent a null name, which restores their plain tab name. Entries for targets who
            // went offline are simply dropped.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prev.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // A null or empty per-player language falls back to the server language setting.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // No status for players this viewer can't see or for spectators; a viewer still sees their own.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer)) || target.isSpectator();
                // Hidden targets are given NONE, so their empty description clears any suffix
                // previously sent to this viewer.
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // The default "" means no override was ever sent. A target who had no status and
                // still has none therefore sends nothing.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // The suffix is appended to the name vanilla would show: the target's own tab
                    // name, or failing that the team-formatted name. For example, a target named
                    // Steve would show "Steve [desc]" with the suffix in gray.
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    Component decorated = base.copy().append(
                            Component.literal(" [" + desc + "]")
                                    .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                            .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * Sets a centred billboard so the text turns toward each viewer. Reflection failures are
     * ignored and the text is still set.
     */
    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        setDisplayText(display, text);
    }

    /**
     * Any failure in the reflective call leaves the display's previous text in place.
     */
    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Builds the vanilla display-name update for the target. A null customName sends it
     * unmodified, which resets the client to the vanilla name. Otherwise the entries list is
     * replaced by a single rebuilt entry. Exceptions are swallowed, so one failed send does not
     * stop the loops in tickTabList.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    // Rebuilds a packet entry record with every Component component replaced by the given display name.
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null when the entry is not a record, and then the packet is
        // sent unmodified.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every Component-typed component is replaced, so any other Component in the record
            // also receives the display name.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // Looks up the constructor by the component types in declaration order, which is the
        // record's canonical constructor.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Matches only on signature among methods declared directly on owner. If several methods
     * match, the one returned depends on reflection order.
     */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class
                    && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Finds the text display type by comparing each registered type's short id string.
     */
    private static EntityType<?> findTextDisplayType() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Takes the first List-typed field declared on the packet class and makes it writable.
     */
    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
