/*
 * Shows player statuses to clients without the mod in two ways. The first is one shared
 * text-display entity floating above each eligible player. The second is per-viewer tab-list
 * display-name packets carrying a gray suffix. tick drives both on every call: tickOverheads
 * creates, moves, retexts or discards the displays kept in OVERHEADS, and sends entity-removal
 * packets to viewers who must not see them. tickTabList compares each viewer's wanted suffixes
 * with SENT_TAB_NAMES and sends only the differences. All state is static; removePlayer prunes one
 * leaving player everywhere, and clearAll drops everything. The reflective hooks are looked up
 * once, and each degrades to doing nothing when not found.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.server;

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
 * Server-side status display for clients that don't run this mod.
 *
 * <p>Statuses are shown as text-display entities floating above each player's head
 * and as a gray suffix on the tab-list name. Viewers with the mod installed never
 * receive either: the overhead entity is removed on their client and no tab-list
 * name updates are sent to them.</p>
 */
public final class VanillaBridge {

    /** Tag carried by the fake overhead displays so orphans can be recognized. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion attached to the tab-list suffix so it can be recognized as ours. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a freshly-joined player must have been online before we send them anything. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** Reflective hooks resolved once; null if not found. */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Both hooks are matched by signature, not name: the first declared void method taking exactly
     * that one parameter type. A null SET_TEXT turns the overhead feature off entirely.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * The first declared List-typed field of the packet; sendTabDisplayName overwrites it to swap
     * in a modified entry. When null, custom names are never applied and packets go out unchanged.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One overhead display per player. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /** What tab suffix we last told each viewer to show, per target, so we only re-send changes. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts tick calls and drives the one-second and five-second schedules; clearAll does not
     * reset it.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    /** Per-tick update: re-positions/retextures overheads and refreshes tab-list suffixes. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overheads are only needed if anyone without the mod has finished joining.
        boolean hasVanillaViewer = false;
        // A player without the mod counts only after 20 ticks online, so a newcomer with tickCount
        // 19 does not yet cause displays to spawn. If every player has the mod, tickOverheads
        // discards all displays.
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Clearing hiddenFrom makes the next tick send removal packets again to every viewer still
        // meant not to see a display. A viewer whose client received the entity again is therefore
        // hidden again within about a second.
        int count = ++tickCounter;
        // Once a second: let hidden-from sets recalculate, so removes go out again.
        if (count % 20 == 0) {
            for (OverheadEntry e : OVERHEADS.values()) {
                e.hiddenFrom.clear();
            }
        }
        // Every 5 s: discard any tagged displays we no longer track.
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** A player left the server. */
    public static void removePlayer(UUID playerId) {
        // Removes the player both as a target (their display and tab entries) and as a viewer
        // (hiddenFrom sets and their own sent-name map).
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard();
        }
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId); // they no longer need a per-viewer map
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
     * Discards every tracked display and forgets all tab state without sending any revert packets;
     * tickCounter keeps counting.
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
        // When any condition fails, every tracked display is discarded at once. If the feature
        // comes back, displays are recreated from scratch with empty hiddenFrom sets.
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

        // Overhead displays are shared by all viewers, so they use the server's default language.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Collects who is online this tick for the final sweep of stale entries.
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);

            Team targetTeam = target.getTeam();
            // NEVER suppresses the display for everyone; the other visibility modes are resolved
            // per viewer in the visibility pass below.
            boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // Any failed condition drops the display, for example a sneaking (discrete) player or
            // one carrying a passenger.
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
            // Place the label 0.55 above the top of the target's bounding box.
            double x = target.getX();
            // For example, a target at y 64 with a 1.8-block bounding box gets its label at y
            // 66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // The display is rebuilt when it is missing, was removed elsewhere (for instance by
            // the orphan purge), or sits in another level than the target. A display belongs to
            // one level, so it cannot follow a dimension change.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // Returning here leaves tickOverheads entirely, skipping the remaining targets
                    // and the offline sweep for this tick.
                    return; // no text_display type registered -> degrade silently.
                }
                // Raw casts are needed because the registry lookup yields a wildcard entity type.
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, (Level) target.level());
                // Position, tag and text are set before addFreshEntity, so the entity enters the
                // world already labelled and tagged.
                display.setPos(x, y, z);
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                // A new entry starts with an empty hiddenFrom, so the visibility pass sends
                // removals to every viewer that must not see it.
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.setPos(x, y, z);
                // Position is refreshed every tick, but the text is pushed to the entity only when
                // the description changes.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Visibility pass: hide from the target itself, from mod-installed viewers, and from
            // viewers the team rules would not show the name tag to.
            for (ServerPlayer viewer : players) {
                // Hidden from the target itself, from viewers who have the mod, and from viewers
                // the team's name-tag rule excludes.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Only viewers in the same level are handled. hiddenFrom.add is true only the
                // first time, so each viewer gets one removal packet per entry until the next
                // periodic clear.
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

        // Discard overheads of players who are no longer online.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        // Entries for players no longer online are discarded here, including displays left over
        // from a player who left without removePlayer.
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

    /** Discards tagged overhead displays near players that are not tracked in OVERHEADS. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players there is no level or area to search.
        if (players.isEmpty()) {
            return;
        }
        // Tracked displays are excluded from the purge even though they carry the tag.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        // Collect first, then discard outside the entity lookup. The predicate strips the tag
        // and only matches entities that carried it.
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Only entities within 24 blocks of some player are examined. removeTag is evaluated
            // last, so tracked displays keep their tag through short-circuiting. An orphan near a
            // second player is not collected twice, because its tag is already gone.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0),
                    entity -> entity != null
                            && !active.contains(entity)
                            && !entity.isRemoved() && entity.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) {
            // Skips entities that some other code path already removed between collection and
            // discard.
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    /** Applies the target team's name-tag visibility rule to one viewer. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A target with no team is always visible.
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

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        // Unlike overheads, this pass does not depend on hasVanillaViewer; the join grace applies
        // to each viewer individually.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // For example, a viewer who installs the mod has every suffix reverted on their
            // client. Targets who have gone offline are skipped when reverting.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Undo everything we sent to this viewer: mod installed, feature off,
                // or still within the join grace period.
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

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Falls back to the server language when the viewer's language is null or empty.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // A target invisible to this viewer (other than the viewer itself) or in spectator
                // mode is treated as having no status, which removes any suffix.
                boolean hidden =
                        (target != viewer && target.isInvisibleTo(viewer))
                                || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // An absent entry and "" count as the same thing. For example, a target with no
                // status on first sight gives "" equals "", so no packet is sent.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // revert to vanilla name
                } else {
                    viewerMap.put(targetId, desc);
                    // The base is the target's own tab-list display name, or its team-formatted
                    // name when that is null; the suffix is appended to a copy.
                    Component base = target.getTabListDisplayName();
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    // Gray like the floating label; the insertion marks the suffix as ours.
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(style -> style.withColor(ChatFormatting.GRAY)
                                    .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * The CENTER billboard is attempted first; if it fails, the text is still applied.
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
     * Any reflective failure is swallowed, leaving the display's previous text in place.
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
     * Sends an UPDATE_DISPLAY_NAME entry for one target to one viewer.
     * A non-null customName replaces the display name in the packet entry;
     * null sends the entry unchanged, reverting to the target's own tab-list name.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        // The packet is built from the target's current state. If withDisplayName yields null, the
        // unmodified packet still goes out, which shows the vanilla name. Any exception drops the
        // packet silently.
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

    /** Rebuilds a record entry with its Component-typed components replaced, keeping every other component intact. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // Only record entries can be rebuilt; for non-records this returns null.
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
        // The canonical constructor is looked up by the component types in declaration order, so
        // args line up with it one to one.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Returns the first declared match and makes it accessible, so non-public setters can be
     * invoked.
     */
    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Scans the whole entity registry by short name; this runs each time a display is created, and
     * null disables creation.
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
     * Returns the first List-typed field in declaration order, made accessible so a final or
     * private field can be overwritten.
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

    /**
     * lastText avoids re-sending unchanged text; hiddenFrom records the viewers that have already
     * been sent a removal packet for this display.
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
}
