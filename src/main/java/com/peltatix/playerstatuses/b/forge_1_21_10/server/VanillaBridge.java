/*
 * Shows player statuses to clients without the mod, using server-spawned text display entities
 * above players and rewritten tab-list display names. tick is the single entry point and must be
 * called once per server tick. Each call checks whether any vanilla viewer is online, reconciles
 * overheads, diffs tab names per viewer, then runs periodic resets and orphan sweeps off a shared
 * tick counter. OVERHEADS and SENT_TAB_NAMES are static state shared by tick, removePlayer and
 * clearAll. Setters and packet internals are reached by reflection resolved once at class load,
 * and any failure there only skips the visual.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.server;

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
 * Renders player statuses for players that do NOT have the mod installed:
 * <ul>
 *   <li>an overhead text display floating above each player that has a status,</li>
 *   <li>a status suffix on tab list entries.</li>
 * </ul>
 * Each part is toggled by a server setting, and reflective or rendering failures are
 * swallowed.
 *
 * Overheads are tracked per player uuid and reconciled each tick:
 * <ul>
 *   <li>position + text are synced every tick,</li>
 *   <li>the set of viewers that were sent a removal packet for an overhead is reset every
 *       20 ticks, so the removal is sent again,</li>
 *   <li>every 100 ticks, untracked overhead displays near players (identified by
 *       {@link #OVERHEAD_TAG}) are discarded.</li>
 * </ul>
 */
public final class VanillaBridge {

    /** Tag marking entities we spawned as overheads, so orphans can be found later. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion set on the status suffix added to tab entries. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks after joining before a player is treated as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    // setters are resolved by signature rather than by name
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Like SET_TEXT, this is null when no matching void single-parameter method exists. A null
     * SET_TEXT disables overheads entirely in tickOverheads, while a null SET_BILLBOARD only skips
     * the billboard mode.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class,
            net.minecraft.world.entity.Display.BillboardConstraints.class);
    /**
     * The packet's entry list, overwritten by sendTabDisplayName with a rewritten entry; when
     * null, packets go out with the target's unmodified name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One player's overhead hologram plus which viewers already have its client hidden. */
    private static final class OverheadEntry {
        /**
         * Entity owned by this entry; every path that drops the entry from OVERHEADS discards the
         * entity first unless it is already removed.
         */
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display, compared each tick so the reflective setter runs only
         * when the text changes.
         */
        String lastText;
        /** Player uuids that were already sent a removal packet for this display entity. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();
        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the target player's uuid, giving at most one tracked overhead per player.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** Per viewer: the status text we last sent for each target (diff key). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /**
     * Counts tick calls and drives the modulo schedules in tick.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    /**
     * now is passed to relay.current for both overheads and tab names, so both resolve statuses at
     * the same instant.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // overheads are only rendered while at least one non-mod player past the join grace
        // period is online
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // Mod users and players under 20 ticks do not count; e.g. a vanilla client that joined
            // 10 ticks ago leaves overheads off until its 20th tick, unless another vanilla player
            // already qualifies.
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        // Overheads run before the counter checks, so on a count that is a multiple of 20 the
        // removal packets sent this tick are forgotten at its end and sent again next tick.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        int count = ++tickCounter;
        // Every 20th call (counts 20, 40, 60, ...) empties hiddenFrom on every entry, so each
        // viewer that should not see a display is sent its removal packet again.
        if (count % 20 == 0) {
            // forget which viewers were sent removal packets so they get sent again
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // Fires on counts 1, 101, 201, ..., so the very first tick already sweeps. It runs after
        // tickOverheads, so displays created this tick are in the active set and spared.
        if (count % 100 == 1) {
            // discard tagged overheads near players that are no longer tracked
            purgeOrphansAround(players);
        }
    }

    /** Drops all state and the overhead entity when a player leaves. */
    public static void removePlayer(UUID playerId) {
        // Removes the leaving player's own overhead, discarding its entity unless it is already
        // gone.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        // The uuid is also dropped from every other entry's hiddenFrom and from every viewer's tab
        // map, so a rejoin with the same uuid gets fresh removal packets and tab updates.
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
     * Discards every tracked display and forgets all tab diffs without sending revert packets to
     * clients.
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

    /**
     * Counts tracked entries, including any whose entity was removed elsewhere but not yet
     * reconciled by the next tick.
     */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // overheads -----------------------------------------------------------

    /** @param hasVanillaViewer whether at least one non-mod (vanilla-rendering) player is online */
    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // A disabled setting, no vanilla viewer, or no resolvable text setter each tear down every
        // overhead; they are spawned fresh once all three hold again.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer
                && SET_TEXT != null;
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
        // One overhead entity is shared by all viewers, so its text uses the server language
        // rather than any viewer's.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // A NEVER team hides the overhead from everyone; the other visibility modes are
            // decided per viewer further down.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;

            // Any failing condition drops the existing overhead, so e.g. a player turning
            // invisible loses it that tick and gets a brand-new entity once visible again.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()       // sneaking suppresses the vanilla name tag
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
            // Placed 0.55 above the top of the hitbox; e.g. feet at y 64 with a 1.8-high box puts
            // the display at 66.35, and a shorter box lowers it.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // Reused only while alive and in the target's level. A dimension change or outside
            // removal takes the else branch, which spawns a new entity with an empty hiddenFrom
            // set.
            if (entry != null && !entry.display.isRemoved()
                    && entry.display.level() == target.level()) {
                // per-tick sync: position always, text only when it changed
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            } else {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                // Looked up by registry short name on every spawn; if it is missing, the method
                // returns here.
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    return;
                }
                Display.TextDisplay display = new Display.TextDisplay(
                        (EntityType<? extends Display.TextDisplay>) type, target.level());
                display.setPos(x, y, z);
                // This tag is how purgeOrphansAround later recognises displays that OVERHEADS no
                // longer tracks.
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }

            // hidden from the target itself, from mod users, and where the team's name-tag
            // visibility rule hides the name tag from the viewer
            for (ServerPlayer viewer : players) {
                // A viewer is hidden from if it is the target itself, has the mod, or fails the
                // team rule; e.g. under HIDE_FOR_OTHER_TEAMS a viewer on an unallied team is
                // hidden from.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // hiddenFrom.add returns false for a viewer already sent the packet, so each
                // viewer gets at most one removal per entry until the 20-tick reset. Viewers in
                // other levels are neither sent a packet nor recorded.
                if (hide && viewer.level() == target.level()
                        && entry.hiddenFrom.add(viewer.getUUID())) {
                    entry.removedFor.add(viewer.getUUID());
                    viewer.connection.send(new ClientboundRemoveEntitiesPacket(
                            new int[]{ entry.display.getId() }));
                } else if (!hide && entry.removedFor.contains(viewer.getUUID())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.discard();
                    break;
                }
            }
        }

        // discard overheads belonging to players who left
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // Entries whose uuid was not in this tick's player list are discarded and removed through
        // the iterator.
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

    /** Removes tagged overhead displays near players that are no longer tracked. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players there are no areas to search.
        if (players.isEmpty()) {
            return;
        }
        // Tracked displays; anything in this set is never treated as an orphan.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches each player's box grown by 24 blocks on every side, so tagged displays
            // farther than that from all players are not found. Matches are collected first and
            // discarded only after all scans finish.
            p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG))
                    .forEach(orphans::add);
        }
        // isRemoved is checked again because the overlapping boxes of nearby players can collect
        // the same entity twice.
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /** Mirrors vanilla's name-tag visibility rule between a target's team and a viewer. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // No team means no restriction; any visibility value not handled below also allows the
        // tag.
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
        // Allied teams count as the same side. A viewer with no team sees the tag, as a vanilla
        // client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return sameTeam;
        }
        // Hides from allies only; e.g. a teammate cannot see the overhead, but an unteamed viewer
        // can.
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        return true;
    }

    // tab list -------------------------------------------------------------

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        // Read once per tick; a viewer's own language takes precedence whenever PlayerLanguage
        // reports a non-empty one.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Only non-mod viewers past the 20-tick grace get decorated names while the setting is
            // on; all others fall through to the revert branch.
            if (enabled && !relay.hasMod(viewerId) && pastJoinGrace(viewer)) {
                // Suffix text already sent to this viewer for each target, so a packet goes out
                // only when it changes.
                Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
                String viewerLang = PlayerLanguage.of(viewer);
                if (viewerLang == null || viewerLang.isEmpty()) {
                    viewerLang = fallbackLang;
                }

                for (ServerPlayer target : players) {
                    UUID targetId = target.getUUID();
                    // Targets invisible to this viewer, and all spectators, count as having no
                    // status, so any suffix already shown for them is reverted.
                    boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                            || target.isSpectator();
                    PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);

                    String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                    String prev = viewerMap.getOrDefault(targetId, "");
                    // An empty desc with no stored entry equals the "" default, so targets that
                    // never had a status cost no packet.
                    if (desc.equals(prev)) {
                        continue;
                    }
                    if (desc.isEmpty()) {
                        viewerMap.remove(targetId);
                        sendTabDisplayName(viewer, target, null);     // revert to the original name
                        continue;
                    }
                    viewerMap.put(targetId, desc);
                    // Starts from the target's custom tab name, or else its team-formatted name,
                    // so team prefix and colour are kept; e.g. a desc of AFK shows the name
                    // followed by a gray " [AFK]".
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    // gray " [status]" suffix carrying the insertion tag
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                    .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
                continue;
            }
            // viewers that shouldn't (or can't yet) render the vanilla formatting get their
            // originals back, once, and are otherwise left untouched
            Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
            // Targets no longer online are skipped; their entries go away with the removed map.
            if (prevMap != null && !prevMap.isEmpty()) {
                for (ServerPlayer target : players) {
                    if (prevMap.containsKey(target.getUUID())) {
                        sendTabDisplayName(viewer, target, null);
                    }
                }
            }
        }
    }

    // helpers --------------------------------------------------------------

    private static void configureDisplay(Display.TextDisplay display, String text) {
        // The billboard is set to CENTER first; a failure there still lets the text be set below.
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // visual only
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // Overhead text is always gray and built from the plain string, like the gray tab
                // suffix.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // visual only
        }
    }

    /**
     * Sends a UPDATE_DISPLAY_NAME packet to {@code viewer} for {@code target}; a null
     * {@code customName} sends the target's own display name unchanged.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // Built from the target's current state, so for a null customName the packet as built
            // carries the target's own name back to the viewer.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            // Swaps the single entry for a copy carrying the decorated name. If the field, the
            // entries or the copy are unavailable, the unmodified packet is still sent.
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // visual only
        }
    }

    /** Returns a copy of a packet entry record with its display-name component replaced. */
    private static Object withDisplayName(Object entry, Component displayName)
            throws ReflectiveOperationException {
        // getRecordComponents returns null for a non-record class, in which case no copy is made.
        var components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every Component-typed component takes the new name; all others are copied through
            // their accessors, so the rest of the entry matches the original.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // Component types in declaration order form the signature of the canonical constructor,
        // which every record has.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /** Resolves a method by shape: returns the first {@code void} method taking only {@code paramType}. */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Only methods declared on owner itself are searched, and getDeclaredMethods has no
        // defined order, so when several match, which one is returned is not fixed.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static EntityType<?> findTextDisplayType() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Matched by the type's short string; returns null when no registered type matches.
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    /** The packet's entry list — the first {@code List} field declared in the class. */
    private static Field findEntriesField() {
        // Only fields declared on the packet class itself are scanned; setAccessible lets
        // sendTabDisplayName write the field from this class.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
