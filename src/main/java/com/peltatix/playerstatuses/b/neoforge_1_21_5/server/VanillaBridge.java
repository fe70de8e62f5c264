/*
 * Shows each player's status to players without the mod, as a grey floating text entity above the
 * head and as a grey suffix on tab-list names. The server calls tick each tick; it first checks
 * whether any vanilla viewer is past the join grace period, then updates the overheads and tab
 * names. The static maps OVERHEADS and SENT_TAB_NAMES hold what has been spawned and sent between
 * ticks. removePlayer and clearAll must run when players leave or the feature stops, or stale
 * entities and names stay behind. Vanilla internals are reached by reflection, and any lookup that
 * fails turns its feature off without an error.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.server;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.peltatix.playerstatuses.StatusRelay;
import com.peltatix.playerstatuses.StatusServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
 * Bridge visivo diretto per client vanilla:
 *  - stato sopra la testa: un {@link Display.TextDisplay} grigio, nascosto a chi ha la mod e al giocatore stesso;
 *  - tab list: nome visualizzato con lo stato in grigio, inviato via {@link ClientboundPlayerInfoUpdatePacket}
 *    solo ai viewer vanilla.
 */
public final class VanillaBridge {

    /**
     * Marks spawned overhead entities so purgeOrphansAround can find and discard leftovers that no
     * OverheadEntry tracks any more.
     */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";
    /**
     * Set as the insertion on the appended status segment, so the added text can be told apart
     * from the player's own name.
     */
    private static final String TAB_INSERTION_TAG = "playerstatuses";
    /**
     * Players whose tickCount has not yet reached 20 are skipped as vanilla viewers, for about one second after
     * they join.
     */
    private static final int JOIN_GRACE_TICKS = 20;

    private VanillaBridge() {}

    /**
     * Resolved once when the class loads; if any lookup finds nothing the field is null, and the
     * matching feature is skipped: no overheads without SET_TEXT, no billboard without
     * SET_BILLBOARD, no custom tab name without PACKET_ENTRIES.
     */
    private static final Method SET_TEXT            = findMethod(Display.TextDisplay.class, Component.class);
    private static final Method SET_BILLBOARD       = findMethod(Display.class, Display.BillboardConstraints.class);
    private static final Field  PACKET_ENTRIES      = findEntriesField();
    /**
     * Keyed by the UUID of the player the text floats over, not by viewer.
     */
    private static final java.util.Map<UUID, OverheadEntry> OVERHEADS = new java.util.HashMap<>();
    /**
     * Maps viewer UUID to target UUID to the status text last sent, so a packet goes out only when
     * the text changes; an absent key means the plain name is shown.
     */
    private static final java.util.Map<UUID, java.util.Map<UUID, String>> SENT_TAB_NAMES = new java.util.HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();
    private static int tickCounter;

    /** Sincronizza overhead e tab list dei vanilla viewer. */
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

        // With the modulo checks below, removal packets are resent every 20 ticks, and orphans are
        // purged on ticks 1, 101, 201 and so on, so the first tick also runs a purge.
        int count = ++tickCounter;
        // Periodicamente si reinviano i pacchetti di rimozione, nel caso il client abbia ricaricato l'entità.
        if (count % 20 == 0) for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        if (count % 100 == 1) purgeOrphansAround(players);
    }

    /** Rimuove l'overhead e i nomi in tab list inviati per un giocatore uscente. */
    public static void removePlayer(UUID playerId) {
        // Discards the leaving player's own overhead, then drops the player from every other
        // entry's hidden set and every other viewer's tab map. This way a returning player is
        // treated as new.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) entry.display.discard();
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (java.util.Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
        return GRACE_PASSED.contains(p.getUUID());
    }

    /** Rimuove ogni overhead e dimentica i nomi in tab list inviati. */
    public static void clearAll() {
        for (OverheadEntry entry : OVERHEADS.values()) if (!entry.display.isRemoved()) entry.display.discard();
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    /** Numero di overhead attualmente tracciati. */
    public static int activeOverheadCount() { return OVERHEADS.size(); }

    // -- overheads --

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now) {
        // Overheads exist only while the setting is on, at least one vanilla viewer is past the
        // grace period, and the text setter was found. When any of these fails, every tracked
        // display is discarded.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (OVERHEADS.isEmpty()) return;
            for (OverheadEntry entry : OVERHEADS.values()) if (!entry.display.isRemoved()) entry.display.discard();
            OVERHEADS.clear();
            return;
        }
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        java.util.Set<UUID> onlineIds = new java.util.HashSet<>(players.size());

        for (ServerPlayer target : players) {
            UUID id = target.getUUID();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // A team with NEVER visibility hides the tag from everyone, so no entity is spawned at
            // all. The other visibility modes are handled per viewer further down.
            boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
            boolean show = !status.isNone() && teamAllowsAny
                    && target.isAlive() && !target.isSpectator() && !target.isInvisible()
                    && !target.isDiscrete() && !target.isVehicle();

            OverheadEntry entry = OVERHEADS.get(id);
            if (!show) {
                if (entry != null) { if (!entry.display.isRemoved()) entry.display.discard(); OVERHEADS.remove(id); }
                continue;
            }

            String text = StatusCommands.describe(defaultLang, status);
            // The text sits 0.55 blocks above the top of the hitbox; for example, a hitbox height
            // of 1.8 puts it at feet y plus 2.35.
            double x = target.getX(), y = target.getY() + target.getBbHeight() + 0.55, z = target.getZ();
            // A new entity is spawned when there is none, when it was removed, or when the target
            // changed level, because an entity stays in the level it was added to.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
                if (entry != null && !entry.display.isRemoved()) entry.display.discard();
                EntityType<?> type = findTextDisplayType();
                if (type == null) return;
                Display.TextDisplay display = new Display.TextDisplay((EntityType) type, target.level());
                display.setPos(x, y, z);
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);
                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            } else {
                entry.display.setPos(x, y, z);
                // Text is pushed to the entity only when it differs from lastText, which avoids a
                // data update every tick.
                if (!text.equals(entry.lastText)) { entry.lastText = text; setDisplayText(entry.display, text); }
            }

            for (ServerPlayer viewer : players) {
                // Hidden from the target itself, from mod users who draw their own overhead, and
                // from viewers whose team visibility rule forbids the name tag.
                boolean hide = viewer == target || relay.hasMod(viewer.getUUID())
                        || !canViewerSeeNameTag(targetTeam, viewer.getTeam());
                // The packet goes only to viewers in the same level, and only once per viewer
                // until hiddenFrom is emptied again, because Set.add returns false for an id
                // already present.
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

        // Drops and discards entries whose target was not in this tick's player list.
        for (java.util.Iterator<java.util.Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.isRemoved()) me.getValue().display.discard();
                it.remove();
            }
        }
    }

    // Rimuove, attorno ai giocatori, le entità col tag overhead che non sono più tracciate.
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        java.util.Set<Entity> active = new java.util.HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        List<Entity> orphans = new java.util.ArrayList<>();
        for (ServerPlayer p : players) {
            // removeTag both strips the tag and returns whether it was there, so the filter
            // matches only tagged entities that no OverheadEntry tracks, within 24 blocks of any
            // player.
            List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0),
                    entity -> entity != null && !active.contains(entity) && !entity.isRemoved()
                            && entity.removeTag(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        for (Entity orphan : orphans) if (!orphan.isRemoved()) orphan.discard();
    }

    /**
     * Mirrors the vanilla name tag visibility rules. For example, with HIDE_FOR_OTHER_TEAMS a
     * viewer on an allied team or with no team sees the tag. With no target
     * team, or any other mode, the tag is visible.
     */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        if (targetTeam == null) return true;
        Team.Visibility vis = targetTeam.getNameTagVisibility();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        return true;
    }

    // -- tab list --

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.getUUID();
            // Custom names go only to vanilla viewers past the grace period while the tab setting
            // is on. Every other viewer falls to the else branch, which resets any names sent
            // earlier.
            if (enabled && !relay.hasMod(viewerId) && pastJoinGrace(viewer)) {
                java.util.Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
                String viewerLang = PlayerLanguage.of(viewer);
                // A missing or empty per-player language falls back to the server's language
                // setting.
                if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

                for (ServerPlayer target : players) {
                    UUID targetId = target.getUUID();
                    // Players the viewer cannot see, and spectators, count as having no status, so
                    // any suffix sent earlier is removed.
                    boolean hidden = (target != viewer && target.isInvisibleTo(viewer)) || target.isSpectator();
                    PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                    String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                    String prev = viewerMap.getOrDefault(targetId, "");
                    // Both strings default to empty, so a target that had no status and still has
                    // none sends nothing.
                    if (desc.equals(prev)) continue;

                    if (desc.isEmpty()) {
                        viewerMap.remove(targetId);
                        // A null name makes sendTabDisplayName send the unmodified update packet,
                        // which returns the entry to the target's normal name.
                        sendTabDisplayName(viewer, target, null);
                    } else {
                        viewerMap.put(targetId, desc);
                        Component base = target.getTabListDisplayName();
                        // Uses the target's own tab name if it has one, otherwise the
                        // team-formatted name, so the prefix, suffix and colour stay and the
                        // status text is appended after them.
                        if (base == null) base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
                        Component decorated = base.copy().append(
                                Component.literal(" [" + desc + "]").withStyle(s -> s.withColor(ChatFormatting.GRAY)
                                        .withInsertion(TAB_INSERTION_TAG)));
                        sendTabDisplayName(viewer, target, decorated);
                    }
                }
            } else {
                java.util.Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap == null || prevMap.isEmpty()) continue;
                for (ServerPlayer target : players) {
                    if (prevMap.containsKey(target.getUUID())) sendTabDisplayName(viewer, target, null);
                }
            }
        }
    }

    // -- helpers --

    private static void configureDisplay(Display.TextDisplay display, String text) {
        // Reflection failures are ignored, so a display can spawn without the centre billboard.
        try { if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER); }
        catch (ReflectiveOperationException | RuntimeException ignored) {}
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try { if (SET_TEXT != null) SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY)); }
        catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            // The packet is built from the target's current state. Only when a custom name is
            // given is its single entry swapped for a copy carrying that name. If the field, the
            // entries or the copy are missing, the unmodified packet is sent. Any exception means
            // nothing is sent.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            viewer.connection.send(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /** Costruisce una copia del record {@code entry} con il {@code displayName} impostato, via costruttore canonico. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // Rebuilds the record through its canonical constructor, copying each component through
        // its accessor and replacing every Component-typed component with displayName. Returns
        // null when the entry is not a record.
        java.lang.reflect.RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            if (types[i] == Component.class) args[i] = displayName;
            else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        java.lang.reflect.Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // Takes the first declared method that returns void and has exactly the given single
        // parameter type.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == paramType) { m.setAccessible(true); return m; }
        }
        return null;
    }

    private static EntityType<?> findTextDisplayType() {
        // Searches the entity type registry by short name instead of referencing a constant, and
        // returns null if nothing matches.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) if ("text_display".equals(type.toShortString())) return type;
        return null;
    }

    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // Takes the first declared field whose type is List.
            if (f.getType() == List.class) { f.setAccessible(true); return f; }
        }
        return null;
    }

    private static final class OverheadEntry {
        final Display.TextDisplay display;
        String lastText;
        /**
         * Viewer UUIDs that have already been sent the removal packet for this display.
         */
        final java.util.Set<UUID> hiddenFrom = new java.util.HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final java.util.Set<UUID> removedFor = new java.util.HashSet<>();
        OverheadEntry(Display.TextDisplay display, String lastText) { this.display = display; this.lastText = lastText; }
    }
}
