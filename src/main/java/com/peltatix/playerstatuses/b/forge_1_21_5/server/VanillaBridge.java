/*
 * Shows each player's current status to clients without the mod, in two ways: a server-side text
 * display entity floating above the player, and a per-viewer tab-list name with the status
 * appended. tick drives both once per server tick. It first checks whether any player without the
 * mod has passed the join grace period, then updates the overheads, then the tab names, and a call
 * counter schedules the periodic jobs. All state is static: OVERHEADS holds each target's display
 * and the viewers it is hidden from, and SENT_TAB_NAMES records what each viewer was last sent so
 * only changes produce packets. These are plain HashMaps, so tick, removePlayer and clearAll are
 * expected to run on one thread.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.server;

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
 * Keeps the status visible to players who DON'T run the mod, using two vanilla
 * surfaces:
 * <ul>
 *   <li>Overhead text display — a text display entity that follows the player and
 *       renders the status above their head, per viewer (hidden from modded clients).</li>
 *   <li>Tab list — the status is appended to the player's tab-list display name, again
 *       per viewer, tagged with an insertion marker.</li>
 * </ul>
 */
public final class VanillaBridge {

    /** Tag applied to our display entities so they can be recognized and cleaned up. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion tag applied to the status suffix of tab-list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks after joining before a player without the mod counts as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Resolved once at class load as the first void method of TextDisplay taking a single
     * Component. If none is found it stays null, and tickOverheads then turns the overhead feature
     * off entirely.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Same lookup on Display for a BillboardConstraints parameter; a null result only skips the
     * CENTER billboard step in configureDisplay.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * First List-typed field of the player-info packet, overwritten in sendTabDisplayName to swap
     * in a rebuilt entry; when null, tab updates carry the target's unmodified name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** Per-player overhead display plus the set of viewers it is currently hidden from. */
    private static final class Overhead {
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display, compared each tick so the reflective setter runs only
         * when the description changes.
         */
        String lastText;
        /**
         * Viewers already sent a remove packet for this display; a false return from add
         * suppresses repeats, and tick empties the set every 20 calls so the removals are sent
         * again.
         */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        Overhead(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the target player's UUID; an entry exists only while that player currently
     * qualifies for an overhead.
     */
    private static final Map<UUID, Overhead> OVERHEADS = new HashMap<>();
    /** viewer -> (target -> tab description last sent) */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts tick calls for the periodic jobs; it is never reset, not even by clearAll.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    /**
     * Players without the mod who are younger than JOIN_GRACE_TICKS do not count as vanilla
     * viewers, so a server with only modded or freshly joined players tears all overheads down.
     * The overhead pass runs before the tab pass, then the counter drives the periodic work.
     */
    public static void tick(MinecraftServer server, StatusServer core, long nowMs) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, nowMs);
        tickTabList(players, relay, settings, nowMs);

        // The pre-increment makes the first call yield 1, so hidden sets are cleared on calls 20,
        // 40, 60 and orphans are purged on calls 1, 101, 201, meaning the purge runs on the very
        // first tick.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            for (Overhead e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /**
     * Drops a departing player in both roles: as target its display is discarded, as viewer its
     * sent tab names go, and it is removed from every hidden set and from every other viewer's
     * sent map, so a rejoin starts from an empty previous description.
     */
    public static void removePlayer(UUID playerId) {
        Overhead entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        for (Overhead e : OVERHEADS.values()) {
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
     * Discards every live display and forgets all sent tab names without sending any packets to
     * viewers.
     */
    public static void clearAll() {
        for (Overhead entry : OVERHEADS.values()) {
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

    /* ---------------------------------------------------------------------------
     * Overhead text display
     * ------------------------------------------------------------------------- */

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long nowMs) {
        // All three must hold: the setting, at least one vanilla viewer past the grace period, and
        // a resolved text setter. Otherwise every tracked display is discarded and the map
        // emptied.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (Overhead entry : OVERHEADS.values()) {
                    if (!entry.display.isRemoved()) {
                        entry.display.discard();
                    }
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);

            PlayerStatus status = relay.current(id, nowMs);
            Team targetTeam = target.getTeam();
            // A team set to NEVER hides the overhead from everyone, so no entity is kept; the
            // other visibility modes are handled per viewer below.
            boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // Any failing condition, such as a crouching player (isDiscrete) or one carrying a
            // passenger (isVehicle), discards the display rather than just hiding it.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()
                    && !target.isVehicle();

            Overhead entry = OVERHEADS.get(id);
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
            // Placed 0.55 blocks above the top of the bounding box; for a standing player of
            // height 1.8 that is 2.35 above the feet.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A new display is needed when none exists, when it was removed elsewhere, or when the
            // target changed dimension, since an entity belongs to one level; the old one is
            // discarded first.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // Without a text_display type nothing can be created, so the whole pass stops
                    // here, which also skips the cleanup of offline players after the loop.
                    return;
                }
                Display.TextDisplay display = new Display.TextDisplay(type, target.level());
                display.setPos(x, y, z);
                // The tag is what purgeOrphansAround matches on, and it is set before
                // addFreshEntity so the entity is never in the world untagged.
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new Overhead(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.setPos(x, y, z);
                // Position is refreshed every tick, but the text only when the described string
                // differs from lastText.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Per-viewer visibility: hidden from the player themselves, from modded viewers and
            // from viewers the team's name-tag rules would hide the name tag from.
            for (ServerPlayer viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Only viewers in the target's level get the remove packet, and only once per
                // hiddenFrom reset, because add returns false for a UUID already present.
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

        // Discard overheads whose player is no longer online.
        Iterator<Map.Entry<UUID, Overhead>> it = OVERHEADS.entrySet().iterator();
        // Runs after the loop because onlineIds is complete only then; entries for players who
        // left without a removePlayer call are discarded here.
        while (it.hasNext()) {
            Map.Entry<UUID, Overhead> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.isRemoved()) {
                    me.getValue().display.discard();
                }
                it.remove();
            }
        }
    }

    /** Remove tagged display entities near players that aren't part of the active overhead map. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // There is nothing to scan around when no players are online.
        if (players.isEmpty()) {
            return;
        }
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (Overhead e : OVERHEADS.values()) {
            active.add(e.display);
        }
        // Collect (and untag) in a single pass, discard after.
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches a box grown by 24 blocks on every side of each player. The predicate strips
            // the tag as it matches, so an entity near two players is collected only once, because
            // the second removeTag returns false. Discarding waits until all scans finish so the
            // level is not changed while it is being queried.
            List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24),
                    entity -> entity != null && !active.contains(entity)
                            && !entity.isRemoved() && entity.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /** Mirrors vanilla nametag-visibility rules for the player's own name tag. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        if (targetTeam == null) {
            return true; // vanilla ALWAYS
        }
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) {
            return true;
        }
        if (vis == Team.Visibility.NEVER) {
            return false;
        }
        // A viewer without a team sees the overhead under both HIDE_FOR_OTHER_TEAMS and
        // HIDE_FOR_OWN_TEAM, as vanilla shows it the name tag.
        if (viewerTeam == null) {
            return true;
        }
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return sameTeam;
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        // Any other visibility value counts as visible.
        return true;
    }

    /* ---------------------------------------------------------------------------
     * Tab list
     * ------------------------------------------------------------------------- */

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                    long nowMs) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // A viewer qualifies only with the setting on, no mod, and at least 20 ticks online.
            boolean active = enabled && !relay.hasMod(viewerId) && pastJoinGrace(viewer);
            if (!active) {
                // When a viewer stops qualifying, each online target it had a decorated name for
                // gets a plain update, restoring the vanilla name; entries for targets no longer
                // online are just dropped with the map.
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
            // Describe statuses in the viewer's own language, falling back to the server default.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Players invisible to the viewer (and spectators) keep their plain tab name.
                boolean hidden = target != viewer && target.isInvisibleTo(viewer) || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, nowMs);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // Absent entries read as empty, so a target with no status and nothing sent costs
                // no packet; only a change in the described text causes a send.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // The base is the target's custom tab name if set, else its team-formatted
                    // name, so prefixes and colours survive; the description is then appended in
                    // gray, turning a name Steve with description Away into "Steve [Away]".
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(s -> s.withColor(ChatFormatting.GRAY).withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /* ---------------------------------------------------------------------------
     * Reflection plumbing
     * ------------------------------------------------------------------------- */

    private static void configureDisplay(Display.TextDisplay display, String text) {
        // Sets the CENTER billboard so the text turns to face each viewer, then the text; a failed
        // billboard step never stops the text from being set.
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only; the default billboard mode is kept.
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // The text is a literal in gray. If the invoke fails the entity keeps its old text
                // while lastText already holds the new string, so nothing retries until the
                // description changes again.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only.
        }
    }

    /**
     * Sends the player-info update for {@code target} to a single viewer, optionally with a
     * custom display name patched into the packet before it is sent.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current server state, so with customName null
            // it carries the plain display name, which is how decorations are cleared. For a
            // custom name only the first entry is rebuilt, since the packet is made for the single
            // target.
            ClientboundPlayerInfoUpdatePacket pkt =
                    new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // If reflection breaks, this update is skipped.
        }
    }

    /** Rebuilds the {@code Entry} record with its display-name component replaced. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // Returns null when the entry class is not a record, leaving the packet as built. Every
        // Component-typed component is replaced and the rest are copied through their accessors;
        // the canonical constructor is then found by the exact component types in declaration
        // order.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            if (types[i] == Component.class) {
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
        // Only the owner's own declared methods are searched, not inherited ones; the first void
        // single-parameter match in getDeclaredMethods order is returned, or null.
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
        // Looked up by registry short name each time a display is created rather than cached; a
        // null result stops tickOverheads.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        // Takes the first declared field of type List; a null result disables only the name
        // patching.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
