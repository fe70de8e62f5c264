/*
 * Shows each player's status to players without the Mod in two ways, and is driven once per server
 * tick through tick(). The first is a text display entity kept just above each player whose status
 * is set. The second is a per-viewer tab-list name with the status appended. tick() first checks
 * whether any Mod-less player is past the join grace, then calls tickOverheads and tickTabList.
 * Overhead entries live in OVERHEADS, and the tab text already sent to each viewer lives in
 * SENT_TAB_NAMES, so only changes produce packets. These plain static maps have no locking, so
 * every public method must run on the game thread. The text and billboard setters and the packet's
 * entries field are found by reflection when the class loads; when a lookup fails, the matching
 * feature quietly does less.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.server;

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
 * Shows player statuses to clients without the Mod, in two vanilla surfaces, updated live.
 *
 * <ul>
 *   <li><b>Overhead label</b> — a small text display floats above each player's head
 *       (an entity, so it tracks moving players). It is hidden from the players who have
 *       the Mod, so those keep their own overhead.</li>
 *   <li><b>Tab list</b> — for each Mod-less viewer, a player's tab name is the real display
 *       name with the status appended ("Alex [ai-assisted]") as a vanilla UPDATE_DISPLAY_NAME.
 *       It refreshes whenever the text changes and is restored when the status clears.</li>
 * </ul>
 *
 * Movement only repositions the overhead entity, the text is only re-set on a real change,
 * and the whole thing runs once per server tick.
 */
public final class VanillaBridge {
    /** Scoreboard tag marking our overhead displays (for orphan cleanup). */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Chat insertion marker so our tab-name additions are recognizable. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a player must have been online before being treated as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    // TextDisplay's text setter, found by signature and guarded, so a rename degrades gracefully.
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Resolved like SET_TEXT; when it is null, configureDisplay skips the billboard and the label
     * keeps a fixed orientation.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    // The packet's entries list (its first List-typed field).
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * One entry per target player. lastText lets a tick skip re-setting unchanged text. hiddenFrom
     * lists the viewers already sent a remove packet for this display, so each one gets the packet
     * only once until tick() clears the set.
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

    /**
     * Keyed by the target's UUID; holds only players whose label is currently shown.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    // viewer → (target → text we sent into the viewer's tab), for the vanilla-only audience.
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /**
     * Counts calls to tick(); it drives the 20-tick hide refresh and the 100-tick orphan purge.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    /** Runs the vanilla-client UX. Must be called on the server (game) thread, once per tick. */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // True only if some online player lacks the Mod and has reached 20 ticks of tickCount since joining.
        // For example, a lone Mod-less player at tickCount 5 leaves this false, so tickOverheads
        // discards every label this tick.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Because of the pre-increment, the first purge runs on the very first call (count 1),
        // then on 101, 201 and so on.
        int count = ++tickCounter;
        if (count % 20 == 0) {
            // ~1/s: forget who each overhead is hidden from, so late joiners and players who
            // gained the Mod mid-session get added to the removal set within a second.
            for (OverheadEntry e : OVERHEADS.values()) {
                // Emptying the set makes the next tickOverheads pass send the remove packet again
                // to every viewer who should not see a label. The server still tracks the entity
                // for those viewers, so this repeats the hiding.
                e.hiddenFrom.clear();
            }
        }
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Drops a player's overhead and every tab-list record involving them. */
    public static void removePlayer(UUID playerId) {
        // Cleans up the player both as a target (their display and their records in other viewers'
        // maps) and as a viewer (their hiddenFrom membership and their own map). No packets are
        // sent to restore anyone's tab name.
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
     * Discards every display and forgets all sent tab names without sending restore packets, so
     * viewers keep any decorated names they already have.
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

    /** Number of active overhead labels. Must be called on the game thread. */
    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // A label needs the setting on, a qualifying vanilla viewer, and a resolved text setter.
        // If any is missing, every label is discarded and the map is emptied, so turning the
        // setting off or losing the last vanilla viewer clears the world on this tick.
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

        // The label is shared by every vanilla viewer, so it uses the server language.
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Collects every online UUID for the leaver sweep at the end of the method.
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);

            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // A NEVER team hides the label from everyone, so no entity is made. The other
            // visibilities are decided per viewer by canViewerSeeNameTag below.
            boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive()
                    && !target.isSpectator()
                    && !target.isInvisible()
                    && !target.isDiscrete()
                    && !target.isVehicle();
            // Any failed condition discards the existing label and drops the entry, so a returning
            // status spawns a fresh entity.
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
            // Feet height plus the current bounding-box height plus 0.55. For example, a standing
            // player 1.8 tall at y=64 gets a label at 66.35, and the label drops while the player
            // crouches.
            double y = target.getY() + target.getBbHeight() + 0.55D;
            double z = target.getZ();

            // A new entity is needed when there is none, when something else removed it, or when
            // the target changed level, since an entity belongs to one level. A still-live old
            // display is discarded first so it is not orphaned.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                // The registry is scanned on every creation. A null result returns from the whole
                // method, which skips the remaining targets and the leaver sweep for this tick.
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    return; // text_display missing on this version — nothing to do.
                }
                Display.TextDisplay display = new Display.TextDisplay((EntityType<Display.TextDisplay>) type,
                        target.level());
                display.setPos(x, y, z);
                // The tag lets purgeOrphansAround find labelled displays that OVERHEADS no longer
                // references.
                display.addTag(OVERHEAD_TAG);
                // Billboard and text are set before addFreshEntity, so the entity is added to the
                // level already configured.
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Position is updated every tick; the text is only re-set when the described
                // status string differs from lastText.
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Hide the floating text from the target itself and from everyone who has the Mod
            // (their own overhead covers them) — and, per vanilla rules, from anyone whose own
            // scoreboard team says this target's name tag is hidden, so a name-tag-hiding server
            // stays fully hidden even though this label is an entity, and one tag can't bleed
            // across viewers on different teams.
            for (ServerPlayer viewer : players) {
                // Hidden for the target itself, for any viewer with the Mod, and for a viewer
                // whose team rules say this target's name tag is hidden to them.
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Only viewers in the target's level are recorded. A viewer in another dimension
                // therefore gets the packet once they share the level. add() returning false stops
                // repeat packets within the 20-tick window.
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

        // Discard overheads of players who left.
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

    /** Discards tagged overheads around online players that are no longer tracked, so the
     * world doesn't accumulate them. Runs every ~5 s. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players there is no level or position to search around.
        if (players.isEmpty()) {
            return;
        }
        // Displays still tracked in OVERHEADS; the predicate below skips these.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // removeTag doubles as the claim: only one of several overlapping players
            // near an orphan gets to list and discard it.
            List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
                    entity -> entity != null && !active.contains(entity) && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        // Discarding happens after all searches finish, so nothing is removed during getEntities.
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) {
                orphan.discard();
            }
        }
    }

    // ================================================================== tab list

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        // Used when a viewer's own language is unknown.
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Restore the vanilla names for viewers who have the Mod or are still joining,
            // or for everyone when disabled.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Removing the map first means the restore happens only once. Null names go only
                // to targets still online that have a record; records for offline targets are
                // dropped silently.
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

            // Created lazily, and it persists while the viewer stays a vanilla viewer.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());

            // The annotation shown for a target is that target's own status, in the
            // viewer's language since the viewer is the one reading their tab.
            String viewerLang = PlayerLanguage.of(viewer);
            // A null or empty viewer language falls back to the server language.
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Respect invisibility per viewer and never annotate spectators.
                boolean hidden = target == viewer
                        ? target.isSpectator()
                        : target.isInvisibleTo(viewer) || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // A missing record counts as "", so no packet is sent while nothing has changed.
                // For example, a status shown as "away" is sent once, skipped while it stays
                // "away", and when cleared "" differs from "away", so the record is removed and
                // the plain name is restored. A language change also alters desc and triggers a
                // resend.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // restore the vanilla computed name
                } else {
                    viewerMap.put(targetId, desc);
                    // The base is the target's current custom tab name, or their team-formatted
                    // name. It is copied before the gray bracketed status is appended; the status
                    // text carries the insertion tag.
                    Component base = target.getTabListDisplayName(); // may be null
                    if (base == null) {
                        base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    }
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                            .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                    .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ================================================================== helpers

    /**
     * Whether a viewer on {@code viewerTeam} should see a target's name tag under the
     * target's {@code targetTeam} settings.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A viewer with no team sees the tag. For example, a target on a team with
        // HIDE_FOR_OTHER_TEAMS is hidden from a viewer on a non-allied team.
        // Any visibility not listed here counts as visible.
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

    /**
     * CENTER billboarding turns the label toward each viewer. A billboard failure is swallowed,
     * and the text is still set.
     */
    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Degrades to a fixed-orientation label if the setter ever moves.
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // The text is always wrapped as a gray literal, matching the tab-list annotation
                // colour.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort; the label just stays blank if the accessor ever moves.
        }
    }

    /** Sends (or clears, with a {@code null} name) a single-target display-name update. */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current server-side state. With a null
            // customName it is sent unchanged, which is how the vanilla name is restored. When the
            // entry rebuild returns null, the unmodified packet goes out instead, and any
            // exception means nothing is sent for this pair.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The packet's list is replaced with a one-element list holding the rebuilt
                    // entry, since the original entry is not modified here.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Touching internal packet shape can break across versions; never break the tick.
        }
    }

    /**
     * Rebuilds a {@code ClientboundPlayerInfoUpdatePacket.Entry} record with its
     * {@code Component} component swapped for {@code displayName}, by copying every other
     * canonical record component in declared order.
     * Returns {@code null} if the entry is not a record.
     */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for a class that is not a record, which gives the null
        // result.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every Component-typed component receives displayName. All other values are read
            // through their accessors, so the rebuilt entry keeps the original's other fields.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // A record's canonical constructor takes the component types in declared order, so the
        // collected types select it.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Looks only at methods declared on owner, not inherited ones. It returns the first void
     * method whose single parameter is exactly paramType, made accessible, or null when none
     * matches.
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
        // Matches by the type's short id; a null result makes tickOverheads skip creating labels.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) {
                return type;
            }
        }
        return null;
    }

    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // The type must be exactly List. A null result leaves sendTabDisplayName sending
            // plain-name packets without the status appended.
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
