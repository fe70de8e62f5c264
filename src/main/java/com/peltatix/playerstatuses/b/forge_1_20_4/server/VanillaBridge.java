/*
 * Keeps player statuses visible to clients without the mod by mirroring them onto vanilla
 * features, and is driven entirely by tick(), which the server is expected to call every tick with
 * the current time. Each tick first decides whether any non-mod viewer past the join grace period
 * is online, then updates the overhead text displays and the per-viewer tab-list names, then runs
 * periodic housekeeping. State lives in two static maps, OVERHEADS and SENT_TAB_NAMES, which
 * removePlayer() and clearAll() must keep in step when players leave or the feature shuts down.
 * Packet and display edits go through reflection, and any step whose reflective lookup failed is
 * quietly skipped.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.server;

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
 * Shows player statuses to clients without the mod:
 * <ul>
 *   <li><b>Name tag</b> — a {@link Display.TextDisplay} above each player's head, removed again
 *       for the player themself, for mod clients and for viewers the team visibility rule hides
 *       the name tag from.</li>
 *   <li><b>Tab list</b> — the status is appended to the player's tab-list name for viewers
 *       without the mod, in the viewer's own language.</li>
 * </ul>
 */
public final class VanillaBridge {
    /** Tag on the overhead text displays, used to find ones no longer tracked. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion set on the status suffix appended to tab-list names. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Ticks a player must have existed before being treated as a viewer without the mod. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** A player's overhead display and the text it currently shows. */
    private static final class OverheadEntry {
        /**
         * Display entity spawned for one target player; replaced rather than reused when it is
         * gone or the target has changed level.
         */
        final Display.TextDisplay display;
        /**
         * Text last pushed to the display, compared each tick so unchanged text is never re-set.
         */
        String lastText;
        /** Viewers the display has already been removed from, so the removal isn't re-sent every tick. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers the team rule removed the display from; kept across the once-a-second clear. */
        final Set<UUID> teamHiddenFrom = new HashSet<>();
        OverheadEntry(Display.TextDisplay display, String lastText) {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /** Overhead display per player. */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /** Per viewer without the mod: the status text last sent for each target's tab row. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset f_19797_. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Counts tick() calls; the first call sees 1, which drives the once-a-second and
     * once-every-100-ticks housekeeping.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    /**
     * Order matters: the overhead pass needs the vanilla-viewer flag computed here, and the
     * housekeeping after both passes acts on the state they leave.
     */
    public static void tick(MinecraftServer server, StatusServer core, long now) {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        boolean hasVanillaViewer = false;
        for (ServerPlayer p : players) {
            // A player with a tick count of 19 is not yet counted, so a mod client still
            // announcing itself is not briefly treated as vanilla. One qualifying player is enough
            // to enable the overhead pass for everyone.
            if (pastJoinGrace(p) && !relay.hasMod(p.m_20148_())) hasVanillaViewer = true;
        }

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        int count = ++tickCounter;
        // Once a second, forget which viewers a display was removed from so visibility changes are re-applied.
        if (count % 20 == 0) {
            // Clearing lets the next overhead pass send one more removal packet per hidden viewer,
            // so a viewer that got the display again is cleared within a second.
            for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        }
        // Backstop: remove tagged displays near players that are no longer tracked.
        if (count % 100 == 1) purgeOrphansAround(players);
    }

    /** Removes the player's overhead display and everything recorded about them. */
    public static void removePlayer(UUID playerId) {
        OverheadEntry entry;
        // The entry is taken out of the map before the display is discarded, so later passes never
        // touch a removed display.
        if ((entry = OVERHEADS.remove(playerId)) != null) {
            if (!entry.display.m_213877_()) entry.display.m_146870_();
        }
        // Forgetting the player as a viewer means that if the same UUID rejoins, it gets removal
        // packets afresh instead of being treated as already hidden.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.teamHiddenFrom.remove(playerId);
        }
        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        // The player is dropped both as a viewer (its own map) and as a target in every other
        // viewer's map.
        for (Map<UUID, String> map : SENT_TAB_NAMES.values()) map.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p) {
        if (p.f_19797_ >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.m_20148_());
        return GRACE_PASSED.contains(p.m_20148_());
    }

    /**
     * Discards every display and forgets all tab state; rows already decorated on clients are not
     * reset here.
     */
    public static void clearAll() {
        for (OverheadEntry e : OVERHEADS.values()) if (!e.display.m_213877_()) e.display.m_146870_();
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount() { return OVERHEADS.size(); }

    // ----- Overhead name tags --------------------------------------------------

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now) {
        // A missing text setter disables the feature outright, since a display could never show
        // any status.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;
        if (!enabled) {
            if (!OVERHEADS.isEmpty()) {
                for (OverheadEntry e : OVERHEADS.values()) if (!e.display.m_213877_()) e.display.m_146870_();
                OVERHEADS.clear();
            }
            return;
        }
        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        Set<UUID> onlineIds = new HashSet<>(players.size());
        for (ServerPlayer target : players) {
            UUID id = target.m_20148_();
            onlineIds.add(id);
            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.m_5647_();
            // Only NEVER rules out the display for everyone; the other visibility rules are
            // applied per viewer further down.
            boolean teamAllowsAny = targetTeam == null || targetTeam.m_7470_() != Team.Visibility.NEVER;
            // No display without a status, when the team never shows name tags, or when the
            // target is dead, spectating, invisible, sneaking or carrying passengers.
            boolean show = !status.isNone() && teamAllowsAny
                    && target.m_6084_() && !target.m_5833_() && !target.m_20145_() && !target.m_20163_() && !target.m_20160_();
            OverheadEntry entry = OVERHEADS.get(id);
            if (show) {
                String text = StatusCommands.describe(defaultLang, status);
                // A fixed distance above the top of the player's bounding box.
                double x = target.m_20185_();
                // For example, a target at y = 64 with height 1.8 gets its display at 66.35.
                double y = target.m_20186_() + target.m_20206_() + 0.55;
                double z = target.m_20189_();
                // A new display is spawned when there is none, when the old one is gone, or when
                // the target is now in another level than its display.
                if (entry == null || entry.display.m_213877_() || entry.display.m_9236_() != target.m_9236_()) {
                    if (entry != null && !entry.display.m_213877_()) entry.display.m_146870_();
                    EntityType<?> type = findTextDisplayType();
                    // With no text_display type registered this returns from the whole pass, so
                    // the remaining players and the offline cleanup below are skipped for this
                    // tick.
                    if (type == null) return;
                    // The unchecked cast holds because findTextDisplayType only returns the type
                    // whose id is text_display.
                    Display.TextDisplay display = new Display.TextDisplay((EntityType<? extends Display.TextDisplay>) type, target.m_9236_());
                    display.m_6034_(x, y, z);
                    display.m_20049_(OVERHEAD_TAG);
                    configureDisplay(display, text);
                    // The display is added to the target's level only after tag and text are set,
                    // so it is configured before it is added.
                    target.m_9236_().m_7967_(display);
                    entry = new OverheadEntry(display, text);
                    OVERHEADS.put(id, entry);
                } else {
                    // Moved every tick to follow the target; text is only re-sent when it differs
                    // from lastText.
                    entry.display.m_6034_(x, y, z);
                    if (!text.equals(entry.lastText)) {
                        entry.lastText = text;
                        setDisplayText(entry.display, text);
                    }
                }
                // Remove the display for the target themself, for mod clients, and for viewers
                // the target's team hides the name tag from.
                boolean respawn = false;
                for (ServerPlayer viewer : players) {
                    boolean teamHide = !canViewerSeeNameTag(targetTeam, viewer.m_5647_());
                    boolean hide = viewer == target || relay.hasMod(viewer.m_20148_())
                            || teamHide;
                    if (hide && teamHide && viewer.m_9236_() == target.m_9236_()) {
                        entry.teamHiddenFrom.add(viewer.m_20148_());
                    } else if (!hide && entry.teamHiddenFrom.remove(viewer.m_20148_())) {
                        respawn = true;
                    }
                    // hiddenFrom.add returns false for a viewer already handled, so each viewer
                    // gets at most one removal packet until the set is cleared. Viewers in another
                    // level are skipped and not recorded, so they are handled once they share the
                    // target's level.
                    if (hide && viewer.m_9236_() == target.m_9236_() && entry.hiddenFrom.add(viewer.m_20148_())) {
                        viewer.f_8906_.m_141995_(new ClientboundRemoveEntitiesPacket(entry.display.m_19879_()));
                    }
                }
                // A viewer the team rule no longer hides the tag from needs the display again, so
                // it is replaced by a fresh one on the next pass.
                if (respawn) {
                    if (!entry.display.m_213877_()) entry.display.m_146870_();
                    OVERHEADS.remove(id);
                }
            } else if (entry != null) {
                if (!entry.display.m_213877_()) entry.display.m_146870_();
                // Dropping the entry when the status clears or the target becomes hidden means a
                // fresh display and fresh hiddenFrom set are made when it shows again.
                OVERHEADS.remove(id);
            }
        }
        // Remove the displays of players no longer online.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, OverheadEntry> me = it.next();
            if (!onlineIds.contains(me.getKey())) {
                if (!me.getValue().display.m_213877_()) me.getValue().display.m_146870_();
                it.remove();
            }
        }
    }

    /**
     * Finds tagged overhead displays near each player and removes those {@link #OVERHEADS}
     * no longer contains.
     */
    private static void purgeOrphansAround(List<ServerPlayer> players) {
        // With no players there are no areas to search.
        if (players.isEmpty()) return;
        // Every display still referenced by OVERHEADS is excluded, so only tagged displays left
        // behind, for example by a crash or an unload, are removed.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);
        List<Entity> orphans = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Searches each player's bounding box grown by 24 blocks in each direction within that
            // player's level; displays far from every player are not found.
            List<Entity> nearby = p.m_9236_().m_6249_(null, p.m_20191_().m_82400_(24.0),
                    entity -> entity != null && !active.contains(entity) && !entity.m_213877_()
                            && entity.m_20137_(OVERHEAD_TAG));
            orphans.addAll(nearby);
        }
        // Orphans are gathered first and removed afterwards; the second removal check covers an
        // orphan found near two players and listed twice.
        for (Entity orphan : orphans) if (!orphan.m_213877_()) orphan.m_146870_();
    }

    /** Whether {@code viewerTeam} may see a name tag of a player in {@code targetTeam},
     *  per the target team's name-tag visibility rule. */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam) {
        // A target with no team has no rule, so every viewer may see its tag.
        if (targetTeam == null) return true;
        Team.Visibility vis = targetTeam.m_7470_();
        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;
        // A viewer with no team sees the tag, as a vanilla client shows it.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.m_83536_(viewerTeam);
        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;
        // Any other visibility value is treated as showing the tag.
        return true;
    }

    // ----- Tab-list names ------------------------------------------------------

    /**
     * Viewers without the mod (past the join grace period, with the feature enabled) get each
     * target's tab name with the status appended, in the viewer's language; a row is only
     * re-sent when its status text changes. Every other viewer has any rows previously
     * decorated for it reset to the default name.
     */
    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now) {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);
        for (ServerPlayer viewer : players) {
            UUID viewerId = viewer.m_20148_();
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer)) {
                // Removing the viewer's map ensures the reset is sent once; only targets still
                // online that had a decorated row are reset.
                Map<UUID, String> prevMap = SENT_TAB_NAMES.remove(viewerId);
                if (prevMap != null && !prevMap.isEmpty()) for (ServerPlayer target : players) {
                    if (prevMap.containsKey(target.m_20148_())) sendTabDisplayName(viewer, target, null);
                }
                continue;
            }

            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);
            // A viewer with no reported language sees statuses in the server's default language.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;
            for (ServerPlayer target : players) {
                UUID targetId = target.m_20148_();
                // Targets invisible to this viewer, or spectating, show no status.
                boolean hidden = (target != viewer && target.m_20177_(viewer)) || target.m_5833_();
                // A hidden target is treated as having no status, which clears any suffix sent
                // earlier.
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
                // An empty string stands for an undecorated row, so a target with no status and
                // nothing sent earlier is skipped without a packet.
                String prev = viewerMap.getOrDefault(targetId, "");
                if (desc.equals(prev)) continue;
                if (desc.isEmpty()) {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                    continue;
                }
                viewerMap.put(targetId, desc);
                // The base is the target's own tab-list name when set, otherwise its name
                // formatted by its team. For example, a name Alex with status text AFK becomes
                // Alex [AFK], the suffix in gray.
                Component base = target.m_8957_()!=null?target.m_8957_(): PlayerTeam.m_83348_(target.m_5647_(), target.m_7755_());
                Component decorated = base.m_6881_().m_7220_(Component.m_237113_(" [" + desc + "]")
                        .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131138_(TAB_INSERTION_TAG)));
                sendTabDisplayName(viewer, target, decorated);
            }
        }
    }

    // ----- TAB entry display name (narrow, reflective edit) --------------------

    /**
     * Sends {@code viewer} a display-name update for {@code target}'s tab row. With
     * {@code customName == null} the packet is sent as built; otherwise its entry is replaced by
     * a copy carrying {@code customName}. Failures are ignored.
     */
    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName) {
        try {
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);
            // When the entries field was not found or the packet has no entry, the packet goes out
            // undecorated; for a decorated update this shows the default name rather than failing.
            if (customName != null && PACKET_ENTRIES != null && !pkt.m_246778_().isEmpty()) {
                Object oldEntry = pkt.m_246778_().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);
                // The whole entry list is replaced with a one-item list holding the rebuilt entry.
                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }
            // A reflective or runtime failure anywhere above skips the send altogether.
            viewer.f_8906_.m_141995_(pkt);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Copies a packet entry record with its {@link Component} component replaced by
     *  {@code displayName}, through the record's canonical constructor; returns null if the
     *  entry is not a record. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException {
        // getRecordComponents returns null for classes that are not records.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Matches only components declared exactly as Component; every such component is
            // replaced, any other is read through its accessor.
            if (types[i] == Component.class) {
                args[i] = displayName;
            } else {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }
        // A record's canonical constructor takes the component types in declaration order, so the
        // types array built above selects it.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    // ----- Display configuration (reflective) ---------------------------------

    /** The {@code void (BillboardConstraints)} setter of {@link Display}, found by signature. */
    private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);

    /** The {@code void (Component)} setter of {@link Display.TextDisplay}, found by signature. */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);

    private static void configureDisplay(Display.TextDisplay display, String text) {
        try {
            // CENTER billboarding makes the text turn to face each viewer; a missing or failing
            // setter leaves the default in place.
            if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text) {
        try {
            // The text is always wrapped in a gray literal component, matching the tab-list
            // suffix.
            if (SET_TEXT != null) SET_TEXT.invoke(display, Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    // ----- Reflection setup ---------------------------------------------------

    private static Method findMethod(Class<?> owner, Class<?> paramType) {
        // getDeclaredMethods returns methods in no fixed order and excludes inherited ones, so the
        // match comes from the owner class alone and, if several fit, which one is picked is not
        // fixed.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static EntityType<?> findTextDisplayType() {
        // Scans the whole registry on every spawn, comparing each type's id with text_display.
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if ("text_display".equals(type.m_147048_())) return type;
        }
        return null;
    }

    /**
     * Initialised at class load after the other static fields; null leaves tab names undecorated
     * while resets still work.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** The first {@code java.util.List} field of {@code ClientboundPlayerInfoUpdatePacket}, holding its entries. */
    private static Field findEntriesField() {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
            // Matches a field declared exactly as List, so the first such field in declaration
            // lookup order is assumed to hold the entries.
            if (f.getType() == List.class) { f.setAccessible(true); return f;
            }
        }
        return null;
    }
}
