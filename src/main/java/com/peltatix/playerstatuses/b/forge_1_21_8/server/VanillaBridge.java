/*
 * Mirrors player statuses to clients without the mod, using only vanilla packets and entities,
 * once per server tick. tick decides whether any eligible non-modded viewer is online, then runs
 * the overhead pass and the tab-list pass. The overhead pass keeps one gray text display per shown
 * player and sends remove-entity packets to clients that should not see it. The tab pass diffs
 * each viewer's last-sent suffix against the current status and sends only changed display names.
 * The shared maps OVERHEADS and SENT_TAB_NAMES hold this state; removePlayer and clearAll must be
 * called to release it.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.server;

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
 * Status information for players without the Player Statuses mod. Two features, both driven from
 * the server tick loop:
 *
 * <p><b>Overhead status display</b> (see {@link #tickOverheads} / {@link #OVERHEADS}) — a text
 * display floating above each player's head with their current status, in the server's language.
 *
 * <p><b>Tab list status</b> (see {@link #tickTabList}) — for non-modded viewers, the translated
 * status text is appended (gray) after each player's tab-list name, in the viewer's language.
 *
 * <p>The reflective lookups are null-tolerant so a mapping change disables the affected feature
 * instead of breaking the mod.
 */
public final class VanillaBridge {
    /** Tag applied to our display entities so leftover ones can be found and purged. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion marker on the status text appended to tab-list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a player must have been online before being treated as a non-modded viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** TextDisplay's void setter taking a Component, found by signature. */
    private static final Method SET_TEXT =
            findMethod(Display.TextDisplay.class, Component.class);
    /** Display's void setter taking BillboardConstraints, found by signature. */
    private static final Method SET_BILLBOARD =
            findMethod(Display.class, Display.BillboardConstraints.class);
    /** The List-typed entry field of the player-info update packet. */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** Tracked overhead display for one player, plus the viewers it has been removed for. */
    private static final class OverheadEntry {
        /**
         * The server-side entity; one instance is seen by every viewer it is not removed for.
         */
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display, compared each tick so the entity text is only set again
         * when it changes.
         */
        String lastText;
        /**
         * Viewers already sent a remove packet; Set.add returning false is what stops repeat
         * packets, and tick empties it every 20 ticks.
         */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** targetPlayer → overhead display entity. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /**
     * Tab-list state per viewer: targetPlayer → the status text last appended to that target's
     * tab name for this viewer; absence means "no decoration currently sent".
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick and drives the 20-tick and 100-tick schedules.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    /**
     * Reconcile both features for the current tick. Called from the server tick loop (main thread).
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // The same player list is passed to both passes, so both see one snapshot of who is
        // online.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overheads are only needed while a non-modded player past the join grace period is online.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A modded player, or anyone online for fewer than 20 ticks, does not count; with only
            // such players online, every overhead display is torn down.
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Pre-increment makes the first call yield 1, so the orphan purge runs on the very first
        // tick and then on ticks 101, 201 and so on.
        int count = ++tickCounter;
        // Once a second, forget who each overhead was removed for so the remove packets are sent again.
        if (count % 20 == 0) {
            // Clearing lets the next overhead pass send the remove packets again, so a client that
            // was sent the entity again stops showing it within a second.
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Releases all client state for a departing player. */
    public static void removePlayer(UUID playerId) {
        // Discards the player's own display and drops the player from every other display's hidden
        // set, so the maps keep no entry for an absent UUID.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        // Tab: drop this player both as a viewer and as a target for any other viewer.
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

    /** Discards every live overhead entity and resets client-sync state. */
    public static void clearAll() {
        // Entities already removed elsewhere are skipped; discarding twice is avoided by the
        // isRemoved check.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.isRemoved()) {
                entry.display.discard();
            }
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /**
     * Counts tracked entries; one whose entity was removed outside this class stays counted until
     * the next overhead pass replaces or drops it.
     */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // ---------------------------------------------------------------- overheads

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
            ServerSettings settings, boolean hasVanillaViewer, long now) {
        // A null SET_TEXT turns the whole feature off, since a display without text would be
        // useless.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
                && hasVanillaViewer && SET_TEXT != null;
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

        // One display is shared by all viewers, so it uses the server's language.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);

        // Collected during the loop so the sweep after it can drop entries for players who left
        // without removePlayer being called.
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // Only NEVER hides the name tag from everyone, so it suppresses the display outright;
            // the other visibilities are decided per viewer further down.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()
                    && !target.isVehicle();

            // A player who stops qualifying loses the display at once rather than keeping a stale
            // one.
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

            // The text is in the server language because one entity is shared by all viewers.
            String text = StatusCommands.describe(defaultLang, status);
            double x = target.getX();
            // The display sits 0.55 blocks above the bounding box top; for a standing player 1.8
            // blocks tall, that is 2.35 above the feet.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A display belongs to one level, so a target who changed dimension gets a new entity
            // rather than a moved one.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // Returning leaves the remaining players and the offline sweep unprocessed
                    // until a later tick.
                    return; // feature unsupported on this mapping
                }
                // The new entry starts with an empty hidden set, so remove packets for the fresh
                // entity go out in this same pass.
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
                display.setPos(x, y, z);
                // Tag before spawning so the display can always be found by purgeOrphansAround.
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Position is updated every tick so the display follows the player; the text is
                // set only when it differs.
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Remove the display on clients that shouldn't see it: the target himself, viewers with
            // the mod, and viewers whose team rules hide the target's name tag.
            for (ServerPlayer viewer : players) {
                // The target never sees his own display, modded viewers render their own status,
                // and team name-tag rules are applied per viewer.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Only viewers in the target's level are handled, and hiddenFrom.add lets one
                // packet go out per viewer per 20-tick window; the entity itself stays in the
                // world.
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

        // An iterator is used so entries can be removed while walking the map.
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

    /** Discards tagged overhead displays near connected players that are no longer tracked. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With nobody online there is no area to scan.
        if (players.isEmpty()) {
            return;
        }

        // Collect the entities first and discard them after the scan, not inside the predicate.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        // Entities still owned by an overhead entry must survive the scan.
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }

        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches a box grown by 24 blocks on every side around each player; removeTag
            // returns true only for entities carrying the tag, so only tagged untracked displays
            // match.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0d),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG));
            // An entity near two players can be collected twice; the isRemoved check below keeps
            // it from being discarded a second time.
            orphans.addAll(nearby);
        }

        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /**
     * Whether a viewer in {@code viewerTeam} would see the name tag of a player in
     * {@code targetTeam}, per that team's {@link Team.Visibility}. A missing target team means
     * visible.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // With no team there is no visibility rule to apply.
        if (targetTeam == null) {
            return true;
        }
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) {
            return true;
        }
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return sameTeam;
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        // Any other visibility value is treated as visible.
        return true;
    }

    // ---------------------------------------------------------------- tab list status

    /** Diffs each non-modded viewer's tab list against the current statuses and patches only the changed entries. */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
            ServerSettings settings, long now) {
        // Read once per tick; when off, every viewer takes the retract branch below.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        // Fallback language for viewers whose client language isn't known.
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Skip modded viewers and players still within the join grace period.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Retract anything previously decorated for this viewer so no stale suffix remains.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prevMap.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            // A viewer first seen here starts with an empty map, so every target with a status is
            // sent on this tick.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Statuses are translated into the viewer's own client language.
            String viewerLang = PlayerLanguage.of(viewer);
            // PlayerLanguage may return null or empty, and both fall back to the server language.
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();

                // Players invisible to this viewer, and spectators, show no status.
                boolean hidden = target != viewer && target.isInvisibleTo(viewer) || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // The empty string stands for no decoration, so a target with no status and no
                // entry matches and sends nothing.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                // The map entry is removed rather than stored as empty, keeping absence as the
                // single marker for undecorated.
                if (desc.isEmpty()) {
                    // No status anymore: a null display name restores the normal tab name.
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // Base name: the tab-list display name, else the team-formatted player name.
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    // Copying leaves the target's own component untouched; the gray literal reads,
                    // for example, Steve [text].
                    Component decorated = base.copy().append(
                            Component.literal(" [" + desc + "]")
                                    .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                            .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ---------------------------------------------------------------- vanilla-client helpers

    private static void configureDisplay(Display.TextDisplay display, String text) {
        // A billboard error is ignored and the display keeps its default orientation; CENTER makes
        // it turn to face each viewer.
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
        // The text is set even when the billboard step failed.
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // Each call wraps the plain string in a new gray literal component.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
    }

    /**
     * Sends {@code viewer} an {@code UPDATE_DISPLAY_NAME} packet for {@code target} whose display
     * name is replaced by {@code customName}. With a null name, or when the entry can't be rebuilt,
     * the unmodified packet is sent; on a reflection error nothing is sent.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current state, so with a null name it carries
            // the normal tab name and undoes any suffix.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                // The packet was built for one player, so only its first entry is rebuilt.
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The entries list is replaced as a whole through reflection, with the rebuilt
                    // entry as its only element.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            // Any exception before this line means nothing is sent for this viewer and target this
            // tick, while viewerMap has already been updated.
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
    }

    /** Rebuilds a packet entry record with its Component field replaced; null if the entry isn't a record. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a class that is not a record.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Only components whose declared type is exactly Component are replaced; every other
            // value is copied through its accessor.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // The constructor is looked up by the component types in order; if none matches, the
        // exception reaches sendTabDisplayName, which then sends nothing.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Returns the first void one-argument method whose parameter type matches exactly; a null
        // result disables only the feature that uses it.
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

    /** Registry lookup for the text display entity type, matched by its short name. */
    private static EntityType<?> findTextDisplayType() {
        // Walks the whole registry on every display spawn; a null result aborts that overhead
        // pass.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    /** The first field of ClientboundPlayerInfoUpdatePacket typed exactly {@code List}, found by type rather than name. */
    private static Field findEntriesField() {
        // Only a field declared exactly as List matches; subtypes such as ArrayList do not.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
