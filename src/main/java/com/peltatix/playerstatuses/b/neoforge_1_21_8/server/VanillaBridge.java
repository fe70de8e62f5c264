/*
 * Mirrors player statuses for players without the mod, using two channels. One is a text display
 * entity kept above each eligible status holder. The other is a gray suffix on their player-list
 * name. tick drives both each server tick through tickOverheads and tickTabList. These share two
 * maps, OVERHEADS (per target) and SENT_TAB_NAMES (per viewer, then target), plus a tick counter
 * that schedules re-hiding and orphan sweeps. Overhead displays are real world entities that every
 * client sees. They are hidden per viewer by sending entity-remove packets. Name suffixes are sent
 * per viewer as player-info update packets. Entity and packet internals are reached by reflective
 * lookups resolved once at class load.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.server;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Server-side bridge that gives vanilla (non-modded) players the view of other
 * players' statuses that modded players get through the mod's packets:
 *
 *  - A TextDisplay entity placed above each status holder's name
 *    ({@value #OVERHEAD_TAG}).
 *  - The player list (TAB) display name, when the VANILLA_TAB_LIST setting
 *    is on.
 *
 * All entries are per-viewer: a player who has the mod sees the mod's
 * own tags, so overhead text is hidden from them and TAB names revert to the
 * normal name for them.
 */
public final class VanillaBridge {

    /** Tag marking entities spawned by this bridge (so they can be purged if orphaned). */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Set as the click-insertion of the appended suffix, which sets the suffix's style apart from
     * the base name's.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a player must be on the server before bridge packets are sent to them. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Each handle is found by signature rather than by name and is null when nothing matches. A
     * null SET_TEXT turns overheads off entirely in tickOverheads. A null PACKET_ENTRIES makes TAB
     * packets go out with the target's unmodified name.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * lastText lets position updates skip resending unchanged text. hiddenFrom records the viewers
     * already sent a remove packet for this display in the current 20-tick window.
     */
    private static final class OverheadEntry {
        final Display.TextDisplay display;
        String lastText;
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** One overhead tag per status holder. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** Status text sent as TAB name suffix, keyed by viewer, then by target. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick. It is only reset when the class is reloaded.
     */
    private static int tickCounter;

    /**
     * Static-only holder; never instantiated.
     */
    private VanillaBridge() {
    }

    /** Updates overhead displays and TAB names; periodically resends hiding and purges orphans. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // The player list from the server is the single source for both targets and viewers in
        // this tick.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Only a viewer without the mod that has passed the grace period counts. If none does,
        // tickOverheads discards every display rather than keeping entities nobody needs.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Worked schedule: re-hiding resets at counts 20, 40, 60 and so on. Orphan sweeps run at
        // counts 1, 101, 201 and so on, so the first tick after load always sweeps.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            // Every 20 ticks, allow the remove packets to be sent again.
            for (OverheadEntry e : OVERHEADS.values()) {
                // Each viewer that should not see a display gets a fresh remove packet from the
                // next tickOverheads, at most 20 ticks after the last one.
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Forgets a player: their display, their viewer map, their entries elsewhere. */
    public static void removePlayer(UUID playerId) {
        // Removes the player's own display both from the map and from the world.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        // The player may also appear as a viewer in other entries and in other viewers' TAB maps,
        // so those references are dropped too.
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

    /** Removes every overhead tag and forgets the sent TAB names. */
    public static void clearAll() {
        // Displays are discarded before the map is cleared so no spawned entity is left untracked.
        // No reset packets are sent for TAB names here.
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
        // All three conditions must hold. If any fails, every existing display is discarded and
        // the map emptied, so turning the setting back on later spawns displays afresh.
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
        // Overhead text is a world entity shared by all viewers, so it uses the server language
        // rather than each viewer's.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // NEVER hides the name from everyone, so no display is needed. The other visibility
            // modes are handled per viewer below.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // The display is removed when the target has no status or is dead, spectating,
            // invisible, sneaking or carrying a passenger. It is respawned once all of these
            // clear.
            boolean show = !status.isNone() && teamAllowsAny
                    && target.isAlive() && !target.isSpectator()
                    && !target.isInvisible() && !target.isDiscrete()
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
            // Worked example: a standing player 1.8 blocks tall at y=64 gets the display at
            // y=64+1.8+0.55=66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A display is recreated when it is missing, was removed elsewhere, or lives in
            // another level than the target, for example after a dimension change.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // Returning exits the whole method, so later targets and the offline cleanup
                    // below are skipped for this tick.
                    return; // No such entity type in this game version.
                }
                Display.TextDisplay display = new Display.TextDisplay(type, target.level());
                display.setPos(x, y, z);
                // The tag is what lets purgeOrphansAround find displays that this map no longer
                // holds.
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Per-viewer visibility: hide from the target themselves, from
            // modded viewers (they have the native tag), and from viewers
            // whose scoreboard hides this player's name.
            for (ServerPlayer viewer : players) {
                // Set.add returning false means the remove packet was already sent in this window,
                // so each viewer gets at most one per 20 ticks. A viewer in another level does not
                // track the display and is left unmarked.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                if (hide && viewer.level() == target.level()
                        && entry.hiddenFrom.add(viewer.getUUID())) {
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

        // Drops entries for players no longer in the list, in case removePlayer was not called for
        // them.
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

    /** Discards tagged overhead displays near players that are no longer tracked. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) {
            return;
        }
        // Displays still held in OVERHEADS are excluded from the sweep; only tagged entities
        // absent from the map count as orphans.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // removeTag is folded into the predicate: collecting the entities
            // untagged makes later calls with the same filter match nothing.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0),
                    entity -> entity != null && !active.contains(entity)
                            && !entity.isRemoved() && entity.removeTag(OVERHEAD_TAG));
            // The search box extends 24 blocks around each player, so orphans far from every
            // player survive until someone comes near.
            orphans.addAll(nearby);
        }
        // Discarding happens after all queries have finished, not inside the predicate.
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /**
     * ALWAYS and a team-less target show the name to everyone, and NEVER hides it.
     * HIDE_FOR_OTHER_TEAMS shows it only to allied viewers, and HIDE_FOR_OWN_TEAM only to
     * non-allied ones. A viewer with no team sees it under both, as a vanilla client shows it.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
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
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return sameTeam;
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        return true;
    }

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Viewers without the mod that have passed the grace period get decorated names. Every
            // other viewer falls to the else branch, which undoes anything sent earlier.
            if (enabled && !relay.hasMod(viewerId) && pastJoinGrace(viewer)) {
                Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
                String viewerLang = PlayerLanguage.of(viewer);
                if (viewerLang == null || viewerLang.isEmpty()) {
                    viewerLang = fallbackLang;
                }
                for (ServerPlayer target : players) {
                    UUID targetId = target.getUUID();
                    // A target invisible to this viewer, or any spectator, is treated as having no
                    // status, so an existing suffix is withdrawn instead of shown.
                    boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                            || target.isSpectator();
                    PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                    String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                    // A missing entry counts as the empty string. Example: a target with no status
                    // and no entry gives desc "" equal to prev "", so nothing is sent.
                    String prev = viewerMap.getOrDefault(targetId, "");
                    if (desc.equals(prev)) {
                        continue;
                    }
                    // An empty desc sends a null name, which resends the target's normal display
                    // name.
                    if (desc.isEmpty()) {
                        viewerMap.remove(targetId);
                        sendTabDisplayName(viewer, target, null);
                    } else {
                        viewerMap.put(targetId, desc);
                        // Without a custom TAB name, the team-formatted name is used, so team
                        // prefix, suffix and colour survive. For desc "away" the result is that
                        // name followed by " [away]" in gray.
                        Component base = target.getTabListDisplayName();
                        if (base == null) {
                            base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                        }
                        Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                                .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                        .withInsertion(TAB_INSERTION_TAG)));
                        sendTabDisplayName(viewer, target, decorated);
                    }
                }
            } else {
                // The map is removed even when empty, so if this viewer qualifies again later,
                // every current suffix is sent anew.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prevMap.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
            }
        }
    }

    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            // Centre billboarding makes the text turn to face each viewer.
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The billboard setting is cosmetic; failures are ignored.
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // The text is always styled gray; the display's other properties are left at their
                // defaults.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet holds the target's current entry, including its own display name. When
            // customName is null or the entry cannot be rebuilt, that unmodified entry is what the
            // viewer receives.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // Overwrites the packet's entry list with a single-element list holding only
                    // the rebuilt entry.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Rebuilds a record entry, replacing its Component-typed components with the display name. */
    private static Object withDisplayName(Object entry, Component displayName)
            throws ReflectiveOperationException {
        // Returns null when the entry is not a record, and the caller then leaves the packet as
        // built. Every component of type Component is replaced, not only the first.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class[components.length];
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
        // A record's canonical constructor takes the component types in declaration order, so
        // types rebuilds that signature.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Picks the first declared method returning void with exactly one parameter of the given type.
     * If several match, whichever getDeclaredMethods lists first wins.
     */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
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
            // The type is matched by its registry short name, without a direct field reference,
            // and null is returned if no registered type matches.
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findEntriesField() {
        for (java.lang.reflect.Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // The first declared field of type List is taken as the packet's entry list.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
