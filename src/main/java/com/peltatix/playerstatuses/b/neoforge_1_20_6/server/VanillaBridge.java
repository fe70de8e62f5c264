/*
 * Shows each player's status to clients without the mod, as a floating text display above the
 * player and as a gray suffix on their tab list name. tick runs every server tick: it first checks
 * whether any eligible player lacks the mod, then updates overheads and tab names, then does
 * periodic cleanup on a shared counter. State lives in static maps keyed by UUID, so removePlayer
 * and clearAll must be called on disconnect and shutdown to drop displays and cached tab text.
 * Text setters, billboard mode and the packet entry list are reached through reflection; when a
 * lookup fails, that step is skipped.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.server;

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
 * Server-side bridge that shows player statuses to players without the mod.
 *
 * <p>Two independent views are provided, gated on the server-wide
 * {@link ServerSettings}:</p>
 * <ul>
 *   <li><b>Overhead text</b> &mdash; each player with a status gets a
 *   {@link Display.TextDisplay} placed above them. The display is removed
 *   per viewer for the owner, for viewers running the mod, and for viewers
 *   whose team rules hide the owner's name tag.</li>
 *   <li><b>Tab list</b> &mdash; the status is appended to the player's name
 *   in the tab list of players without the mod, using single-entry
 *   display-name updates.</li>
 * </ul>
 */
public final class VanillaBridge
{
  /**
   * Marks every display this class spawns, so that purgeOrphansAround can find displays that are
   * no longer tracked in OVERHEADS.
   */
  public static final String OVERHEAD_TAG = "playerstatuses.overhead";

  /**
   * Insertion string set on the status suffix appended to tab list names.
   */
  private static final String TAB_INSERTION_TAG = "playerstatuses";

  /**
   * Players are not serviced until they have been online for this many ticks.
   */
  private static final int JOIN_GRACE_TICKS = 20;

  /**
   * Looked up once when the class loads and null if not found; a null SET_TEXT turns overhead
   * displays off entirely in tickOverheads.
   */
  private static final Method SET_TEXT = findMethod(Display.TextDisplay.class, Component.class);
  private static final Method SET_BILLBOARD = findMethod(Display.class, Display.BillboardConstraints.class);
  private static final Field PACKET_ENTRIES = findEntriesField();

  /**
   * One spawned display per status owner, with the last text sent to it so unchanged text is not
   * set again.
   */
  private static final class OverheadEntry
  {
    final Display.TextDisplay display;
    String lastText;
    /** Viewers who have been sent a remove-entity for this display. */
    final Set<UUID> hiddenFrom = new HashSet<>();
    /** Every viewer who has been sent a remove-entity for this display since it was spawned. */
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
  /** Tab entries we have decorated: viewer -> target -> the status text currently on the wire. */
  private static final Map<UUID, Map<UUID, String>> SENT_TAB_NAMES = new HashMap<>();
  /** Players past the join grace; kept across respawns, which reset tickCount. */
  private static final Set<UUID> GRACE_PASSED = new HashSet<>();
  /**
   * Counts calls to tick and drives the 20-tick and 100-tick periodic tasks.
   */
  private static int tickCounter;

  private VanillaBridge() {
  }

  /**
   * Called once per server tick.
   */
  public static void tick(MinecraftServer server, StatusServer core, long now)
  {
    List<ServerPlayer> players = server.getPlayerList().getPlayers();
    StatusRelay relay = core.relay();
    ServerSettings settings = core.settings();

    // True only if some player without the mod has been online for at least JOIN_GRACE_TICKS; if
    // none is, overheads are torn down because nobody would see them.
    boolean hasVanillaViewer = false;
    for (ServerPlayer p : players) {
      if (pastJoinGrace(p) && !relay.hasMod(p.getUUID())) {
        hasVanillaViewer = true;
      }
    }

    tickOverheads(players, relay, settings, hasVanillaViewer, now);
    tickTabList(players, relay, settings, now);

    int count = ++tickCounter;

    // Runs every 20th tick, so each hidden viewer is sent at most one remove packet per display
    // per second.
    if (count % 20 == 0) {
      // Periodically allow the remove packets to be sent again, in case the
      // display was re-sent to a viewer who should not see it.
      for (OverheadEntry e : OVERHEADS.values()) {
        e.hiddenFrom.clear();
      }
    }

    // Runs on ticks 1, 101, 201 and so on, so the first purge happens on the first tick after
    // start.
    if (count % 100 == 1) {
      purgeOrphansAround(players);
    }
  }

  /**
   * Clears the player both as a display owner and as a viewer, in the overhead and the tab maps,
   * so a rejoin starts with no cached state.
   */
  public static void removePlayer(UUID playerId)
  {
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
  private static boolean pastJoinGrace(ServerPlayer p)
  {
    if (p.tickCount >= JOIN_GRACE_TICKS) GRACE_PASSED.add(p.getUUID());
    return GRACE_PASSED.contains(p.getUUID());
  }

  /**
   * Discards every tracked display and forgets all tab text without sending any reset packets to
   * viewers.
   */
  public static void clearAll()
  {
    for (OverheadEntry entry : OVERHEADS.values()) {
      if (!entry.display.isRemoved()) {
        entry.display.discard();
      }
    }

    OVERHEADS.clear();
    SENT_TAB_NAMES.clear();
    GRACE_PASSED.clear();
  }

  public static int activeOverheadCount()
  {
    return OVERHEADS.size();
  }

  // <editor-fold desc="Overhead text displays">

  private static void tickOverheads(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings,
          boolean hasVanillaViewer, long now)
  {
    // Any failed condition removes all displays, so turning the setting off or losing the last
    // vanilla viewer cleans up within one tick.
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

    // One display is shared by all viewers, so its text uses the server default language rather
    // than each viewer's language.
    String defaultLang = settings.get(ServerSettings.LANGUAGE);
    Set<UUID> onlineIds = new HashSet<>(players.size());

    for (ServerPlayer target : players) {
      UUID id = target.getUUID();
      onlineIds.add(id);

      PlayerStatus status = relay.current(id, now);
      Team targetTeam = target.getTeam();
      // A team that never shows name tags hides the status as well.
      boolean teamAllowsAny = targetTeam == null || targetTeam.getNameTagVisibility() != Team.Visibility.NEVER;
      // A status is drawn only for a living, visible, non-spectating, non-sneaking player who is
      // not carrying a passenger; in every other case any existing display is discarded and
      // rebuilt later.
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
      // Places the text just above the head. For example, a player standing at y 64 with a 1.8
      // block hitbox gets a display at 64 + 1.8 + 0.55 = 66.35.
      double y = target.getY() + target.getBbHeight() + 0.55D;
      double z = target.getZ();

      // A new display is needed when none exists, when something else removed it, or when the
      // owner moved to another level, since the old entity cannot follow across levels.
      if (entry == null || entry.display.isRemoved() || entry.display.level() != target.level()) {
        if (entry != null && !entry.display.isRemoved()) {
          entry.display.discard();
        }

        EntityType<?> type = findTextDisplayType();

        if (type == null) {
          // Without the text display type the rest of this tick is abandoned, including the
          // offline cleanup below.
          return;
        }

        Display.TextDisplay display = new Display.TextDisplay((EntityType) type, (Level) target.level());
        display.setPos(x, y, z);
        display.addTag(OVERHEAD_TAG);
        configureDisplay(display, text);
        target.level().addFreshEntity(display);

        entry = new OverheadEntry(display, text);
        OVERHEADS.put(id, entry);
      } else {
        // Position moves every tick, but the text is set again only when the described status has
        // changed.
        entry.display.setPos(x, y, z);

        if (!text.equals(entry.lastText)) {
          entry.lastText = text;
          setDisplayText(entry.display, text);
        }
      }

      for (ServerPlayer viewer : players) {
        // The owner, players with the mod (who draw the status themselves) and players barred by
        // team rules all get the entity removed on their client only; the server entity remains.
        boolean hide = viewer == target
                || relay.hasMod(viewer.getUUID())
                || !canViewerSeeNameTag(targetTeam, viewer.getTeam());

        // hiddenFrom.add returns false once a packet has been sent, so the remove goes out once
        // per viewer until the set is cleared every 20 ticks. Only viewers in the same level are
        // handled.
        if (hide && viewer.level() == target.level() && entry.hiddenFrom.add(viewer.getUUID())) {
          entry.removedFor.add(viewer.getUUID());
          viewer.connection.send(new ClientboundRemoveEntitiesPacket(new int[]{entry.display.getId()}));
        } else if (!hide && entry.removedFor.contains(viewer.getUUID())) {
          // The tracker will not send this display to that viewer again, so it is discarded and
          // rebuilt next tick; hidden viewers then get the remove again.
          entry.display.discard();
          break;
        }
      }
    }

    // Drops displays whose owner is no longer in the player list, so OVERHEADS never keeps entries
    // for offline players.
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
   * Discards any tagged overhead display near a player that is not tracked in
   * {@link #OVERHEADS}. Only displays near currently present players are
   * checked.
   */
  private static void purgeOrphansAround(List<ServerPlayer> players)
  {
    if (players.isEmpty()) {
      return;
    }

    // Identity set of the displays that are still tracked; everything else carrying the tag near a
    // player counts as an orphan.
    Set<Entity> active = new HashSet<>(OVERHEADS.size());

    for (OverheadEntry e : OVERHEADS.values()) {
      active.add(e.display);
    }

    List<Entity> orphans = new ArrayList<>();

    for (ServerPlayer p : players) {
      // Searches 24 blocks around each player. removeTag returns true only when the tag was
      // present, so it selects tagged entities and strips the tag from them as it matches.
      List<Entity> nearby = p.level().getEntities((Entity) null, p.getBoundingBox().inflate(24.0D),
              entity -> entity != null && !active.contains(entity) && !entity.isRemoved() && entity.removeTag(OVERHEAD_TAG));
      orphans.addAll(nearby);
    }

    // Discarding happens after all searches so the level entity lists are not changed while they
    // are being queried.
    for (Entity orphan : orphans) {
      if (!orphan.isRemoved()) {
        orphan.discard();
      }
    }
  }

  /**
   * Whether a viewer in {@code viewerTeam} may see the name tag of a player in
   * {@code targetTeam}, according to the target team's name tag visibility.
   * Players with no team always show their tag.
   */
  private static boolean canViewerSeeNameTag(Team targetTeam, Team viewerTeam)
  {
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

    // Any visibility value not handled above is treated as visible.
    return true;
  }

  // </editor-fold>

  // <editor-fold desc="Tab list decoration">

  private static void tickTabList(List<ServerPlayer> players, StatusRelay relay, ServerSettings settings, long now)
  {
    boolean enabled = settings.get(ServerSettings.VANILLA_TAB_LIST);
    String fallbackLang = settings.get(ServerSettings.LANGUAGE);

    for (ServerPlayer viewer : players) {
      UUID viewerId = viewer.getUUID();

      // A viewer who should not see decorations (setting off, mod installed, or still in the join
      // grace) has their cached entries removed, and each decorated target still online is reset
      // to its plain name.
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
      // Tab text is localised per viewer, falling back to the server language when the client
      // language is unknown or empty.
      String viewerLang = PlayerLanguage.of(viewer);

      if (viewerLang == null || viewerLang.isEmpty()) {
        viewerLang = fallbackLang;
      }

      for (ServerPlayer target : players) {
        UUID targetId = target.getUUID();
        // A target invisible to this viewer, or any spectator, is treated as having no status, so
        // an existing suffix is removed.
        boolean hidden = (target != viewer && target.isInvisibleTo(viewer)) || target.isSpectator();
        PlayerStatus status = hidden ? PlayerStatus.NONE : relay.current(targetId, now);
        String desc = status.isNone() ? "" : StatusCommands.describe(viewerLang, status);
        String prev = viewerMap.getOrDefault(targetId, "");

        // Comparing against the cached text sends packets only on change; a target never decorated
        // caches as empty, so a target with no status sends nothing.
        if (desc.equals(prev)) {
          continue;
        }

        if (desc.isEmpty()) {
          viewerMap.remove(targetId);
          sendTabDisplayName(viewer, target, null);
        } else {
          viewerMap.put(targetId, desc);
          // Starts from the target's own tab name, or from the team-formatted name when none is
          // set, so team prefix and colour stay in front of the suffix.
          Component base = target.getTabListDisplayName();

          if (base == null) {
            base = PlayerTeam.formatNameForTeam(target.getTeam(), target.getName());
          }

          // For example, a status described as Away produces the name followed by " [Away]" in
          // gray.
          Component decorated = base.copy().append(Component
                  .literal(" [" + desc + "]").withStyle(s -> s.withColor(ChatFormatting.GRAY)
                  .withInsertion(TAB_INSERTION_TAG)));
          sendTabDisplayName(viewer, target, decorated);
        }
      }
    }
  }

  /**
   * Sets center billboard mode when that setter was found so the text faces each viewer, then sets
   * the text.
   */
  private static void configureDisplay(Display.TextDisplay display, String text)
  {
    try {
      if (SET_BILLBOARD != null) {
        SET_BILLBOARD.invoke(display, Display.BillboardConstraints.CENTER);
      }
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // The billboard mode is optional; the text is still set below.
    }

    setDisplayText(display, text);
  }

  /**
   * Failures are ignored, leaving the display with whatever text it had before.
   */
  private static void setDisplayText(Display.TextDisplay display, String text)
  {
    try {
      if (SET_TEXT != null) {
        SET_TEXT.invoke(display, Component.literal(text).withStyle(ChatFormatting.GRAY));
      }
    } catch (ReflectiveOperationException | RuntimeException ignored) {
    }
  }

  /**
   * With a null customName the packet is sent as built from the target, which clears the suffix on
   * that viewer's client.
   */
  private static void sendTabDisplayName(ServerPlayer viewer, ServerPlayer target, Component customName)
  {
    try {
      ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(
              ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target);

      // The entry is replaced only when a name is given, the list field was found and the packet
      // has an entry; otherwise the unmodified packet is still sent.
      if (customName != null && PACKET_ENTRIES != null && !pkt.entries().isEmpty()) {
        Object oldEntry = pkt.entries().get(0);
        Object newEntry = withDisplayName(oldEntry, customName);

        if (newEntry != null) {
          // A single-element list is written because the packet was built for exactly one player.
          PACKET_ENTRIES.set(pkt, Collections.singletonList(newEntry));
        }
      }

      viewer.connection.send(pkt);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
    }
  }

  /**
   * Reflectively rebuilds a record player-info entry with a replaced display
   * name. Returns null if the entry is not a record.
   */
  private static Object withDisplayName(Object entry, Component displayName) throws ReflectiveOperationException
  {
    // Returns null for a non-record entry, and the caller then sends the packet unchanged.
    RecordComponent[] components = entry.getClass().getRecordComponents();

    if (components == null) {
      return null;
    }

    Class<?>[] types = new Class<?>[components.length];
    Object[] args = new Object[components.length];

    for (int i = 0; i < components.length; i++) {
      types[i] = components[i].getType();

      // Every component of type Component is set to the new name; all other values are copied from
      // the old entry through their accessors.
      if (types[i] == Component.class) {
        args[i] = displayName;
      } else {
        Method accessor = components[i].getAccessor();
        accessor.setAccessible(true);
        args[i] = accessor.invoke(entry);
      }
    }

    // The constructor is found from the component types in declaration order, which for a record
    // is its canonical constructor.
    Constructor<?> ctor = entry.getClass().getDeclaredConstructor(types);
    ctor.setAccessible(true);
    return ctor.newInstance(args);
  }

  // </editor-fold>

  // <editor-fold desc="Reflective discovery">

  private static Method findMethod(Class<?> owner, Class<?> paramType)
  {
    // Returns the first declared void method with exactly one parameter of the given type, made
    // accessible, or null when none matches.
    for (Method m : owner.getDeclaredMethods()) {
      if (m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == paramType) {
        m.setAccessible(true);
        return m;
      }
    }

    return null;
  }

  private static EntityType<?> findTextDisplayType()
  {
    // Scans the whole entity registry on each call; it is only called when a display has to be
    // created.
    for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
      if ("text_display".equals(type.toShortString())) {
        return type;
      }
    }

    return null;
  }

  /** Takes the first {@code List} field of {@link ClientboundPlayerInfoUpdatePacket} as the entry list. */
  private static Field findEntriesField()
  {
    // Returns null when no List field exists, in which case tab suffixes are never applied but
    // reset packets still go out.
    for (Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
      if (f.getType() == List.class) {
        f.setAccessible(true);
        return f;
      }
    }

    return null;
  }

  // </editor-fold>
}
