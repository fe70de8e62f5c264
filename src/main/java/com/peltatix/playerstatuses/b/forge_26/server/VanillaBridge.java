/*
 * Mirrors each player's current status to clients that lack the mod, in two ways: a floating text
 * display entity above the player and a grey bracketed suffix on the player's tab-list name. tick
 * is called once per server tick. It checks whether any vanilla viewer exists, then runs the
 * overhead pass and the tab-list pass, and at intervals resets per-viewer hiding and sweeps stray
 * tagged displays. Two static maps keyed by player UUID hold the state, so removePlayer is needed
 * on leave and clearAll to discard every spawned display. Reflective failures only skip the
 * cosmetic update.
 */
package com.peltatix.playerstatuses.b.forge_26.server;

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
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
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

public final class VanillaBridge {

    /** Entity tag that marks every overhead display this bridge owns. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Insertion value put on the tab suffix's style, which marks the appended text as this
     * bridge's own.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks after joining before a client without the mod counts as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Looked up once at class load as the first void method of TextDisplay that takes a single
     * Component. When it is null, the whole overhead feature stays disabled.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * First void method on Display that takes a BillboardConstraints. If it is null, only the
     * billboard mode is skipped.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * The packet's List-typed field, overwritten to swap in a rebuilt entry. If it is null, tab
     * names are sent undecorated.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** One text display per player that currently has an active status. */
    private static final class OverheadEntry {
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display. It is compared each tick so the reflective setter runs
         * only when the description changes.
         */
        String lastText;
        /** Viewers that have already been sent a remove packet for this display. */
        final Set<UUID> hiddenFrom = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Maps a target UUID to its live overhead display. An entry exists only while that target's
     * status is being shown.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** viewer -> target -> status text currently shown in that viewer's tab list. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts calls to tick and sets the timing of the periodic reset and purge.
     */
    private static int tickCounter;

    private VanillaBridge() {
    }

    // ----------------------------------------------------------------- tick

    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // A viewer counts as vanilla only if it lacks the mod and has been online for at least
        // JOIN_GRACE_TICKS. This keeps a modded client that is still completing its handshake from
        // triggering displays.
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        // Overheads run before the tab list, and both passes read the same player list and
        // timestamp.
        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        int count = ++tickCounter;
        // The purge runs on counts 1, 101, 201 and so on, so the very first tick already sweeps
        // leftover displays.
        if (count % 100 == 1) {
            purgeOrphansAround(players);
        }
    }

    /** Drop all state for a player who left the server. */
    public static void removePlayer(UUID playerId) {
        // The leaving player is cleaned up both as a target (its display and its column in every
        // viewer's tab map) and as a viewer (its hiddenFrom entries and its own tab map).
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) {
            entry.display.discard(); // broadcast removal to viewers in the level
        }
        for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.remove(playerId);
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
        return GRACE_PASSED.contains(p.getUUID());
    }

    /** Remove every overhead display this bridge created. */
    public static void clearAll() {
        // Only tracked displays are discarded here; untracked tagged ones are left to
        // purgeOrphansAround.
        for (OverheadEntry entry : OVERHEADS.values()) {
            if (!entry.display.isRemoved()) entry.display.discard();
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() {
        return OVERHEADS.size();
    }

    // ------------------------------------------------------------- overheads

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now) {
        // Displays exist only when the setting is on, a vanilla viewer is present and the text
        // setter was found. Otherwise every tracked display is discarded and the map is emptied.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry entry : OVERHEADS.values()) {
                    if (!entry.display.isRemoved()) entry.display.discard();
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());
        // Resend removes to still-hidden viewers every 20 ticks so a display the client tracks
        // again (spawning) converges within a second.
        boolean resendRemoves = tickCounter % 20 == 0;

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);

            Team targetTeam = target.getTeam();
            // Team visibility NEVER suppresses the display for everyone; the other modes are
            // filtered per viewer further down.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // The display is also withheld when the target is dead, spectating, invisible,
            // discrete, or carrying a passenger.
            boolean show = !status.isNone()
                    && teamAllowsAny
                    && target.isAlive() && !target.isSpectator()
                    && !target.isInvisible() && !target.isDiscrete() && !target.isVehicle();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) {
                    if (!entry.display.isRemoved()) entry.display.discard();
                    OVERHEADS.remove(id);
                }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            double x = target.getX();
            // The display sits 0.55 above the top of the hitbox, so a 1.8-tall player at y 64 gets
            // it at y 66.35.
            double y = target.getY() + target.getBbHeight() + 0.55;
            double z = target.getZ();

            // A new display is spawned when none exists, when the old one was removed elsewhere,
            // or when the target changed level. A stale display that is still alive is discarded
            // first.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) entry.display.discard();
                EntityType<?> type = findTextDisplayType();
                // Returning here ends the whole pass, so later targets and the offline cleanup
                // loop below are skipped for this tick.
                if (type == null) return; // no text display entity type registered
                Display.TextDisplay display = new Display.TextDisplay(
                        (EntityType) type, (Level) target.level());
                display.setPos(x, y, z);
                display.addTag(OVERHEAD_TAG);
                // The display is configured before addFreshEntity, so its first spawn already
                // carries the text and billboard mode.
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                // Position is updated every tick, but the text only changes when the description
                // does.
                entry.display.setPos(x, y, z);
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }

            // Per-viewer visibility, mirroring how vanilla hides name tags:
            // hidden from the target themselves, from mod clients, and from
            // viewers the target's nametag visibility hides it from.
            for (ServerPlayer viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // A viewer gets a remove when it is newly hidden and again every 20 ticks while it
                // stays hidden. Viewers in another level are skipped because the display is not in
                // their level.
                if (hide && viewer.level() == target.level()
                        && (entry.hiddenFrom.add(viewer.getUUID()) || resendRemoves)) {
                    viewer.connection.send(new ClientboundRemoveEntitiesPacket(entry.display.getId()));
                } else if (!hide && entry.hiddenFrom.remove(viewer.getUUID())) {
                    // That client already dropped the display, so it is respawned on the next pass.
                    entry.display.discard();
                }
            }
        }

        // Drops displays whose target is no longer in the player list.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.isRemoved()) me.getValue().display.discard();
                it.remove();
            }
        }
    }

    /** Safety valve: remove tagged displays near players that are no longer tracked. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        // Tracked displays are collected so the filter below spares them.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches a box inflated by 24 blocks around each player for live, untracked entities
            // for which removeTag reports that the tag was present. A display near two players can
            // be collected twice, and the isRemoved check before discard tolerates that.
            List<Entity> nearby = p.level().getEntities((Entity) null,
                    p.getBoundingBox().inflate(24.0),
                    (Entity e) -> e != null
                            && !active.contains(e)
                            && !e.isRemoved()
                            && e.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) orphan.discard();
        }
    }

    /** Mirrors vanilla nametag visibility rules. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A target with no team has no visibility restriction.
        if (targetTeam == null) return true;
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        // Any other visibility value is treated as visible.
        return true;
    }

    // --------------------------------------------------------------- tablist

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // This excludes every viewer when the setting is off, and otherwise excludes mod
            // clients and players still within the join grace.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Viewer is not a vanilla viewer: restore untouched names for
                // everything we previously decorated in their tab list.
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);
                // Only targets still online are restored; offline targets need no packet.
                if (prev != null && !prev.isEmpty()) {
                    for (ServerPlayer target : players) {
                        if (prev.containsKey(target.getUUID())) {
                            sendTabDisplayName(viewer, target, null);
                        }
                    }
                }
                continue;
            }

            // Per-viewer record of the suffixes already sent, so packets go out only when a
            // description changes.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // The viewer's own language is used when it is known, otherwise the server default. So
            // two viewers can see the same status in different languages.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Targets invisible to this viewer, and all spectators, are treated as having no
                // status, which withdraws their suffix.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                        || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                String prev = viewerMap.getOrDefault(targetId, "");
                // Absent entries compare as empty. A target with no status and no earlier suffix
                // sends nothing, and an unchanged suffix is never resent.
                if (desc.equals(prev)) continue;

                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null); // restores the real name
                } else {
                    viewerMap.put(targetId, desc);
                    // Append to the player's real tab name (displayName/team) so
                    // the suffix follows whatever the player appears as, and tag
                    // the suffix with an insertion marker.
                    Component base = target.getTabListDisplayName();
                    // Fallback when no custom tab name is set: the plain name, formatted with the
                    // team's prefix, suffix and colour.
                    if (base == null) base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    // copy leaves the original component untouched. For example, base name N and
                    // description X give N [X], with the bracketed part in grey.
                    Component decorated = base.copy().append(
                            Component.literal(" [" + desc + "]")
                                    .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.GRAY)
                                            .withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // --------------------------------------------------------------- helpers

    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                // CENTER billboarding turns the label to face each viewer.
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only: a missed billboard mode leaves a fixed-orientation label.
        }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                // Overhead text is always grey and uses the server default language, since one
                // entity is shared by all viewers.
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only; a failed text update is skipped rather than crashing a tick.
        }
    }

    /** Send a display-name update for {@code target} to one viewer; null restores the real name. */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current state, so without a custom name it
            // carries the target's normal tab name.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                    target);
            // The name is replaced only when a name is given, the field was found and at least one
            // entry exists. If the entry cannot be rebuilt, the unmodified packet is still sent.
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) {
                    // The whole entries list is replaced by a one-element list that holds the
                    // rebuilt entry.
                    PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
                }
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only: a decorated name is skipped, the vanilla tab list stands.
        }
    }

    /** Rebuild a packet entry record with its display-name component replaced. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // Returns null for entries that are not records, which the caller treats as no change.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every component declared exactly as Component gets the new name. All other
            // components are copied through their accessors.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // Finds the canonical constructor from the component types in their declaration order.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Returns the first match in getDeclaredMethods order, which reflection does not
        // guarantee, and makes it accessible. Inherited methods are not searched, and the result
        // is null when nothing matches.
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
        // Linear search of the registry by short id, repeated on every spawn; returns null when
        // the type is absent.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) return type;
        }
        return null;
    }

    private static Field findEntriesField() {
        // Takes the first declared List-typed field, or returns null if there is none.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
