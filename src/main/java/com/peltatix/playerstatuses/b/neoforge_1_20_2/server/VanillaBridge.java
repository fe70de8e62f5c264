/*
 * Mirrors each player's relayed status to players without the mod, once per server tick, through
 * two channels. tick checks whether any vanilla viewer is present, then tickOverheads keeps one
 * floating text display above each visible target and tickTabList sends each viewer tab-list names
 * with the status appended. Static state persists across ticks: OVERHEADS maps a target to its
 * display and the viewers already sent a removal, and SENT_TAB_NAMES maps a viewer to the text
 * last sent per target. removePlayer keeps this state in step with departures, and reflection
 * lookups made at class load let a channel skip work when a member is missing.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.server;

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
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Optional mirror of relayed statuses for vanilla clients.
 *
 * <p>Statuses are shown through server-side overhead text displays and tab-list names. Players
 * with the mod are excluded from both; each part can be enabled separately in the server settings.</p>
 */
public final class VanillaBridge {

    /**
     * Marks every display this class spawns, so purgeOrphansAround can find ones no longer tracked
     * in OVERHEADS, for example after the maps were cleared while entities stayed in the world.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Set as the chat insertion on the appended status suffix only, not on the player's base name.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /**
     * Players younger than this many ticks count neither as vanilla viewers nor as tab-list
     * recipients.
     */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * Resolved once at class initialisation; null when no matching method is declared, which turns
     * overheads off entirely in tickOverheads.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * The packet's entry list, replaced in sendTabDisplayName; when null, packets go out with the
     * target's undecorated name.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * One live display per target; lastText avoids re-sending identical text, and hiddenFrom
     * records viewers already sent a removal packet so each gets at most one per clearing window.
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

    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /**
     * Viewer id to (target id to status text last sent). A missing target means no decoration was
     * sent, which is treated the same as the empty string.
     */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    private static int tickCounter;

    private VanillaBridge() {}

    /**
     * Call once per server tick with the same clock used by the relay. The viewer scan records
     * every player past the join grace; one vanilla viewer is enough to keep overheads alive.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
                hasVanillaViewer = true;
            }
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // The counter drives two schedules: hiddenFrom is cleared on ticks 20, 40, 60… so removal
        // packets are re-sent, and the orphan purge runs on ticks 1, 101, 201…, so the very first
        // tick already sweeps leftovers.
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
     * Drops the leaving player both as a target (their display is discarded) and as a viewer in
     * every other entry, so a rejoin starts with fresh removal and tab-name state.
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

    /**
     * When disabled, for example when every online player has the mod, all displays are discarded
     * so none linger for later joiners.
     */
    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
            ServerSettings settings, boolean hasVanillaViewer, long now) {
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

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // Any single condition hides the overhead; the team check here only rules out NEVER,
            // and per-viewer team rules are applied below through removal packets.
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
            // Places the text just above the head: for a standing player at y 64.0 with height 1.8
            // this gives 66.35.
            double y = target.getY() + target.getBbHeight() + 0.55D;
            double z = target.getZ();
            // A display is rebuilt rather than moved when it was removed elsewhere or the target
            // changed dimension, since entities cannot be moved between levels with setPos.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) {
                    entry.display.discard();
                }
                EntityType<?> type = findTextDisplayType();
                if (type == null) {
                    // Without a text display type registered, nothing more is done this tick.
                    return;
                }
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
                display.setPos(x, y, z);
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

            // Viewers that must not see the display get a removal packet; re-sent after hiddenFrom is cleared
            for (ServerPlayer viewer : players) {
                boolean hide = viewer == target
                        || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // Set.add returns true only for a viewer not yet recorded, so a viewer already
                // sent a removal in this window is skipped; viewers in another level get none.
                if (hide && viewer.level() == target.level() && entry.hiddenFrom.add(viewer.getUUID())) {
                    entry.removedFor.add(viewer.getUUID());
                    viewer.connection.send(new ClientboundRemoveEntitiesPacket(new int[] {entry.display.getId()}));
                } else if (!hide && entry.removedFor.contains(viewer.getUUID())) {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.discard();
                    break;
                }
            }
        }

        // Discards displays of targets no longer online, which the per-player loop above cannot
        // reach.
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

    /**
     * Scans a 24-block box around each player for tagged entities that are not tracked displays.
     * Entity.removeTag both tests for the tag and strips it, so only tagged entities match, and
     * they are then discarded.
     */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) {
            return;
        }
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) {
            active.add(e.display);
        }
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0D),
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
     * Mirrors the vanilla name-tag visibility rules: with no team or ALWAYS the tag shows, NEVER
     * hides it, and the HIDE_FOR_* values depend on whether the viewer's team is allied; any other
     * value shows it.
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
        return true;
    }

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
            ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Viewers that stop qualifying get every previously decorated name reset to the plain
            // one, and their map is dropped so decoration restarts from scratch later.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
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
            // Tab text is localised per viewer, falling back to the server language when the
            // client reports none.
            String viewerLang = PlayerLanguage.of(viewer);
            if (viewerLang == null || viewerLang.isEmpty()) {
                viewerLang = fallbackLang;
            }
            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // && binds tighter than ||, so spectators are always undecorated, even to
                // themselves, while invisibility only hides other players.
                boolean hidden = target != viewer && target.isInvisibleTo(viewer) || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                String prev = viewerMap.getOrDefault(targetId, "");
                // Only changes are sent: with the same status as last tick the packet is skipped,
                // and a cleared status sends one reset then stays quiet.
                if (desc.equals(prev)) {
                    continue;
                }
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                    continue;
                }
                viewerMap.put(targetId, desc);
                // The suffix is appended to the team-formatted name when no custom tab name is
                // set, so team colours and prefixes survive; for example a status described as
                // "away" becomes "Name [away]" in gray.
                Component base = target.getTabListDisplayName();
                if (base == null) {
                    base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                }
                Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                        .withStyle((UnaryOperator<Style>) s -> s
                                .withColor(ChatFormatting.GRAY)
                                .withInsertion(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null) {
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // billboard is cosmetic; the text is still set below
        }
        // Text is set even when the billboard step failed or was unavailable.
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null) {
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // display keeps its previous text
        }
    }

    /**
     * A null name sends the packet unchanged, which carries the target's own display name and so
     * restores the default entry on that viewer.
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
            // tab integration is optional and mapping sensitive
        }
    }

    /**
     * Rebuilds a record entry by copying every component through its accessor except those typed
     * exactly Component, which all take the new name. The canonical constructor is found by the
     * component types in declaration order; a non-record entry yields null and leaves the packet
     * as built.
     */
    private static Object withDisplayName(Object entry, Component displayName)
            throws ReflectiveOperationException {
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

    /**
     * Returns the first declared void method taking exactly one parameter of paramType, made
     * accessible; only the parameter type is matched, not the method name.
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
     * Linear scan of the entity registry by short id; runs each time a display is created, not
     * cached.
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
     * Takes the first declared field whose type is exactly List, made accessible for the write in
     * sendTabDisplayName.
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
