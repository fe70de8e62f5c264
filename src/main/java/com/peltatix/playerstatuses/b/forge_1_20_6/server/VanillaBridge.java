/*
 * Mirrors player statuses to clients that lack the mod, using only vanilla entities and packets.
 * Each call to tick first checks whether any mod-less player has been online past the grace
 * period, then refreshes floating text displays above players (tickOverheads) and per-viewer tab
 * names (tickTabList). State lives in static maps keyed by player UUID: OVERHEADS holds spawned
 * display entities, and SENT_TAB_NAMES holds what each viewer was last sent. removePlayer drops
 * one player's share of this state and clearAll drops all of it. The reflective lookups run once
 * at class load, and each result is null-checked before use.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.server;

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

/**
 * Server-side status display for players WITHOUT the client mod.
 *
 * <ul>
 *   <li><b>Overhead:</b> a {@link Display.TextDisplay} kept above each player with a status. It is
 *       hidden with {@code ClientboundRemoveEntitiesPacket} from the player it belongs to, from
 *       players with the mod, and from viewers whose team rules would hide the name tag.</li>
 *   <li><b>Tab list:</b> per-viewer display names with the status appended in gray, sent through
 *       {@code ClientboundPlayerInfoUpdatePacket}.</li>
 * </ul>
 *
 * <p>Setters and packet fields are resolved reflectively, so a missing symbol disables the
 * affected part instead of crashing the server.
 */
public final class VanillaBridge
{
    /** Tag carried by every overhead display entity this class spawns. */
    public static final String OVERHEAD_TAG = "playerstatuses.overhead";

    /** Insertion marker on the status suffix of tab entries. */
    private static final String TAB_INSERTION_TAG = "playerstatuses";

    /** Players younger than this neither count as vanilla viewers nor get tab content. */
    private static final int JOIN_GRACE_TICKS = 20;

    /** Per-viewer tab cache, so no packet is ever sent twice for an unchanged status. */
    private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
    /** Players past the join grace; kept across respawns, which reset tickCount. */
    private static final Set<UUID> GRACE_PASSED = new HashSet<>();

    /**
     * Resolved once at class load as the first void one-argument method of TextDisplay that takes
     * a Component, and used as the text setter; null turns overheads off in tickOverheads.
     */
    private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
    /**
     * Same lookup on Display for a BillboardConstraints argument; null only leaves the entity's
     * default billboard.
     */
    private static final Method SET_BILLBOARD =
        findMethod(Display.class, Display.BillboardConstraints.class);
    /**
     * First List-typed field of the info-update packet, overwritten in sendTabDisplayName to swap
     * in a renamed entry; null means tab names are sent undecorated.
     */
    private static final Field PACKET_ENTRIES = findEntriesField();

    /** Overhead display entity of one observed player and the text last set on it. */
    private static final class OverheadEntry
    {
        final Display.TextDisplay display;
        /**
         * Compared each tick so the reflective setter runs only when the description changes.
         */
        String lastText;

        /** Viewers that have been sent a remove packet for this display. */
        final Set<UUID> hiddenFrom = new HashSet<>();
        /** Viewers sent a remove for this display since it was spawned; kept across the clears. */
        final Set<UUID> removedFor = new HashSet<>();

        OverheadEntry(Display.TextDisplay display, String lastText)
        {
            this.display = display;
            this.lastText = lastText;
        }
    }

    /**
     * Keyed by the UUID of the player the display floats above, not by viewer.
     */
    private static final Map<UUID, OverheadEntry> OVERHEADS = new HashMap<>();

    /**
     * Counts tick calls and drives the 20-tick and 100-tick schedules in tick.
     */
    private static int tickCounter;

    private VanillaBridge() {}

    public static void tick(MinecraftServer server, StatusServer core, long now)
    {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        StatusRelay relay = core.relay();
        ServerSettings settings = core.settings();

        // Overheads are only needed while some player without the mod is past the join grace period.
        boolean hasVanillaViewer = players.stream().anyMatch(p -> pastJoinGrace(p) && !relay.hasMod(p.getUUID()));

        tickOverheads(players, relay, settings, hasVanillaViewer, now);
        tickTabList(players, relay, settings, now);

        // Example: counts 20, 40 and 60 clear the hide sets, and counts 1, 101 and 201 purge
        // orphans, so a purge already runs on the very first call.
        int count = ++tickCounter;

        // Every 20 ticks the hide packets are sent again.
        if (count % 20 == 0)
        {
            // hiddenFrom.add in tickOverheads lets a remove packet go out only once per viewer.
            // Clearing the sets sends every hide packet again, so a client that was sent the
            // entity again, for instance on re-entering tracking range, loses it within 20 ticks.
            for (OverheadEntry e : OVERHEADS.values()) e.hiddenFrom.clear();
        }

        // Now and then remove tagged displays near players that the map no longer tracks.
        if (count % 100 == 1) purgeOrphansAround(players);
    }

    public static void removePlayer(UUID playerId)
    {
        // Treats the player as a target: the display above them is dropped from the map and
        // discarded.
        OverheadEntry entry = OVERHEADS.remove(playerId);
        if (entry != null && !entry.display.isRemoved()) entry.display.discard();
        // Treats the player as a viewer: it is forgotten in every other display's hide set and in
        // every tab cache, so a rejoin starts fresh.
        for (OverheadEntry e : OVERHEADS.values()) {
            e.hiddenFrom.remove(playerId);
            e.removedFor.remove(playerId);
        }

        SENT_TAB_NAMES.remove(playerId);
        GRACE_PASSED.remove(playerId);
        for (Map<UUID, String> m : SENT_TAB_NAMES.values()) m.remove(playerId);
    }

    /** Whether the player has been online past the grace period at some point since joining. */
    private static boolean pastJoinGrace(ServerPlayer p)
    {
        if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
        return GRACE_PASSED.contains(p.getUUID());
    }

    /** Removes every overhead display and forgets all sent tab names. */
    public static void clearAll()
    {
        for (OverheadEntry entry : OVERHEADS.values())
        {
            if (!entry.display.isRemoved()) entry.display.discard();
        }
        OVERHEADS.clear();
        SENT_TAB_NAMES.clear();
        GRACE_PASSED.clear();
    }

    public static int activeOverheadCount()
    {
        return OVERHEADS.size();
    }

    private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
                                      boolean hasVanillaViewer, long now)
    {
        // Overheads need the setting on, a mod-less viewer past the grace period and a resolved
        // text setter; if any is missing, all displays are discarded so none linger in the world.
        boolean enabled = settings.get(ServerSettings.VANILLA_OVERHEAD) && hasVanillaViewer && SET_TEXT != null;

        if (!enabled)
        {
            if (!OVERHEADS.isEmpty())
            {
                for (OverheadEntry entry : OVERHEADS.values())
                {
                    if (!entry.display.isRemoved()) entry.display.discard();
                }
                OVERHEADS.clear();
            }
            return;
        }

        String defaultLang = settings.get(ServerSettings.LANGUAGE);
        // Collects every online UUID during the loop, so the sweep after it can drop entries of
        // players no longer in the list.
        Set<UUID> onlineIds = new HashSet<>(players.size());

        for (ServerPlayer target : players)
        {
            UUID id = target.getUUID();
            onlineIds.add(id);

            PlayerStatus status = relay.current(id, now);
            Team targetTeam = target.getTeam();
            // Only NEVER rules out every viewer here; per-viewer rules are applied later through
            // canViewerSeeNameTag.
            boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;

            // No overhead for players without a status, whose team never shows name tags, or who
            // are dead, spectating, invisible, sneaking or carrying a passenger.
            boolean show = !status.isNone()
                && teamAllowsAny
                && target.isAlive()
                && !target.isSpectator()
                && !target.isInvisible()
                && !target.isDiscrete()
                && !target.isVehicle();

            OverheadEntry entry = OVERHEADS.get(id);

            if (!show)
            {
                if (entry != null)
                {
                    if (!entry.display.isRemoved()) entry.display.discard();
                    OVERHEADS.remove(id);
                }
                continue;
            }

            // Uses the server's default language because one entity is shared by all viewers,
            // while the tab list uses each viewer's own language.
            String text = StatusCommands.describe(defaultLang, status);

            // Sit just above the nameplate, whatever the model's height.
            double x = target.getX();
            // Example: feet at y 64.0 and a bounding box 1.8 high put the text at 66.35, and a
            // shorter box lowers it.
            double y = target.getY() + target.getBbHeight() + 0.55D;
            double z = target.getZ();

            // A fresh entity is spawned when there is none, when it was removed elsewhere, or when
            // the player changed level, since setPos alone cannot move it to another level.
            if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level())
            {
                if (entry != null && !entry.display.isRemoved()) entry.display.discard();

                EntityType<?> type = findTextDisplayType();

                // Without a text_display type in the registry nothing can be spawned, so the whole
                // pass ends here.
                if (type == null) return;

                // The cast is unchecked because findTextDisplayType matched the type by its short
                // name only.
                Display.TextDisplay display = new Display.TextDisplay((EntityType<Display.TextDisplay>) type, target.level());
                display.setPos(x, y, z);
                // purgeOrphansAround looks for this tag once a display is no longer in the map.
                display.addTag(OVERHEAD_TAG);
                configureDisplay(display, text);
                target.level().addFreshEntity(display);

                entry = new OverheadEntry(display, text);
                OVERHEADS.put(id, entry);
            }
            else
            {
                // Moved every tick so the text follows the player.
                entry.display.setPos(x, y, z);

                if (!text.equals(entry.lastText)) { entry.lastText = text; setDisplayText(entry.display, text); }
            }

            // Hide from the target, from anyone with the mod, and from anyone whose team would not
            // show the tag anyway.
            for (ServerPlayer viewer : players)
            {
                boolean hide = viewer == target
                    || relay.hasMod(viewer.getUUID())
                    || !canViewerSeeNameTag(targetTeam, viewer.getTeam());

                // Remove packets go only to viewers in the same level. hiddenFrom.add returns
                // false for viewers already sent one, which caps sending at one packet per viewer
                // per 20-tick window.
                if (hide && viewer.level() == target.level() && entry.hiddenFrom.add(viewer.getUUID()))
                {
                    entry.removedFor.add(viewer.getUUID());
                    // The entity stays in the world on the server; only this client is told to
                    // drop it.
                    viewer.connection.send(new ClientboundRemoveEntitiesPacket(entry.display.getId()));
                }
                else if (!hide && entry.removedFor.contains(viewer.getUUID()))
                {
                    // The tracker will not send this display to that viewer again, so it is
                    // discarded and rebuilt next tick; hidden viewers then get the remove again.
                    entry.display.discard();
                    break;
                }
            }
        }

        // Sweeps out entries for players not seen in this pass and discards their displays.
        Iterator<Map.Entry<UUID, OverheadEntry>> it = OVERHEADS.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<UUID, OverheadEntry> me = it.next();

            if (!onlineIds.contains(me.getKey()))
            {
                if (!me.getValue().display.isRemoved()) me.getValue().display.discard();
                it.remove();
            }
        }
    }

    /**
     * Deletes entities within 24 blocks of any player that carry {@link #OVERHEAD_TAG} but are not
     * tracked in {@link #OVERHEADS}.
     */
    private static void purgeOrphansAround(List<ServerPlayer> players)
    {
        if (players.isEmpty()) return;

        // Identity set of the displays still in use, so the area query does not delete them.
        Set<Entity> active = new HashSet<>(OVERHEADS.size());
        for (OverheadEntry e : OVERHEADS.values()) active.add(e.display);

        List<Entity> orphans = new ArrayList<>();

        for (ServerPlayer p : players)
        {
            // Searches a box 24 blocks larger than each player's bounding box on every side.
            // removeTag returns true only when the entity had the tag, so it serves as the tag
            // test in this filter.
            List<Entity> found = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0D),
                entity -> entity != null
                    && !active.contains(entity)
                    && !entity.isRemoved()
                    && entity.removeTag(OVERHEAD_TAG)
            );

            // Players standing close together can list the same entity twice; the isRemoved check
            // below skips it the second time.
            orphans.addAll(found);
        }

        for (Entity orphan : orphans)
        {
            if (!orphan.isRemoved()) orphan.discard();
        }
    }

    /** Would a client following these team rules display {@code target}'s nametag to {@code viewer}? */
    private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam)
    {
        // No team means no visibility rule, so the tag is shown.
        if (targetTeam == null) return true;

        Team.Visibility vis = targetTeam.getNameTagVisibility();

        if (vis == Team.Visibility.ALWAYS) return true;
        if (vis == Team.Visibility.NEVER) return false;

        // A viewer with no team sees the tag, as a vanilla client shows it. Example: with
        // HIDE_FOR_OTHER_TEAMS and a teamless viewer this returns true, so the overhead stays.
        if (viewerTeam == null) return true;
        boolean sameTeam = targetTeam.isAlliedTo(viewerTeam);

        if (vis == Team.Visibility.HIDE_FOR_OTHER_TEAMS) return sameTeam;
        if (vis == Team.Visibility.HIDE_FOR_OWN_TEAM) return !sameTeam;

        // Any other rule value is treated as visible.
        return true;
    }

    // ---- tab list ------------------------------------------------------------------------------

    private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now)
    {
        boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
        String fallbackLang = settings.get(ServerSettings.LANGUAGE);

        for (ServerPlayer viewer : players)
        {
            UUID viewerId = viewer.getUUID();

            // Viewers with the mod, viewers still in their first 20 ticks, and all viewers when
            // the setting is off get no decoration, and any decoration they already had is undone.
            if (!enabled || relay.hasMod(viewerId) || !pastJoinGrace(viewer))
            {
                Map<UUID, String> prev = SENT_TAB_NAMES.remove(viewerId);

                if (prev != null && !prev.isEmpty())
                {
                    for (ServerPlayer target : players)
                    {
                        // A null name sends the packet as the server builds it, which restores the
                        // target's normal tab name; only targets still online are reset.
                        if (prev.containsKey(target.getUUID())) sendTabDisplayName(viewer, target, null);
                    }
                }
                continue;
            }

            // Created on a viewer's first decorated tick, and removed again by the branch above,
            // by removePlayer or by clearAll.
            Map<UUID, String> viewerMap = SENT_TAB_NAMES.computeIfAbsent(viewerId, k -> new HashMap<>());
            String viewerLang = PlayerLanguage.of(viewer);

            // Falls back to the server language when the viewer has none.
            if (viewerLang == null || viewerLang.isEmpty()) viewerLang = fallbackLang;

            for (ServerPlayer target : players)
            {
                UUID targetId = target.getUUID();

                // No status for players invisible to this viewer, nor for spectators.
                boolean hidden = (target != viewer && target.isInvisibleTo(viewer)) || target.isSpectator();

                // Hidden targets are treated as having no status, so a decoration already sent is
                // taken back.
                PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
                String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);

                // An empty string means no decoration, so a target that was never decorated and
                // one with no status compare equal and cost no packet. Example: a target enters
                // spectator mode, desc becomes empty while prev holds the text, and one reset is
                // sent.
                String prev = viewerMap.getOrDefault(targetId, "");

                if (desc.equals(prev)) continue;

                if (desc.isEmpty())
                {
                    viewerMap.remove(targetId);
                    sendTabDisplayName(viewer, target, null);
                }
                else
                {
                    viewerMap.put(targetId, desc);

                    // Append the status in gray to the player's usual tab name.
                    Component base = target.getTabListDisplayName();

                    // Without a custom tab name, the team-formatted name is rebuilt so team
                    // prefixes and colors stay.
                    if (base == null) base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());

                    // copy() leaves the target's own component unchanged, and the suffix carries
                    // the insertion marker.
                    Component decorated = base.copy().append(Component.literal(" [" + desc + "]")
                        .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.GRAY)
                            .withInsertion(TAB_INSERTION_TAG)));

                    sendTabDisplayName(viewer, target, decorated);
                }
            }
        }
    }

    // ---- text display --------------------------------------------------------------------------

    private static void configureDisplay(Display.TextDisplay display, String text)
    {
        try
        {
            // CENTER makes the text turn to face each viewer.
            if (SET_BILLBOARD != null) SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
        }
        catch (ReflectiveOperationException | RuntimeException e) { /* default billboard is fine */ }

        setDisplayText(display, text);
    }

    private static void setDisplayText(Display.TextDisplay display, String text)
    {
        try
        {
            // Plain gray, to match the tab-list line.
            if (SET_TEXT != null) SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
        }
        catch (ReflectiveOperationException | RuntimeException e) { /* leave whatever text was there */ }
    }

    private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName)
    {
        try
        {
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);

            // Only the first entry is replaced because the packet was built for one target. With
            // no custom name, no entries field or a non-record entry, the packet goes out
            // unchanged.
            if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty())
            {
                Object oldEntry = pkt.entries().get(0);
                Object newEntry = withDisplayName(oldEntry, customName);

                if (newEntry != null) PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
            }

            // Sent to this viewer only, so each viewer can see the status in their own language.
            viewer.connection.send(pkt);
        }
        catch (ReflectiveOperationException | RuntimeException e) { /* nothing is sent on error */ }
    }

    /** Rebuild the packet entry record with every Component-typed field replaced, via the canonical constructor. */
    private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException
    {
        // Returns null for a non-record entry, which leaves the packet as built.
        RecordComponent[] components = entry.getClass().getRecordComponents();
        if (components == null) return null;

        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];

        for (int i = 0; i < components.length; i++)
        {
            types[i] = components[i].getType();

            // Compared by exact class, so fields typed as a Component subtype are copied, not
            // replaced.
            if (types[i] == Component.class)
            {
                args[i] = displayName;
            }
            else
            {
                Method accessor = components[i].getAccessor();
                accessor.setAccessible(true);
                args[i] = accessor.invoke(entry);
            }
        }

        // The canonical constructor takes the component types in declaration order, which is the
        // order collected above.
        Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);

        return ctor.newInstance(args);
    }

    private static Method findMethod(Class<?> owner, Class<?> paramType)
    {
        for (Method m : owner.getDeclaredMethods())
        {
            // Takes the first match in getDeclaredMethods' unspecified order; inherited methods
            // are not searched.
            if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType)
            {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static EntityType<?> findTextDisplayType()
    {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE)
        {
            // Matches the type by its short name, scanning the whole entity registry on each
            // spawn.
            if ("text_display".equals(type.toShortString())) return type;
        }
        return null;
    }

    private static Field findEntriesField()
    {
        for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields())
        {
            // Takes the first List field declared on the packet class; inherited fields are not
            // searched.
            if (f.getType() == List.class)
            {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
