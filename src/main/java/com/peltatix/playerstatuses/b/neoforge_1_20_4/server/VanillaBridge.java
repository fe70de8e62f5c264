/*
 * Shows player statuses to clients without the mod in two ways: text display entities hovering
 * over each player's head, and a grey bracketed suffix on that player's name in the player list,
 * sent separately to each viewer. Each call to tick checks whether any vanilla viewer is online,
 * runs the overhead pass, then the tab-list pass, and on some ticks clears the hide bookkeeping or
 * sweeps up orphaned tagged displays. All state sits in static maps keyed by player UUID plus a
 * tick counter, and removePlayer and clearAll drop it. Game members that can't be named directly
 * are found by signature through reflection, and each use is skipped when the lookup fails.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.server;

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

/** Gives vanilla-client viewers a taste of the statuses: hologram-style Text Displays
 *  hovering over players' heads, and a bracketed status suffix in the player list. */
public final class VanillaBridge {
    /**
     * Added to every overhead display this class spawns, so purgeOrphansAround can recognise
     * tagged displays that OVERHEADS no longer holds.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /** Insertion marker set on the status suffix appended to tab-list rows. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /** Ticks a player must be online before counting as a vanilla viewer. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * The first void method of TextDisplay that takes one Component. When it is null,
     * tickOverheads treats the feature as disabled and spawns nothing.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Found the same way as SET_TEXT. When it is null, displays are still spawned, just without
     * the centred billboard.
     */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * When it is null, sendTabDisplayName sends the packet unchanged, so the target's plain
     * display name goes out.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /**
     * Per-target overhead state. lastText lets a text update be sent only when the described
     * status changes.
     */
    private static final class OverheadEntry {
        final Display.TextDisplay display;
        String lastText;
        /** Viewers this entity has been hidden from. The hide packet is sent once per
         *  viewer; the set is cleared once a second so the packet is sent again. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the UUID of the player the display floats above. An entry is removed whenever its
     * display is discarded.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();
    /** Decorated display names currently held by vanilla viewers (absence = undecorated). */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    /**
     * Counts calls to tick and drives the one-second and five-second periods.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    /**
     * The counter is bumped only after both passes. So the first call gives count 1 and runs the
     * purge at once; hide sets clear at 20, 40, … and purges run at 101, 201, ….
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Is any player without the mod online long enough to count as a vanilla viewer?
        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A player online for fewer than 20 ticks doesn't count, so a player who has just
            // joined without the mod doesn't trigger spawning yet.
            if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) hasVanillaViewer = true;
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        int count = ++tickCounter;
        if (count % 20 == 0) {
            // Once a second, forget who the overheads were hidden from so the hide
            // packets are sent again.
            for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        }
        if (count % 100 == 1) purgeOrphansAround(players); // every five seconds, not every tick
    }

    /**
     * Discards the player's own display and removes them from every hide set, so they are sent the
     * hide packet again if they come back. It also drops both their viewer map and their row in
     * every other viewer's map.
     */
    public static void removePlayer(UUID playerId) {
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) entry.display.discard();
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
        return GRACE_PASSED.contains(p.getUUID());
    }

    /** Discards all overhead displays and drops all bookkeeping without sending packets. */
    public static void clearAll() {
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

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay,
                                      ServerSettings settings, boolean hasVanillaViewer, long now) {
        // Any one of three conditions turns the feature off: the setting is off, no vanilla viewer
        // is online, or the text setter was not found. Existing displays are then discarded so
        // none linger.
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
        // Collected so the sweep after the loop can drop entries for players who left without
        // removePlayer being called.
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);

            Team targetTeam = target.getTeam();
            // Vanilla nameplate rule: a team visibility of "never" means the nameplate
            // (and therefore this hologram) never renders for anyone.
            boolean teamAllowsAny = targetTeam == null
                    || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            // These conditions mirror when a vanilla nameplate would not show. Sneaking,
            // invisible, dead, spectating or carrying a passenger all drop the display.
            boolean show = !status.isNone() && teamAllowsAny && target.isAlive() && !target.isSpectator()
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
            // Places the text just above the head. For example, a standing player with a
            // bounding-box height of 1.8 gets the display at feet y + 2.35.
            double y = target.getY() + (double) target.getBbHeight() + 0.55;
            double z = target.getZ();
            // A fresh display is spawned when none exists, when the old one was removed, or when
            // the target is now in another level. setPos alone cannot move an entity between
            // levels.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) entry.display.discard();
                EntityType<?> type = findTextDisplayType();
                // This returns from the whole pass, so the stale-entry sweep below is also skipped
                // on this tick.
                if (type == null) return; // no text_display entity type registered
                // The raw cast is needed because the registry lookup yields a wildcard type.
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
                display.setPos(x, y, z);
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.setPos(x, y, z);
                // Text is pushed only on change, which avoids resending entity data every tick.
                if (!text.equals(entry.lastText)) {
                    entry.lastText = text;
                    setDisplayText(entry.display, text);
                }
            }
            // The holder themselves, a player with the mod, or a vanilla player whose team
            // rules hide this nameplate must not see the floating overhead.
            for (ServerPlayer viewer : players) {
                // Viewers with the mod are hidden from this display, as well as the target and
                // anyone the team rule blocks.
                boolean hide = viewer == target || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // The hide packet goes only to viewers in the same level. add returns false when
                // the viewer is already in the set, so each viewer gets at most one packet until
                // tick clears the set. If the entity is later spawned again on that client, it is
                // hidden again within about a second.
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

        // Drops entries whose target is no longer in the player list.
        var it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            var me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.isRemoved()) me.getValue().display.discard();
                it.remove();
            }
        }
    }

    /** Discards overhead holograms near players that carry {@link #OVERHEAD_TAG} but are
     *  no longer tracked. Entities we still track are exempt; the tag is removed while
     *  matching so the scan finds each orphan only once. */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With nobody online there is nothing to scan, since the search only covers boxes around
        // players.
        if (players.isEmpty()) return;
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches a box around each player, grown by 24 blocks on every side. removeTag
            // returns true only if the tag was present and it removes the tag, so an entity inside
            // two players' boxes is collected once. Displays still in OVERHEADS are excluded
            // before the tag is touched.
            orphans.addAll(p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
                    entity -> entity != null && !active.contains(entity) && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG)));
        }
        for (Entity orphan : orphans) {
            if (!orphan.isRemoved()) orphan.discard();
        }
    }

    /** Whether {@code viewer} sees {@code target}'s nameplate per the target's scoreboard team
     *  visibility rule. A target without a team is visible to everyone. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        if (targetTeam == null) return true;
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        // Allies count as the same team. A viewer with no team sees the tag, as a vanilla client
        // shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        // Any other visibility value falls through to visible.
        return true;
    }

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay,
                                    ServerSettings settings, long now) {
        // The loop below runs even when the feature is off, so names decorated earlier are reset.
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);

        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // A viewer with the mod, a viewer still in the join grace period, or any viewer while
            // the feature is off gets every earlier decoration undone. Their map is then dropped.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) { // no decoration for this viewer
                // Undecorate everything previously sent.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) {
                    for (ServerPlayer target : players) {
                        // Only targets still online are reset. Offline targets were already
                        // cleared by removePlayer.
                        if (prevMap.containsKey(target.getUUID())) sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            // Per-viewer language, falling back to the server setting.
            String viewerLang = PlayerLanguage.of(viewer);
            // Falls back to the server language when the viewer's language is null or empty.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (ServerPlayer target : players) {
                UUID targetId = target.getUUID();
                // Spectators and players invisible to the viewer get no decoration.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer))
                        || target.isSpectator();
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // An empty string means "undecorated", both for missing entries and for status
                // NONE. Equal strings send no packet, so a steady status costs nothing per tick.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                } else {
                    viewerMap.put(targetId, desc);
                    // Keep the player's usual name and append the status in grey.
                    Component base = target.getTabListDisplayName();
                    // Without a custom tab name, this builds the name the way the tab list
                    // normally shows it: the player name wrapped in team formatting.
                    if (base == null) base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                    // A target named Steve whose description is d shows as "Steve [d]", with the
                    // suffix in grey. The copy leaves the target's own component unchanged.
                    Component decorated = base.copy().append(
                            Component.literal(" [" + desc + "]").withStyle(s ->
                                    s.withColor(ChatFormatting.GRAY).withInsertion(TAB_INSERTION_TAG)));
                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    /**
     * CENTER billboarding turns the text to face each viewer. Failures are ignored, so the text is
     * still set.
     */
    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            if (SET_BILLBOARD != null)
                SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
        } catch (ReflectiveOperationException | RuntimeException e) { /* cosmetic */ }
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            if (SET_TEXT != null)
                SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
        } catch (ReflectiveOperationException | RuntimeException e) { /* cosmetic */ }
    }

    /**
     * The packet built from the target already carries their current display name. A null
     * customName therefore sends it as is, which restores the undecorated row. If the entry
     * rebuild returns null, the plain packet is sent. If it throws, nothing is sent.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            ClientboundPlayerInfoUpdatePacket pkt =
                    new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException e) { /* cosmetic */ }
    }

    /** Rebuild a packet entry record with a replaced display name, via its
     *  canonical constructor. */
    private static Object withDisplayName(Object entry, Component displayName)
            throws ReflectiveOperationException {
        // Returns null when the entry class is not a record. The caller then keeps the original
        // entry.
        var components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Every Component-typed record component is replaced with the new name. All other
            // components are copied through their accessors.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // The canonical constructor of a record takes the component types in declaration order,
        // which is the order of the types array.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Matches on shape alone: void return and a single parameter of exactly paramType. The first
     * such declared method is used.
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

    /**
     * Scans the whole entity registry on every spawn and compares against each type's short string
     * form.
     */
    private static EntityType<?> findTextDisplayType() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if ("text_display".equals(type.toShortString())) return type;
        }
        return null;
    }

    /** The field of ClientboundPlayerInfoUpdatePacket holding the entry list,
     *  resolved by its type. */
    private static Field findEntriesField() {
        // Takes the first declared field whose type is exactly List.
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
