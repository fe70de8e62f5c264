/*
 * Mirrors each player's status to unmodded clients on every server tick. tick first checks whether
 * any unmodded player past the join grace is online, then runs the overhead pass and the tab-list
 * pass, then does periodic housekeeping. The overhead pass keeps one text display entity per
 * visible target in OVERHEADS and records in each slot's hiddenFrom set which viewers were sent a
 * removal packet. The tab pass remembers per viewer the suffix last sent in SENT_TAB_NAMES, so
 * packets go out only on change. Both maps are static and used without locking, so every method
 * must run on one thread.
 */
package com.peltatix.playerstatuses.b.neoforge_26.server;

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
 * Makes player statuses visible to players who DON'T run the mod, too:
 *
 * - **Tab list:** sends every non-modded viewer a {@code DISPLAY_NAME} update per target with
 *   " [status text]" appended to the player's tab name; modded viewers get their clean
 *   name back.
 * - **Overhead text:** spawns one {@link Display.TextDisplay} per visible player with a status,
 *   showing the status text above the player. Modded viewers never see it.
 *
 * The display setters and the packet's entry list are found reflectively; if they cannot be
 * found, the affected feature is skipped.
 */
public final class VanillaBridge {
    /** Tag on our overhead display entities; used to find stray displays. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion marker on the tab-list status suffix. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a player must have elapsed before we consider them a vanilla client. */
    private static final int JOIN_GRACE_TICKS = 20;


    /** The text display's text setter (void method taking a {@link Component}), found reflectively. */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /** The display's billboard setter, found reflectively - used to face the camera. */
    private static final Method SET_BILLBOARD = findMethod(Display.class,
            Display.BillboardConstraints.class);
    /** The packet's entry list field (first {@code List} field), found reflectively. */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One overhead-display slot: the entity plus its currently displayed text. */
    private static final class OverheadEntry {
        /**
         * The live entity this slot owns; once it is removed or its level differs from the
         * target's, tickOverheads replaces the whole slot.
         */
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display, compared with the new description so the reflective
         * setter runs only when the text changes.
         */
        String lastText;
        /** Viewers this display has been removed for.
         *  Periodically cleared so the removal is sent again. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** target UUID -> their overhead display slot. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewer UUID -> (target UUID -> description string currently sent via tab DISPLAY_NAME). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /** Counts ticks; used to periodically rescan for stray displays and reset hide sets. */
    private static int tickCounter;

    private VanillaBridge() {
    }

    // ---------------- server tick ----------------

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        // The same player list serves as both targets and viewers in both passes.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overhead displays are only needed when a non-modded player past the join grace
        // period is present.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A player at tickCount 12 without the mod does not count yet; from tickCount 20 they
            // do.
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        // The overhead pass runs before the tab pass; with hasVanillaViewer false it discards
        // every display instead of updating them.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Pre-increment makes the first tick see 1, so the orphan sweep below runs on ticks 1,
        // 101, 201… and the hide reset on ticks 20, 40, 60…
        int count = ++tickCounter;
        // Clear the hide sets every 20 ticks so the removals are sent again.
        if (count % 20 == 0) {
            for (OverheadEntry e : OVERHEADS.values()) {
                // The next tickOverheads call then sends the removal packet once more to each
                // viewer that must not see the display.
                e.hiddenFrom.clear();
            }
        }
        // Every 100 ticks, sweep stray tagged displays near online players.
        if (count % 100 == 1) {
            // The sweep only looks around online players, so with nobody online nothing is
            // scanned.
            purgeOrphansAround(players);
        }
    }

    /** Discards the player's display and forgets them as both viewer and target. */
    public static void removePlayer(UUID playerId) {
        // Covers the player as a target: their own display is discarded if it is still alive.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        // Covers the player as a viewer: dropping them from every hide set means a rejoin gets
        // fresh removal packets.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        // Forgets both what this player was sent and what others were sent about them; no
        // restoring packets go out from here.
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

    /** Discards every overhead display and forgets all sent tab names. */
    public static void clearAll() {
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.isRemoved()) {
                entry.display.discard();
            }
        }
        // The maps are cleared only after the discards, so no display is left alive without an
        // owning slot.
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Number of active overhead displays. */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // ---------------- overhead text ----------------

    /**
     * Maintains a TextDisplay above every visible player that has a status.
     * <p>
     * A player's overhead entity is created once and reused while it stays valid and in the
     * player's level (moved via {@code setPos}, text updated only on change).
     */
    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer,
                                      long now) {
        // All three must hold: the setting, at least one vanilla viewer found by tick, and a
        // resolved text setter. Otherwise every existing display is discarded and the map is
        // emptied.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD)
                && hasVanillaViewer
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
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Collects every online target id; after the loop it is used to drop the slots of players
        // who are gone.
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);

            // Read status first. When NONE, skip entity creation early (no allocation).
            PlayerStatus status = relay.current(id, now);
            // Team visibility is checked per viewer below; here we only skip when the
            // target's name tag is hidden from everyone.
            Team targetTeam = target.getTeam();
            // NEVER hides the name tag from everyone, so no display is kept. The other
            // visibilities are resolved per viewer by canViewerSeeNameTag.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // Any failing condition, for example an invisible player or one carrying a passenger
            // (isVehicle), discards an existing slot and skips the target.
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

            // Build description only when needed.
            String text = StatusCommands.describe(defaultLang, status);

            double x = target.getX();
            // Places the text 0.55 above the top of the bounding box; a target at y 64.0 with
            // height 1.8 gets y 66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A new entity is needed when there is no slot, when something else removed the old
            // entity, or when the target changed level, since setPos cannot carry an entity into
            // another level.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                // Create a new TextDisplay, discarding one left in another level.
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                // The registry is searched on every creation. If no type matches, the whole method
                // returns at once, skipping the remaining targets and the sweep of absent players
                // for this tick.
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    return;
                }
                // Unchecked cast: the type found above is taken to be the text display type.
                Display.TextDisplay display = new Display.TextDisplay((EntityType<? extends Display.TextDisplay>) type, target.level());
                display.setPos(x, y, z);
                // This tag is what purgeOrphansAround looks for on entities that no slot holds.
                display.addTag(OVERHEAD_TAG);
                // Billboard and text are set before addFreshEntity, so the entity enters the level
                // already configured.
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                // Replaces any stale slot for this id, which also starts an empty hiddenFrom set,
                // so removals go out again for the new entity id.
                OVERHEADS.put(id, entry);
            } else {
                // Reuse existing display: one setPos (cheap), text only on change.
                entry.display.setPos(x, y, z);
                // Equal text skips the reflective call, while setPos still runs every tick so the
                // display follows the target.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Remove the display client-side for the target itself, for modded viewers and
            // for viewers whose team rule hides the target's name tag. Each removal is sent
            // once per hide-set clear cycle.
            for (ServerPlayer viewer : players) {
                // The target never sees its own display, modded viewers never see any, and team
                // rules decide the rest.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // add returns false when the viewer is already recorded, so each viewer gets at
                // most one removal per 20-tick cycle. Viewers in another level are neither sent a
                // packet nor recorded, so they are handled once they share the level.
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

        // Remove displays for players no longer present (left server, etc.)
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // An explicit iterator is used because entries are removed while the map is being walked.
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

    /** Removes only tagged displays that our manager does not own, near online players. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) {
            return;
        }
        // The displays currently held by slots; these are excluded from the sweep.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Scans a box grown by 24 on each side of every player. The predicate calls removeTag,
            // which strips the tag and returns true only for entities that carried it, so matching
            // entities lose the tag as they are collected.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0),
                    e -> e != null && !active.contains(e) && !e.isRemoved()
                            && e.removeTag(OVERHEAD_TAG));
            // Players standing close together can return the same entity twice; the isRemoved
            // check below skips it after the first discard.
            orphans.addAll(nearby);
        }
        for (Entity e : orphans) {
            if (!e.isRemoved()) {
                e.discard();
            }
        }
    }

    /**
     * Whether a viewer team is allowed to see {@code targetTeam}'s name tag.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A target with no team has no rule, so its tag is visible.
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
        // An allied team counts as the same team. A viewer with no team sees the tag, as a vanilla
        // client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            // With HIDE_FOR_OTHER_TEAMS, a viewer on an allied team sees the display.
            return sameTeam;
        }
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        // Any other visibility value is treated as visible.
        return true;
    }

    // ---------------- tab list ----------------

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // A disabled setting, a modded viewer or a viewer still in the join grace all take the
            // cleanup branch: each remembered target that is still online gets a null update,
            // which restores its server-side tab name.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Viewer has mod = receives clean real names. Disabled = cleanup for everyone.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prevMap.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null); // restore default tab line
                        }
                    }
                }
                continue;
            }

            // Created on first use and removed again when the viewer falls into the cleanup
            // branch.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Use the viewer's language, else the server default.
            String viewerLang = PlayerLanguage.of(viewer);
            // A null or empty language from PlayerLanguage falls back to the server setting.
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Players invisible to this viewer and spectators get no suffix.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                        || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // Missing entries read as empty, so a target with no status and nothing sent
                // produces no packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                // If "Away" was sent and the status still reads "Away", nothing is sent. If the
                // status becomes NONE, desc is empty and the branch below removes the entry and
                // restores the name.
                if (desc.equals(prev)) {
                    continue; // unchanged -> no packet churn
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // Start from the target's tab display name, falling back to the
                    // team-formatted name so team colors are kept.
                    Component base = target.getTabListDisplayName();
                    // A null tab display name falls back to the team-formatted name, which keeps
                    // the team prefix, suffix and color.
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    // copy leaves the base component untouched; the gray suffix carries
                    // TAB_INSERTION_TAG as its insertion.
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                    .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ---------------- reflective helpers ----------------

    /**
     * Configures a new display entity: makes it face the camera (center billboard) and sets
     * its initial text.
     */
    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                // A failure here is swallowed, so the text is still set even when the billboard
                // call fails.
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        setDisplayText(display, text);
    }

    /**
     * Sets the displayed text (in gray) on the {@code TextDisplay} entity through the
     * reflectively found setter; any failure is ignored.
     */
    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // Uses the same gray style as the tab-list suffix.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Sends a {@code DISPLAY_NAME} update of {@code target}'s tab line to a single {@code viewer}.
     * A null {@code customName} sends the target's server-side tab name unchanged. A custom
     * name is applied by rebuilding the packet's single entry and replacing the entry list
     * field reflectively. Any reflective failure silently skips the update.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current state, so with no custom name it
            // carries the server's own tab name.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            // If the entry field is unresolved or the entry is not a record, the unmodified packet
            // is still sent; a thrown exception instead skips sending altogether.
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // Replaces the whole list with the rebuilt entry; the packet was built for a
                    // single target, so entry 0 is the only one.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Rebuilds a record entry via its canonical constructor with every {@code Component}
     * component replaced by {@code displayName} and every other component copied through its
     * accessor. Returns null if the entry is not a record.
     */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a class that is not a record, which ends the
        // rebuild.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // The match is on the exact type, so a component declared as a subtype of Component
            // keeps its old value.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // The component types in declaration order form the canonical constructor's signature.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /** Finds the single-arg void method on the class matching the parameter type, setAccessible enabled. */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Only methods declared directly on owner are searched, not inherited ones; the first void
        // one-argument method whose parameter is exactly paramType is taken.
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

    private static EntityType<?> findTextDisplayType() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Matches on the short registry name and returns null when no entity type matches.
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    /** Resolves the first {@code List} field of {@code ClientboundPlayerInfoUpdatePacket}. */
    private static Field findEntriesField() {
        // Takes the first declared field whose type is exactly List, not a subtype.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
