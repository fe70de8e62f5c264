/*
 * Keeps the client side of player statuses: settings, the local idle tracker and send limiter,
 * plus state received from the server. Incoming payloads go through dispatchServerMessage into
 * setStatus, setProjection or recordEvent. Renderers then read that state back with statusOf,
 * projectionOf and the active-event queries, always passing the current time. Outgoing state is
 * built by composeOwn and filtered through pollSend and pollProjectionSend, which return encoded
 * bytes or null. The per-player maps are concurrent maps, while the two event lists are plain
 * lists that every access synchronizes on the list itself. start should run before the settings
 * are read, and reset between servers.
 */
package com.peltatix.playerstatuses;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side logic of Player Status, free of any game type so it can be
 * exercised on the plain JVM.
 *
 * Timestamped methods take absolute millisecond values, so behavior does not
 * depend on frame rate.
 */
public final class StatusClient {
    /** How long received projection cursors ease toward new samples. */
    private static final long CURSOR_LERP_MS = 110L;

    /** One received status plus the wall-clock moment its idle timer started. */
    private static final class Received {
        final PlayerStatus status;
        /**
         * The wall-clock moment idling began, backdated from the reported idle seconds. statusOf
         * derives the live idle time from it.
         */
        final long idleSince;

        Received(PlayerStatus status, long idleSince) {
            this.status = status;
            this.idleSince = idleSince;
        }
    }

    /**
     * One received projection sample and its interpolation origin: the cursor
     * it replaced and the moment it arrived, so rendering can ease between samples.
     */
    private static final class ReceivedProjection {
        final HoloState.Projection projection;
        /**
         * prevU and prevV hold where the cursor was drawn when this sample arrived, not the
         * previous sample's target. A sample arriving mid-ease therefore continues from the drawn
         * position without a jump.
         */
        final float prevU;
        final float prevV;
        /**
         * shownSinceMs carries over from earlier samples while the projection stays up. pulseAtMs
         * changes only when the pulse sequence changes.
         */
        final long shownSinceMs;
        final long updatedAtMs;
        final long pulseAtMs;

        ReceivedProjection(HoloState.Projection projection, float prevU, float prevV,
                long shownSinceMs, long updatedAtMs, long pulseAtMs) {
            this.projection = projection;
            this.prevU = prevU;
            this.prevV = prevV;
            this.shownSinceMs = shownSinceMs;
            this.updatedAtMs = updatedAtMs;
            this.pulseAtMs = pulseAtMs;
        }

        float currentU(long now) {
            return lerpCursor(prevU, projection.cursorU(), now - updatedAtMs);
        }

        float currentV(long now) {
            return lerpCursor(prevV, projection.cursorV(), now - updatedAtMs);
        }

        /**
         * For example, easing from 0.2 to 0.8 with 55 ms elapsed gives t = 0.5 and a result of
         * 0.5. An elapsed time of zero or less, such as a clock behind updatedAtMs, returns the
         * start value.
         */
        private static float lerpCursor(float from, float to, long elapsedMs) {
            if (elapsedMs <= 0L) return from;
            if (elapsedMs >= CURSOR_LERP_MS) return to;
            float t = elapsedMs / (float) CURSOR_LERP_MS;
            return from + (to - from) * t;
        }
    }

    private final ClientSettings settings = new ClientSettings();
    /**
     * The idle timer starts counting from construction, and reset restarts it.
     */
    private final IdleTracker idle = new IdleTracker(System.currentTimeMillis());
    private final SendLimiter limiter = new SendLimiter();

    /** Latest status per other player; concurrent so several threads can write safely. */
    private final Map<UUID, Received> statuses = new ConcurrentHashMap<>();
    /** Latest projection and animation timing per other player. */
    private final Map<UUID, ReceivedProjection> projections = new ConcurrentHashMap<>();
    /** Recent hologram events, shown on their target players. */
    private final List<HoloState.Event> worldEvents = new ArrayList<>();
    /** Recent hologram events aimed at the local player. */
    private final List<HoloState.Event> localScreenPings = new ArrayList<>();

    /**
     * Null means nothing was sent since construction or reset. EMPTY means a clearing update was
     * sent. pollProjectionSend treats the two differently.
     */
    private HoloState.Projection lastProjectionSent;
    private long lastProjectionSentAtMs;

    /** Minimum gap between projection updates of the same layout. */
    public static final long PROJECTION_SEND_INTERVAL_MS = 100;

    /** Loads settings from disk, logging any problems found. */
    public void start(Path file) {
        settings.load(file);
        // Each problem collected while loading is logged as its own warning. Loading still
        // completes.
        for (String problem : settings.problems()) {
            ModLog.warn(problem);
        }
    }

    /** Re-reads the settings file if it changed, logging any problems; false means unchanged. */
    public boolean reloadIfChanged() {
        boolean reloaded = settings.reloadIfChanged();
        if (reloaded) {
            for (String problem : settings.problems()) {
                ModLog.warn(problem);
            }
        }
        return reloaded;
    }

    /** Writes the settings file. */
    public void save() {
        settings.save();
    }

    public ClientSettings settings() {
        return settings;
    }

    public IdleTracker idle() {
        return idle;
    }

    public SendLimiter limiter() {
        return limiter;
    }

    /** Drops all state received from or sent to the previous server and restarts the idle timer. */
    public void reset(long nowMillis) {
        // Clearing lastProjectionSent makes the next non-empty projection count as urgent. It also
        // stops an empty projection from being sent to the new server.
        statuses.clear();
        projections.clear();
        synchronized (worldEvents) {
            worldEvents.clear();
        }
        synchronized (localScreenPings) {
            localScreenPings.clear();
        }
        lastProjectionSent = null;
        lastProjectionSentAtMs = 0L;
        limiter.reset();
        idle.input(nowMillis);
    }

    /**
     * Feeds a raw server payload to the client, updating remote status,
     * projection or hologram event state. Returns false for an unknown kind
     * or an unreadable payload.
     */
    public boolean onServerMessage(byte[] data, long nowMillis) {
        // With no local player id, no event counts as addressed to this player. Ping suppression
        // and the local ping list are therefore bypassed.
        return dispatchServerMessage(data, null, nowMillis, null);
    }

    /**
     * Feeds one server payload and returns the hologram event it carried and
     * recorded, or null.
     */
    public HoloState.Event onServerMessageWithEvent(byte[] data, java.util.UUID localPlayerId, long nowMillis) {
        // A one-element array serves as an out-parameter. It stays null for other kinds,
        // unreadable payloads, or pings dropped by the setting.
        HoloState.Event[] dispatched = new HoloState.Event[1];
        dispatchServerMessage(data, localPlayerId, nowMillis, dispatched);
        return dispatched[0];
    }

    private boolean dispatchServerMessage(byte[] data, java.util.UUID localPlayerId, long nowMillis,
            HoloState.Event[] dispatched) {
        // Any kind other than 2, 4 or 6 falls through to return false without touching state.
        int kind = StatusMessages.peekKind(data);
        // Kinds: 2 = status broadcast, 4 = projection broadcast, 6 = hologram event.
        if (kind == 2) {
            List<StatusMessages.Entry> entries = StatusMessages.readStatuses(data);
            if (entries == null) return false;
            // Every entry goes through setStatus, so an entry carrying NONE removes that player's
            // status and projection.
            for (StatusMessages.Entry e : entries) setStatus(e.player(), e.status(), nowMillis);
            return true;
        }
        if (kind == 4) {
            List<StatusMessages.ProjectionEntry> entries = StatusMessages.readProjectionBroadcast(data);
            if (entries == null) return false;
            for (StatusMessages.ProjectionEntry e : entries) setProjection(e.player(), e.projection(), nowMillis);
            return true;
        }
        if (kind == 6) {
            HoloState.Event event = StatusMessages.readHoloEvent(data, nowMillis);
            if (event == null) return false;
            boolean addressedToLocalPlayer = localPlayerId != null && localPlayerId.equals(event.target());
            // Events aimed at this player are dropped when the player disabled pings.
            if (addressedToLocalPlayer && !settings.get(ClientSettings.ALLOW_HOLO_PINGS)) return true;
            recordEvent(event, addressedToLocalPlayer, nowMillis);
            if (dispatched != null) dispatched[0] = event;
            return true;
        }
        return false;
    }

    private void recordEvent(HoloState.Event event, boolean addressedToLocalPlayer, long nowMillis) {
        // Pruning before each insert keeps each list down to events still within their lifetime.
        // An event addressed to this player lands in both lists.
        synchronized (worldEvents) {
            pruneExpiredLocked(worldEvents, nowMillis);
            worldEvents.add(event);
        }
        if (addressedToLocalPlayer) {
            synchronized (localScreenPings) {
                pruneExpiredLocked(localScreenPings, nowMillis);
                localScreenPings.add(event);
            }
        }
    }

    /**
     * Records another player's status as received now, backdating its idle
     * timer by the reported idle seconds; a missing status removes the player.
     */
    public void setStatus(UUID player, PlayerStatus status, long nowMillis) {
        if (status == null || status.isNone()) {
            statuses.remove(player);
            // The projection is dropped together with the status, so no stale hologram outlives a
            // cleared status.
            projections.remove(player);
        } else {
            // For example 90 idle seconds received at 1,000,000 ms gives idleStarted 910,000. The
            // status is stored with idle 0 because statusOf recomputes the idle time.
            long idleStarted = nowMillis - status.idleSeconds() * 1000L;
            statuses.put(player, new Received(status.withIdleSeconds(0), idleStarted));
        }
    }

    /** Records a received projection sample, easing from the current cursor and noting pulse changes. */
    public void setProjection(UUID player, HoloState.Projection projection, long nowMillis) {
        if (projection == null || projection.isNone()) {
            projections.remove(player);
            return;
        }

        // compute updates each player's entry in one step on the concurrent map. The start cursor
        // is the eased position at this moment, not the old sample's target. The first sample
        // starts at its own cursor, with pulseAt 0, so it does not count as a pulse.
        projections.compute(player, (unused, previous) -> {
            float startU = previous == null ? projection.cursorU() : previous.currentU(nowMillis);
            float startV = previous == null ? projection.cursorV() : previous.currentV(nowMillis);
            long shownSince = previous == null || previous.projection.isNone()
                    ? nowMillis : previous.shownSinceMs;
            boolean pulseChanged = previous != null
                    && previous.projection.pulseSeq() != projection.pulseSeq();
            long pulseAt = pulseChanged ? nowMillis : previous == null ? 0L : previous.pulseAtMs;
            return new ReceivedProjection(projection, startU, startV, shownSince, nowMillis, pulseAt);
        });
    }

    /**
     * The status to show for a player, filtered by the incoming settings, with
     * a live idle timer (capped at one week) when AFK, or NONE when unknown.
     */
    public PlayerStatus statusOf(UUID player, long nowMillis) {
        Received received = statuses.get(player);
        if (received == null) return PlayerStatus.NONE;

        PlayerStatus status = received.status;
        if (status.has(StatusFlag.AFK)) {
            // The idle time is rebuilt from idleSince, and max(0) covers a clock earlier than
            // idleSince. For example idleSince 910,000 and now 1,030,000 give 120 s. 604800 is one
            // week in seconds. Non-AFK statuses keep the idle 0 they were stored with.
            long idleSeconds = Math.max(0, (nowMillis - received.idleSince) / 1000L);
            status = status.withIdleSeconds((int) Math.min(604800L, idleSeconds));
        }
        // The incoming filter runs last, on the status with its live idle time already set.
        return settings.incoming(status);
    }

    /** This player's own status, filtered by the outgoing settings. */
    public PlayerStatus composeOwn(Activity activity, boolean unfocused, boolean micOff, boolean soundOff, long nowMillis) {
        // AFK comes from the idle tracker and the configured minutes. Each true condition ORs its
        // flag bit into one mask, and idle seconds are reported only while AFK.
        boolean afk = idle.isAfk(nowMillis, settings.get(ClientSettings.AFK_MINUTES));
        int flags = 0;
        if (afk) flags |= StatusFlag.AFK.bit();
        if (unfocused) flags |= StatusFlag.UNFOCUSED.bit();
        if (micOff) flags |= StatusFlag.MIC_OFF.bit();
        if (soundOff) flags |= StatusFlag.SOUND_OFF.bit();
        int idleSeconds = afk ? (int) Math.min(604800L, idle.idleMillis(nowMillis) / 1000L) : 0;
        return settings.outgoing(new PlayerStatus(activity, flags, idleSeconds));
    }

    /** Returns an encoded update to send when the limiter lets the status through, or null. */
    public byte[] pollSend(PlayerStatus outgoing, long nowMillis) {
        // The limiter decides whether, and which, status goes out now. Its null means nothing is
        // encoded.
        PlayerStatus toSend = limiter.poll(outgoing, nowMillis);
        return toSend == null ? null : StatusMessages.update(toSend);
    }

    /**
     * Applies the projection privacy settings, then returns an encoded update
     * when the projection changed meaningfully and may be sent, or null.
     */
    public byte[] pollProjectionSend(HoloState.Projection current, long nowMillis) {
        HoloState.Projection policyOutbound;
        // With sending off, even a live projection becomes EMPTY. The once-only empty send below
        // then clears what other players were last shown.
        if (!settings.get(ClientSettings.SEND_PROJECTIONS)) {
            policyOutbound = HoloState.Projection.EMPTY;
        } else if (current == null || current.isNone()) {
            policyOutbound = HoloState.Projection.EMPTY;
        } else {
            policyOutbound = settings.get(ClientSettings.SEND_PROJECTION_SLOTS)
                    ? current : current.withoutSlots();
        }

        // An empty projection is sent once, to clear the one sent before.
        if (policyOutbound.isNone()) {
            // EMPTY goes out only if the last projection sent was non-empty. Repeated empties and
            // an empty right after reset produce nothing.
            if (lastProjectionSent != null && !lastProjectionSent.isNone()) {
                lastProjectionSent = policyOutbound;
                lastProjectionSentAtMs = nowMillis;
                return StatusMessages.projectionUpdate(policyOutbound);
            }
            return null;
        }
        // Samples that do not differ meaningfully from the last one sent are never sent, and they
        // do not refresh the send time.
        if (lastProjectionSent != null && !policyOutbound.meaningfullyDiffersFrom(lastProjectionSent)) {
            return null;
        }
        // A new or changed layout goes out at once; cursor updates are rate-limited.
        boolean urgent = lastProjectionSent == null
                || lastProjectionSent.isNone()
                || lastProjectionSent.layout() != policyOutbound.layout();
        // Cursor-only changes wait until 100 ms after the last send. For example a send at 1000
        // blocks updates until 1100. Nothing is queued: the next poll after the interval sends
        // whatever is current. If the clock ran backwards, the gap check is skipped and the update
        // goes out.
        if (!urgent && nowMillis >= lastProjectionSentAtMs
                && nowMillis - lastProjectionSentAtMs < PROJECTION_SEND_INTERVAL_MS) {
            return null;
        }

        lastProjectionSent = policyOutbound;
        lastProjectionSentAtMs = nowMillis;
        return StatusMessages.projectionUpdate(policyOutbound);
    }

    /**
     * The projection to render for a player with the given visible status:
     * the received one with its eased cursor, otherwise the status's default
     * layout with a centred cursor, or EMPTY.
     */
    public HoloState.Projection projectionOf(UUID player, PlayerStatus visibleStatus, long nowMillis) {
        // A missing or empty visible status hides the projection, even if one was received.
        if (visibleStatus == null || visibleStatus.isNone()) return HoloState.Projection.EMPTY;
        ReceivedProjection received = projections.get(player);
        if (received != null && !received.projection.isNone()) {
            // The received projection is returned with its cursor eased toward the latest sample
            // at this moment.
            return received.projection.withCursor(received.currentU(nowMillis),
                    received.currentV(nowMillis));
        }
        HoloState.LayoutKind fallbackLayout = HoloState.LayoutKind.defaultFor(visibleStatus);
        if (fallbackLayout.isNone()) return HoloState.Projection.EMPTY;
        // Without a received projection, the status's default layout is used with the cursor at
        // the centre, (0.5, 0.5).
        return new HoloState.Projection(fallbackLayout, null, .5f, .5f, 0, 0, 0);
    }

    /** When the player's current projection was first shown, or defaultValue when none is known. */
    public long projectionShownSinceMs(UUID player, long defaultValue) {
        ReceivedProjection received = projections.get(player);
        return received == null ? defaultValue : received.shownSinceMs;
    }

    /** When the player's projection last pulsed, or 0 when none is known. */
    public long projectionPulseAtMs(UUID player) {
        ReceivedProjection received = projections.get(player);
        return received == null ? 0L : received.pulseAtMs;
    }

    /** Unexpired hologram events aimed at this target, in arrival order. */
    public List<HoloState.Event> activeWorldEvents(java.util.UUID target, long nowMillis) {
        // Matches are copied out under the lock, so callers can iterate the result without holding
        // it. target must be non-null.
        List<HoloState.Event> active = new ArrayList<>();
        synchronized (worldEvents) {
            pruneExpiredLocked(worldEvents, nowMillis);
            for (HoloState.Event event : worldEvents) {
                if (target.equals(event.target())) active.add(event);
            }
        }
        return active;
    }

    /** Unexpired slot pings aimed at the local player. */
    public List<HoloState.Event> activeLocalScreenPings(long nowMillis) {
        List<HoloState.Event> active = new ArrayList<>();
        synchronized (localScreenPings) {
            pruneExpiredLocked(localScreenPings, nowMillis);
            for (HoloState.Event event : localScreenPings) {
                // Only slot pings with a valid slot index, 0 or above, are returned. Other local
                // events stay in the list until they expire.
                if (event.action() == HoloState.Action.PING_SLOT && event.slotIndex() >= 0) active.add(event);
            }
        }
        return active;
    }

    /** Removes events older than their lifetime or dated in the future; the caller holds the list's lock. */
    private static void pruneExpiredLocked(List<HoloState.Event> events, long nowMillis) {
        // An event survives while its age lies in [0, maxLifetimeMs]. For example an ordinary
        // event created at 10,000 is removed from 14,001 on. An event dated after nowMillis has a
        // negative age and is removed at once.
        Iterator<HoloState.Event> pruned = events.iterator();
        while (pruned.hasNext()) {
            HoloState.Event event = pruned.next();
            long ageMs = nowMillis - event.createdAtMs();
            long maxLifetimeMs = event.action() == HoloState.Action.KNOCK_AFK
                    ? Math.max(4000L, 1200L) : 4000L;
            if (ageMs < 0 || ageMs > maxLifetimeMs) pruned.remove();
        }
    }

    /** Whether the hologram projection should be shown for the given target. */
    public boolean shouldShowHolo(PlayerStatus status, HoloState.Projection holo, boolean hideAllGuis,
            boolean isSelf, boolean thirdPerson, boolean invisible, boolean spectator, boolean mounted,
            boolean sneaking, double distanceSq) {
        // The hologram needs the holo setting and a real projection, and it first has to pass
        // every overhead rule. Its range is then narrowed to the smaller of the view and holo
        // distances.
        if (!settings.get(ClientSettings.HOLO_PROJECTIONS) || holo == null || holo.isNone()) return false;
        if (!shouldShowOverhead(status, hideAllGuis, isSelf, thirdPerson, invisible,
                spectator, mounted, sneaking, distanceSq)) {
            return false;
        }
        double range = Math.min(
                settings.get(ClientSettings.VIEW_DISTANCE), settings.get(ClientSettings.HOLO_DISTANCE));
        // Both sides are compared squared, so no square root is taken. For example a range of 16
        // allows distanceSq up to 256.
        return distanceSq <= range * range;
    }

    /** Whether the overhead tag should be shown for the given target. */
    public boolean shouldShowOverhead(PlayerStatus status, boolean hideAllGuis, boolean isSelf,
                                      boolean thirdPerson, boolean invisible, boolean spectator,
                                      boolean mounted, boolean sneaking, double distanceSq) {
        // GUI hiding, a missing status, and an invisible, spectating or mounted player rule the
        // tag out before any setting is read.
        if (hideAllGuis || status == null || status.isNone()) return false;
        if (invisible || spectator || mounted) return false;
        if (isSelf) {
            // The player's own tag appears only in third person and only with SHOW_OWN enabled.
            if (!thirdPerson) return false;
            if (!settings.get(ClientSettings.SHOW_OWN)) return false;
        }
        if (sneaking && settings.get(ClientSettings.HIDE_WHEN_SNEAKING)) return false;
        double range = settings.get(ClientSettings.VIEW_DISTANCE);
        // distanceSq is a squared distance, so the view distance is squared to match. For example
        // 32 blocks allows up to 1024.
        return distanceSq <= range * range;
    }
}
