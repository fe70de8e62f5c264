/*
 * Tracks, per player UUID, the last observed pose, the last time the player showed life and the
 * container kind they have open, and turns that into an activity plus an AFK flag for the relay.
 * Sources feed samples through onPose, onHeadPose, onActed and setOpenContainer. Each of these
 * creates the player's state on first use and tells the relay when the sample counts as acting.
 * updatePlayer later reads that state and reports it. Entries live in a concurrent map, each
 * guarded by its own monitor, and relay calls are always made after that lock is released. The
 * static helpers classify inventory type names, recognise the AFK command and cut the tab marker
 * off display names.
 */
package com.peltatix.playerstatuses;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Server-side status for players who do not run the mod. The server works from
 * what it can observe itself: which container a player has opened and when the
 * player last moved or acted. From those two signals come the AFK status and the
 * container activity.
 *
 * <p>Containers are classified from the platform's own inventory type
 * ({@link #fromBukkitInventoryType}). AFK is a timeout on the last sign of life,
 * evaluated per player in {@link #updatePlayer}.
 */
public final class ServerDetector {

    /**
     * Marks the end of a display name in the tab list; everything from the marker
     * on is removed by {@link #stripTabMarker}.
     */
    public static final String TAB_MARKER = "§r§8§r";

    /**
     * Mutable per-player record; every read and write in this class happens inside synchronized on
     * the instance, so pose, timestamp and container are always seen together.
     */
    private static final class PlayerState {
        /** Last observed pose, NaN until the first sample arrived. */
        double x = Double.NaN, y = Double.NaN, z = Double.NaN;
        /**
         * onHeadPose uses a NaN yaw as its own first-sample test and fills only yaw and pitch, so
         * x can still be NaN afterwards; the next onPose then takes the baseline branch, resetting
         * lastActedAt without notifying the relay.
         */
        float yaw = Float.NaN, pitch = Float.NaN;
        /** Last time the player showed life: movement, action or a container change. */
        long lastActedAt;
        Activity openContainer = Activity.NONE;

        /**
         * The idle clock starts when the state is created, so a player whose first sample arrives
         * at time T can only become AFK a full threshold after T.
         */
        PlayerState(long now) {
            this.lastActedAt = now;
        }
    }

    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();

    /**
     * Records a position sample. The first sample only starts the clock; later ones
     * count as acting when position or look changed beyond a small tolerance.
     */
    public void onPose(UUID player, double x, double y, double z, float yaw, float pitch,
                       StatusRelay relay, long now) {
        if (player == null) return;
        // computeIfAbsent on a ConcurrentHashMap is atomic per key, so two threads sending a first
        // sample for the same player end up sharing one state.
        PlayerState s = states.computeIfAbsent(player, id -> new PlayerState(now));
        boolean moved = false;
        synchronized (s) {
            // A NaN x means no full pose has been stored yet; the sample becomes the baseline and
            // restarts the clock but is not reported to the relay as acting.
            if (Double.isNaN(s.x)) {
                s.x = x;
                s.y = y;
                s.z = z;
                s.yaw = yaw;
                s.pitch = pitch;
                s.lastActedAt = now;
                return;
            }
            // The baseline moves only when a threshold is crossed, so slow drift builds up against
            // the old pose: x going 10.00, 10.01, 10.03 is ignored at 10.01 and counts at 10.03, a
            // difference of 0.03 from 10.00.
            if (Math.abs(x - s.x) > 0.02 || Math.abs(y - s.y) > 0.02 || Math.abs(z - s.z) > 0.02
                    || Math.abs(yaw - s.yaw) > 0.5f || Math.abs(pitch - s.pitch) > 0.5f) {
                s.x = x;
                s.y = y;
                s.z = z;
                s.yaw = yaw;
                s.pitch = pitch;
                s.lastActedAt = now;
                moved = true;
            }
        }
        // Notifying after the synchronized block keeps the relay's work from running while the
        // state lock is held.
        if (moved && relay != null) relay.onActed(player, now);
    }

    /**
     * Records a look sample for sources that report only the head rotation. The
     * first sample only starts the clock; a turn beyond the tolerance counts as acting.
     */
    public void onHeadPose(UUID player, float yaw, float pitch, StatusRelay relay, long now) {
        if (player == null) return;
        PlayerState s = states.computeIfAbsent(player, id -> new PlayerState(now));
        boolean moved = false;
        synchronized (s) {
            if (Float.isNaN(s.yaw)) {
                s.yaw = yaw;
                s.pitch = pitch;
                s.lastActedAt = now;
                return;
            }
            // The same 0.5 tolerance as onPose; position is neither needed nor touched here.
            if (Math.abs(yaw - s.yaw) > 0.5f || Math.abs(pitch - s.pitch) > 0.5f) {
                s.yaw = yaw;
                s.pitch = pitch;
                s.lastActedAt = now;
                moved = true;
            }
        }
        if (moved && relay != null) relay.onActed(player, now);
    }

    /** A sign of life reported directly by the source. */
    public void onActed(UUID player, StatusRelay relay, long now) {
        if (player == null) return;
        PlayerState s = states.computeIfAbsent(player, id -> new PlayerState(now));
        synchronized (s) {
            // Unlike the pose methods there is no threshold: every direct report refreshes the
            // clock and reaches the relay.
            s.lastActedAt = now;
        }
        if (relay != null) relay.onActed(player, now);
    }

    /**
     * Records the container the player has open ({@code null} means none). A change
     * also counts as acting. Which container means what is decided by the source.
     */
    public void setOpenContainer(UUID player, Activity activity, StatusRelay relay, long now) {
        if (player == null) return;
        // Mapping null to NONE makes "nothing open" a single value, so closing twice in a row is
        // not seen as a change.
        Activity next = activity == null ? Activity.NONE : activity;
        PlayerState s = states.computeIfAbsent(player, id -> new PlayerState(now));
        boolean changed = false;
        synchronized (s) {
            // Only a different activity counts: switching from a chest to a barrel (both
            // CONTAINER) changes nothing and does not refresh the clock.
            if (s.openContainer != next) {
                s.openContainer = next;
                s.lastActedAt = now;
                changed = true;
            }
        }
        if (changed && relay != null) relay.onActed(player, now);
    }

    /**
     * Recomputes one player and hands the result to the relay. Does nothing for
     * players the relay knows to have the mod; while {@code detect_players_without_mod}
     * is off, an empty status is reported instead.
     */
    public void updatePlayer(UUID player, ServerSettings settings, StatusRelay relay, long now) {
        if (player == null || settings == null || relay == null) return;
        if (relay.hasMod(player)) return;           // reports its own status
        // With detection off the player is reported idle since now and never AFK, whatever state
        // was collected.
        if (!settings.get(ServerSettings.DETECT_VANILLA)) {
            // Detection off: report an empty status.
            relay.onServerDetected(player, Activity.NONE, false, now, now);
            return;
        }
        // A player with no samples yet gets a state here, so their idle time starts with this
        // first update rather than at zero.
        PlayerState s = states.computeIfAbsent(player, id -> new PlayerState(now));
        Activity activity;
        long idleSince;
        synchronized (s) {
            activity = s.openContainer;
            idleSince = s.lastActedAt;
        }
        // Example: afk_minutes 5 gives 300000 ms; with lastActedAt 1000 and now 301000 the idle
        // time is exactly 300000, and the inclusive comparison below marks the player AFK.
        long thresholdMs = (long) settings.get(ServerSettings.AFK_MINUTES) * 60_000L;
        boolean afk = now - idleSince >= thresholdMs;
        relay.onServerDetected(player, activity, afk, idleSince, now);
    }

    public void remove(UUID player) {
        // A later sample for the same player creates a fresh state, so the idle clock and the pose
        // baseline start over.
        if (player != null) states.remove(player);
    }

    /** Drops everyone not online anymore, so the map cannot grow unboundedly. */
    public void retainOnline(Predicate<UUID> online) {
        // ConcurrentHashMap's key-set iterator is weakly consistent and its remove deletes the
        // mapping, so samples arriving during the sweep do not break it; a player added meanwhile
        // may or may not be tested.
        Iterator<UUID> it = states.keySet().iterator();
        while (it.hasNext()) {
            if (!online.test(it.next())) it.remove();
        }
    }

    /**
     * Maps the platform's own inventory type to an activity. The names are the
     * {@code org.bukkit.event.inventory.InventoryType} constants. Types with no
     * entry show the generic container status.
     */
    public static Activity fromBukkitInventoryType(String typeName) {
        // Null and empty names mean nothing is open, whereas an unrecognised non-empty name falls
        // through to CONTAINER.
        if (typeName == null || typeName.isEmpty()) return Activity.NONE;
        // Upper-casing with the root locale makes "chest" and "Chest" match the constants,
        // independent of the default locale's case rules.
        switch (typeName.toUpperCase(Locale.ROOT)) {
            case "CRAFTING":
            case "PLAYER":
            case "CREATIVE":
                // Mapping these to NONE means opening one's own inventory is not reported as a
                // container.
                return Activity.NONE;              // that is the player's own inventory

            case "WORKBENCH":
            case "STONECUTTER":
            case "LOOM":
            case "CARTOGRAPHY":
            case "SMITHING":
            case "SMITHING_NEW":
            case "CRAFTER":
                return Activity.CRAFTING;

            case "CHEST":
            case "ENDER_CHEST":
            case "BARREL":
            case "SHULKER_BOX":
            case "DISPENSER":
            case "DROPPER":
            case "HOPPER":
            case "COMPOSTER":
            case "CHISELED_BOOKSHELF":
            case "DECORATED_POT":
            case "JUKEBOX":
                return Activity.CONTAINER;

            case "FURNACE":
            case "BLAST_FURNACE":
            case "SMOKER":
            case "BREWING":
                return Activity.FURNACE;

            case "ENCHANTING":
            case "BEACON":
                return Activity.ENCHANTING;

            case "ANVIL":
            case "GRINDSTONE":
                return Activity.ANVIL;

            case "MERCHANT":
                return Activity.TRADING;

            case "LECTERN":
                return Activity.BOOK;

            default:
                return Activity.CONTAINER;         // a menu that is none of this is a container
        }
    }

    /**
     * Whether an incoming command is {@code /afk} or {@code /playerstatuses:afk},
     * ignoring case, a leading slash and any arguments.
     */
    public static boolean isAfkCommand(String rawCommand) {
        if (rawCommand == null) return false;
        String c = rawCommand.trim().toLowerCase(Locale.ROOT);
        // Example: "  /AFK now" lower-cases and trims to "/afk now", loses the slash, is cut at
        // the space and yields "afk", so it matches; "/ afk" also matches because the text is
        // trimmed again after the slash.
        if (c.startsWith("/")) c = c.substring(1).trim();
        int space = c.indexOf(' ');
        if (space >= 0) c = c.substring(0, space);
        return c.equals("afk") || c.equals("playerstatuses:afk");
    }

    /** Cuts the text at the first {@link #TAB_MARKER}; text without it is returned unchanged. */
    public static String stripTabMarker(String text) {
        if (text == null) return null;
        int idx = text.indexOf(TAB_MARKER);
        // Example: "Steve" followed by the marker and "xyz" returns "Steve"; a marker at index 0
        // yields the empty string.
        return idx >= 0 ? text.substring(0, idx) : text;
    }
}
