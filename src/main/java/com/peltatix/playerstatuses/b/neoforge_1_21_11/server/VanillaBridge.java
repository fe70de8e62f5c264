/*
 * Decorates players for clients without the mod by re-applying two cues on every server tick: a
 * floating text display entity above each player showing their status, and a status suffix on
 * their tab-list row. tick() decides whether any vanilla viewer is present, then runs
 * tickOverheads and tickTabList, both reading status from the relay and language from the
 * settings. Spawned displays live in OVERHEADS, and the tab text already sent to each viewer lives
 * in SENT_TAB_NAMES. A shared tick counter drives the periodic re-hiding and the orphan sweep.
 * removePlayer and clearAll must be called to discard displays and drop state for departing
 * players or on shutdown.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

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
 * Server bridge for clients that do not have the mod installed.
 *
 * <p>Two independent features, re-applied every tick:
 * <ul>
 *   <li><b>Floating overhead text</b>: a per-player {@link
 *       Display.TextDisplay} entity, hidden from mod users, from the player
 *       itself and from viewers whose team rules hide the name tag.</li>
 *   <li><b>Tab list</b>: decorates the tablist row name for vanilla viewers.</li>
 * </ul>
 *
 * <h3>Reflection</h3>
 * A few methods below ({@link #setDisplayText(Display.TextDisplay, String)},
 * {@link #configureDisplay(Display.TextDisplay, String)}, {@link #withDisplayName})
 * reach for members that are looked up by signature, not name, in
 * {@link #findMethod}/{@link #findEntriesField}.
 *
 * These are intentionally forgiving: every reflective lookup/invoke silently
 * no-ops on failure instead of throwing, so only the affected cosmetic cue
 * disappears.
 */
public final class VanillaBridge {
    /**
     * Added to every display this class spawns, so the orphan sweep can find displays left
     * untracked, for example after OVERHEADS was cleared without discarding them.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion text attached to the status suffix in the tab list. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Server ticks a vanilla viewer must be in-world before tab decorations are sent. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** Best-effort reflection handles; null means no matching member was found. */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Resolved once at class load, like the handles around it; a null SET_TEXT turns the whole
     * overhead feature off in tickOverheads.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * Used by sendTabDisplayName to swap in a rebuilt entry list; when null, tab packets go out
     * unmodified and carry no decoration.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * Per-target state: the spawned display, the text last pushed to it (so unchanged text is not
     * re-sent), and the viewers it was already removed for.
     */
    private static final class OverheadEntry {
        final Display.TextDisplay display;
        String lastText;

        /** Viewers already sent a removal packet for this display. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the target player's UUID; at most one live display per online player.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /** viewer → (target → status text last sent to viewer). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Incremented once per tick() call; its remainders pick the ticks that clear hiddenFrom and
     * run the orphan sweep.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    /**
     * Called once per server tick; now is passed to relay.current so both features see the same
     * status instant.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Any player that is both past the join grace period and not a mod user.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A viewer with tickCount 19 does not count yet; at 20 it does, matching the grace
            // rule used for the tab list.
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Count 20, 40, 60… clear hiddenFrom; count 1, 101, 201… run the sweep, so the first tick
        // after startup already purges orphans.
        int count = ++tickCounter;
        // Re-send the hiding removal packets every 20 ticks.
        if (count % 20 == 0) {
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // Sweep for entities tagged overhead but no longer tracked; the box
        // query is the expensive part, so run it only every 100 ticks.
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /**
     * Discards the leaving player's own display and removes them both as a target and as a viewer
     * from every map, so nothing keyed by their UUID outlives them.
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
     * Discards every tracked display and forgets all sent tab text; it sends no restore packets to
     * viewers.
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

    /** Number of live vanilla-viewer overhead displays. */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    /**
     * Keeps one display per visible target, positioned above its head, and sends a removal packet
     * to each viewer who must not see it.
     */
    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // With no vanilla viewer online, or the setting off, or no text setter found, every
        // tracked display is discarded and no new one is spawned.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                // Only drop entities this bridge tracks; untracked ones are
                // left to the periodic orphan purge.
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
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);

            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // A target team with nameTagVisibility NEVER hides the display for everyone, so no
            // entity is kept at all; other modes are decided per viewer below.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()
                    && !target.isVehicle();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                // Drop the display while the status must not be shown.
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
            // Places the text 0.55 blocks above the top of the bounding box; a player at y=64 with
            // height 1.8 gets the display at y=66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A display is respawned when it is missing, was removed elsewhere, or sits in another
            // level than its target, for example after a dimension change.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // This leaves the whole method, so the remaining players and the offline sweep
                    // below wait for the next tick.
                    return; // no text display entity type registered; feature inert
                }
                Display.TextDisplay display = new Display.TextDisplay((EntityType<? extends Display.TextDisplay>) type, target.level());
                display.setPos(x, y, z);
                // The tag, billboard and text are set before addFreshEntity so the entity is
                // spawned already configured.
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

            for (ServerPlayer viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Only viewers in the same level as the target are sent the packet; hiddenFrom.add
                // returns false once a viewer is recorded, so each viewer gets at most one removal
                // per 20-tick window, and a fresh entry starts empty so a new display is hidden at
                // once.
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

        // Drops displays of targets absent from this tick's player list, which removePlayer may
        // not have covered.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> e = it.next();
            if (!onlineIds.contains(e.getKey())) {
                if (!e.getValue().display.isRemoved()) {
                    e.getValue().display.discard();
                }
                it.remove();
            }
        }
    }

    /**
     * Discards overhead displays near online players that carry
     * {@link #OVERHEAD_TAG} but are no longer tracked by this bridge.
     * The filter strips the tag from each match, so only tagged entities
     * are collected.
     */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        // Displays tracked in OVERHEADS are left out of the sweep, and because the filter checks
        // this set before removeTag, tracked displays keep their tag.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // The box reaches 24 blocks past each player's bounding box on every side; displays
            // farther from all players are not found here.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0),
                    e -> e != null && !active.contains(e) && !e.isRemoved()
                            && e.removeTag(OVERHEAD_TAG));
            // An orphan near two players is collected only once, because its tag was already
            // stripped by the first query, so the second filter call's removeTag returns false.
            orphans.addAll(nearby);
        }
        // Discarding happens after all queries finish, not inside the filter.
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /**
     * Mirrors team name-tag rules per viewer; a viewer with no team sees the tag under both
     * HIDE_FOR_OTHER_TEAMS and HIDE_FOR_OWN_TEAM.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        if (targetTeam == null) {
            return true;
        }

        Team.Visibility visibility = targetTeam.getNameTagVisibility();
        if (visibility == Team.Visibility.ALWAYS) {
            return true;
        }
        if (visibility == Team.Visibility.NEVER) {
            return false;
        }

        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (visibility == Team.Visibility.HIDE_FOR_OTHER_TEAMS) {
            return sameTeam;
        }
        if (visibility == Team.Visibility.HIDE_FOR_OWN_TEAM) {
            return !sameTeam;
        }
        return true;
    }

    /**
     * For each vanilla viewer, sends a display-name update for a target only when the status text
     * differs from what SENT_TAB_NAMES says that viewer last got.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // A viewer who has the mod, turned the setting off, or joined fewer than 20 ticks ago
            // has its record dropped and gets plain names back for targets still online.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                if (prev != null && !prev.isEmpty()) {
                    // Restore vanilla names for everyone previously decorated.
                    for (ServerPlayer target : players) {
                        if (prev.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Each viewer gets text in its own language; a null or empty result falls back to the
            // server LANGUAGE setting.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Targets invisible to this viewer, or in spectator mode, are treated as having no
                // status, which strips any suffix sent earlier.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                        || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // A missing record counts as "", so a target with no status and no earlier suffix
                // sends nothing.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // The suffix is appended to a copy of the target's tab name, or its
                    // team-formatted name when none is set, so the player's own component is not
                    // changed; a status text "Away" gives "Name [Away]" with the bracketed part
                    // gray.
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(style -> style.withColor(ChatFormatting.GRAY)
                                    .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * Sets the billboard to CENTER, so the text turns to face each viewer, then sets the text;
     * either step is skipped when its handle is null.
     */
    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic; the display is still spawned without a billboard setting.
        }
        setDisplayText(display, text);
    }

    /**
     * The text is always shown gray.
     */
    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic; a failed text update is skipped.
        }
    }

    /** {@code customName == null} restores the player's real tablist name. */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        // The packet is built from the target's current state, so sending it unchanged restores
        // the real name; only a non-null customName rebuilds the first entry.
        try {
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // A null from withDisplayName leaves the original entry list in place, so the
                    // unmodified packet is still sent.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic tab decoration; failures are ignored.
        }
    }

    /**
     * Rebuilds a record packet entry with every Component component replaced;
     * returns null if the entry is not a record.
     */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a non-record class, which ends the rebuild.
        java.lang.reflect.RecordComponent[] components = entry.getClass().getRecordComponents();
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
        // Looks up the constructor whose parameter types match the components in declaration
        // order, the record's canonical constructor.
        java.lang.reflect.Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /** Finds the first declared void method taking exactly one parameter of the given type. */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Returns whichever match getDeclaredMethods yields first; inherited methods are not
        // searched.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /** Finds the text-display entity type by its short registry name. */
    private static EntityType<?> findTextDisplayType() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Matches on the short registry name and scans the registry on every call, which
            // happens only when a display is spawned.
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    /** Takes the first List field declared on the packet as its entry list. */
    private static Field findEntriesField() {
        // The first List-typed field declared on the packet is taken; any other List field
        // declared earlier would be picked instead.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
