/*
 * Tracks per-player status and projection state for the relay, keyed by player UUID in a
 * concurrent map of Entry records. Client messages, server detection and manual AFK toggles write
 * into an Entry while holding that entry's monitor. Every visible change adds the id to one of two
 * insertion-ordered change sets, and each set has its own monitor. A caller runs tick to flush
 * rate-limited reports, then drains the change sets with takeChangedEntries and
 * takeChangedProjectionEntries; activeEntries and activeProjections give a full snapshot instead.
 * remove and retainOnline drop entries and also purge their ids from both change sets.
 */
package com.peltatix.playerstatuses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The server-side relay for player statuses.
 *
 * <ul>
 *   <li>Clients with the mod report their status to the server. The server
 *       rate-limits those reports and queues the changed state for broadcast.</li>
 *   <li>For players WITHOUT the mod, the server detects activity by itself
 *       and feeds it in through {@link #onServerDetected}.</li>
 *   <li>Real players win: once a player reports via the mod, server detection
 *       never overrides them.</li>
 * </ul>
 */
public final class StatusRelay {

    // Per-player rate limit on accepted client reports: 8 sustained/sec, burst of 16.
    static final double RATE_PER_SECOND = 8.0;
    /**
     * Worked example: with a full bucket, 20 reports in the same millisecond apply the first 16,
     * and only the 20th is kept as pending. After 125 ms one token has refilled (8 per second
     * times 0.125 s), so the next tick can apply it.
     */
    static final double BURST = 16.0;

    // Projection updates get their own, slightly wider bucket.
    static final double PROJ_RATE_PER_SECOND = 12.0;
    /**
     * With these values a client that sends 25 projections at once gets 20 applied; the other 5
     * overwrite pendingProjection in turn, so only the last survives. After 100 ms an empty bucket
     * holds 1.2 tokens.
     */
    static final double PROJ_BURST = 20.0;

    // Per-sender, per-target interaction cooldowns: over-eager requests are
    // dropped, never queued.
    static final long PING_COOLDOWN_MS = 1_200L;
    /**
     * Knocks and all other actions are timed in separate maps, so a knock does not block a ping to
     * the same target, and a ping does not block a knock.
     */
    static final long KNOCK_COOLDOWN_MS = 20_000L;

    /**
     * Holds two independent lanes, status and projection, and each lane has its own token bucket
     * and pending slot. One instance exists per UUID and is created by fresh.
     */
    private static final class Entry {
        // Mutated under the entry's own monitor; the volatile flags are also read without it.
        volatile boolean modded;
        /**
         * apply stores this with idle seconds cleared; current() rebuilds the live idle time from
         * idleSince or manualAfkSince.
         */
        PlayerStatus status = PlayerStatus.NONE;
        long idleSince;   // when AFK began, for the "AFK for 5m" display

        // Manual AFK: cleared by an action or by a reported activity change.
        // Toggling refreshes manualAfkSince so "AFK for 5m" counts from the toggle.
        volatile boolean manualAfk;
        long manualAfkSince;

        PlayerStatus pending;   // a report held back by the rate limiter, if any
        /**
         * Both buckets start full, so a new player can send a full burst at once; refilledAt is
         * the last time tokens were refilled.
         */
        double tokens = BURST;
        long refilledAt;

        // The projection lane, kept separate from {@code status}: a projection
        // never enters the sameState() comparison.
        HoloState.Projection projection = HoloState.Projection.EMPTY;
        HoloState.Projection pendingProjection;
        double projTokens = PROJ_BURST;
        long projRefilledAt;

        /**
         * Each map holds the last accepted request time per target UUID. Records are pruned only
         * when a map reaches 64 targets.
         */
        final Map<UUID, Long> pingCooldowns = new ConcurrentHashMap<>();
        final Map<UUID, Long> knockCooldowns = new ConcurrentHashMap<>();
    }

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * LinkedHashSet removes duplicates and keeps the order of first change, but it is not
     * thread-safe, so every access holds synchronized(changed); changedProjections follows the
     * same rule.
     */
    private final Set<UUID> changed = new LinkedHashSet<>();
    private final Set<UUID> changedProjections = new LinkedHashSet<>();

    /**
     * Entry point for the client-to-server status channel.
     *
     * @return true if the payload was consumed as a status update or a
     *     projection update (whether applied or rate-limited for later); false
     *     if the payload isn't one this relay recognizes or can't be read.
     */
    public boolean onClientMessage(UUID player, byte[] data, long now) {
        // Kind 1 is a status update and kind 3 is a projection update; any other kind falls
        // through to false.
        int kind = StatusMessages.peekKind(data);
        if (kind == 1) {
            PlayerStatus status = StatusMessages.readUpdate(data);
            if (status == null) return false;

            // computeIfAbsent creates the entry atomically, so concurrent first messages share one
            // Entry and one monitor.
            Entry e = entries.computeIfAbsent(player, id -> fresh(now));
            synchronized (e) {
                // A valid report marks the player as a mod user, regardless of its content.
                e.modded = true;

                // Refill 8/s toward 16, from real elapsed ms rather than the tick cadence.
                e.tokens = nextTokens(e.tokens, RATE_PER_SECOND, BURST, e.refilledAt, now);
                // Must follow the refill: advancing refilledAt first would make the elapsed time
                // zero, and skipping it would count the same milliseconds again on the next
                // refill.
                e.refilledAt = now;

                // Example: 50 ms after spending all 16 tokens the refill adds 0.4, which stays
                // below 1, so this report becomes pending.
                if (e.tokens < 1.0) {
                    // Over budget: hold the LATEST state for the tick to apply
                    // once budget returns (never buffer a history).
                    e.pending = status;
                    return true;
                }

                --e.tokens;
                // Clearing the slot stops tick from later applying an older held report over this
                // newer one.
                e.pending = null;
                // apply runs while holding the entry monitor and takes the change-set monitors
                // inside it; that lock order, entry first and change set second, holds throughout
                // this class.
                apply(player, e, status, now);
                return true;
            }
        }
        if (kind == 3) {
            HoloState.Projection projection = StatusMessages.readProjectionUpdate(data);
            if (projection == null) return false;

            Entry e = entries.computeIfAbsent(player, id -> fresh(now));
            synchronized (e) {
                // Same modded-from-any-valid-report semantics as the status lane.
                e.modded = true;

                // Example: 100 ms after the bucket runs dry it holds 1.2 tokens, enough for one
                // projection.
                e.projTokens = nextTokens(e.projTokens, PROJ_RATE_PER_SECOND, PROJ_BURST, e.projRefilledAt, now);
                e.projRefilledAt = now;

                if (e.projTokens < 1.0) {
                    // Over budget: hold the LATEST projection for the tick to
                    // apply once budget returns (latest wins, same as status).
                    e.pendingProjection = projection;
                    return true;
                }

                --e.projTokens;
                e.pendingProjection = null;
                applyProjection(player, e, projection);
                return true;
            }
        }
        return false;
    }

    /**
     * Validates a client holographic interaction request into a broadcastable
     * {@link HoloState.Event}. Self-targets are rejected, and each sender has a
     * per-target cooldown for knocks and another for every other action.
     *
     * @return the validated event to broadcast, or {@code null} if the packet
     *     must be dropped (malformed, self-target, or still on cooldown).
     */
    public HoloState.Event validateInteract(UUID sender, byte[] data, long now) {
        // A null sender returns before any entry is created.
        if (sender == null) return null;

        HoloState.Interact in = StatusMessages.readHoloInteract(data);
        if (in == null) return null;          // malformed body
        if (sender.equals(in.target())) return null; // self-target

        // This creates an entry even for a sender that never sent a status report; that entry
        // keeps modded false.
        Entry e = entries.computeIfAbsent(sender, id -> fresh(now));
        // The cooldown length and the map are chosen by the same test: knocks use 20 s and
        // knockCooldowns, and every other action uses 1.2 s and pingCooldowns.
        long cooldown = in.action() == HoloState.Action.KNOCK_AFK
                ? KNOCK_COOLDOWN_MS
                : PING_COOLDOWN_MS;
        Map<UUID, Long> cooldowns = in.action() == HoloState.Action.KNOCK_AFK
                ? e.knockCooldowns
                : e.pingCooldowns;
        synchronized (e) {
            Long last = cooldowns.get(in.target());
            // non-monotonic clocks are ignored rather than treated as permanent cooldowns
            if (last != null && now >= last && now - last < cooldown) return null;
            // Pruning removes only records whose cooldown has passed, so the map can stay at 64 or
            // more while all its records are live, because put still runs.
            if (cooldowns.size() >= 64) pruneCooldowns(cooldowns, now, cooldown);
            // The time is recorded only when a request is accepted, so a dropped request does not
            // extend the cooldown.
            cooldowns.put(in.target(), now);
        }
        // A knock carries a fixed slot and no item description.
        int slot = in.action() == HoloState.Action.KNOCK_AFK ? 60 : in.slotIndex();
        String desc = in.action() == HoloState.Action.KNOCK_AFK ? "" : in.ghostItemDescId();
        return new HoloState.Event(sender, in.target(), in.action(), slot, desc, now);
    }

    /**
     * Server-side detection for a player WITHOUT the mod. Ignored entirely for
     * mod users: a real player's real reports always win.
     */
    public void onServerDetected(UUID player, Activity activity, boolean afk, long idleSince, long now) {
        Entry e = entries.computeIfAbsent(player, id -> fresh(now));
        synchronized (e) {
            // modded is only ever set to true, so once a player has sent a valid report, detection
            // stays ignored until the entry is removed.
            if (e.modded) return;
            PlayerStatus status = new PlayerStatus(activity, afk ? StatusFlag.AFK.bit() : 0, 0);
            // A change is marked only when sameState differs. idleSince is updated anyway, so a
            // new idle origin alone triggers no broadcast.
            if (!status.sameState(e.status)) {
                e.status = status;
                markChanged(player);
            }
            e.idleSince = idleSince;
            // Manual AFK is deliberately untouched here, and projections are
            // never set from server detection.
        }
    }

    /** Sets/clears the manual AFK override. Marks changed on transitions. */
    public void setManualAfk(UUID player, boolean afk, long now) {
        Entry e = entries.computeIfAbsent(player, id -> fresh(now));
        synchronized (e) {
            // A call with the current value leaves manualAfkSince unchanged and marks nothing.
            if (e.manualAfk != afk) {
                e.manualAfk = afk;
                // Toggling refreshes the idle origin: "AFK for 5m" counts from the toggle.
                e.manualAfkSince = now;
                markChanged(player);
            }
        }
    }

    public boolean isManualAfk(UUID player) {
        Entry e = entries.get(player);
        return e != null && e.manualAfk;
    }

    /** Registers a player's action: clears the manual AFK override. */
    public void onActed(UUID player, long now) {
        // Uses get rather than computeIfAbsent, so an action by an untracked player creates no
        // entry.
        Entry e = entries.get(player);
        if (e != null) {
            synchronized (e) {
                if (e.manualAfk) {
                    e.manualAfk = false;
                    markChanged(player);
                }
            }
        }
    }

    /** Applies reports held back by the rate limiter, as budget allows. */
    public void tick(long now) {
        for (Map.Entry<UUID, Entry> me : entries.entrySet()) {
            Entry e = me.getValue();
            synchronized (e) {
                // The refill clock advances only while something is pending. An idle lane keeps
                // its old refilledAt, so the next message sees the whole gap, capped at the burst.
                if (e.pending != null) {
                    e.tokens = nextTokens(e.tokens, RATE_PER_SECOND, BURST, e.refilledAt, now);
                    e.refilledAt = now;
                    if (e.tokens >= 1.0) {
                        --e.tokens;
                        PlayerStatus p = e.pending;
                        e.pending = null;
                        apply(me.getKey(), e, p, now);
                    }
                }
                if (e.pendingProjection != null) {
                    e.projTokens = nextTokens(e.projTokens, PROJ_RATE_PER_SECOND, PROJ_BURST, e.projRefilledAt, now);
                    e.projRefilledAt = now;
                    if (e.projTokens >= 1.0) {
                        --e.projTokens;
                        HoloState.Projection p = e.pendingProjection;
                        e.pendingProjection = null;
                        applyProjection(me.getKey(), e, p);
                    }
                }
            }
        }
    }

    /** Forgets a player. */
    public void remove(UUID player) {
        entries.remove(player);
        synchronized (changed) {
            changed.remove(player);
        }
        synchronized (changedProjections) {
            changedProjections.remove(player);
        }
    }

    /** Whether the player has proven they run the mod (sent ≥ 1 valid report). */
    public boolean hasMod(UUID player) {
        Entry e = entries.get(player);
        return e != null && e.modded;
    }

    /**
     * Reads the volatile flags without locking, so the count is a snapshot that can shift while it
     * is taken.
     */
    public int moddedCount() {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.modded) {
                n++;
            }
        }
        return n;
    }

    /** Current status for a player (AFK players get a ticking idle duration), respecting manual AFK. */
    public PlayerStatus current(UUID player, long now) {
        Entry e = entries.get(player);
        if (e == null) return PlayerStatus.NONE;
        synchronized (e) {
            PlayerStatus s = e.status;
            long since = e.idleSince;
            // Example: manual AFK set at 10,000 and read at 70,000 gives an idle time of 60 s,
            // even though the stored status had no AFK flag.
            if (e.manualAfk && !s.has(StatusFlag.AFK)) {
                // A manual hold adds the AFK flag over any activity state.
                s = s.withFlag(StatusFlag.AFK, true);
                since = e.manualAfkSince;
            } else if (e.manualAfk) {
                // Auto AFK is already set: the earlier of the two clocks counts.
                since = Math.min(since, e.manualAfkSince);
            }
            if (!s.has(StatusFlag.AFK)) {
                return s;
            }
            // Whole seconds are used; a negative gap from clock skew is clamped to 0, and the
            // result is capped at 604800 s (seven days) before the int cast.
            long idle = Math.max(0L, (now - since) / 1000L);
            return s.withIdleSeconds((int) Math.min(604800L, idle));
        }
    }

    /** Ids whose state changed since the last call (feeds the broadcast list). */
    public List<UUID> takeChanged() {
        synchronized (changed) {
            // The copy and the clear run under one lock, so an id marked at the same time lands in
            // either this batch or the next and is never lost.
            List<UUID> out = new ArrayList<>(changed);
            changed.clear();
            return out;
        }
    }

    /** The changed entries with live idle durations. */
    public List<StatusMessages.Entry> takeChangedEntries(long now) {
        List<UUID> ids = takeChanged();
        if (ids.isEmpty()) return Collections.emptyList();
        List<StatusMessages.Entry> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            // State is read now, not at the time of the change; an id removed in between yields
            // NONE.
            out.add(new StatusMessages.Entry(id, current(id, now)));
        }
        return out;
    }

    /** Everyone currently with a non-empty status. */
    public List<StatusMessages.Entry> activeEntries(long now) {
        List<StatusMessages.Entry> out = new ArrayList<>();
        for (UUID id : entries.keySet()) {
            PlayerStatus s = current(id, now);
            if (!s.isNone()) {
                out.add(new StatusMessages.Entry(id, s));
            }
        }
        return out;
    }

    /** Current projection for a player, or {@code EMPTY} if the player is unknown. */
    public HoloState.Projection currentProjection(UUID player) {
        Entry e = entries.get(player);
        if (e == null) {
            return HoloState.Projection.EMPTY;
        }
        synchronized (e) {
            return e.projection;
        }
    }

    /** Ids whose projection changed since the last call. */
    public List<UUID> takeChangedProjections() {
        synchronized (changedProjections) {
            List<UUID> out = new ArrayList<>(changedProjections);
            changedProjections.clear();
            return out;
        }
    }

    /**
     * The changed projection entries. Changed sources with an empty projection
     * are included too, so receivers can clear them.
     */
    public List<StatusMessages.ProjectionEntry> takeChangedProjectionEntries() {
        List<UUID> ids = takeChangedProjections();
        if (ids.isEmpty()) return Collections.emptyList();
        List<StatusMessages.ProjectionEntry> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            // A source removed after being marked reads as EMPTY here, which lets receivers clear
            // it.
            out.add(new StatusMessages.ProjectionEntry(id, currentProjection(id)));
        }
        return out;
    }

    /** Every player with a non-empty projection. */
    public List<StatusMessages.ProjectionEntry> activeProjections() {
        List<StatusMessages.ProjectionEntry> out = new ArrayList<>();
        for (UUID id : entries.keySet()) {
            HoloState.Projection p = currentProjection(id);
            if (!p.isNone()) {
                out.add(new StatusMessages.ProjectionEntry(id, p));
            }
        }
        return out;
    }

    /** All player ids the relay currently tracks; callers must filter online ids. */
    public Set<UUID> players() {
        // Returns the map's live key view, not a copy: it reflects later changes, and removing
        // through it removes entries.
        return entries.keySet();
    }

    private void apply(UUID player, Entry e, PlayerStatus status, long now) {
        // Both flags capture the state before it is overwritten below.
        boolean wasAfk = e.status.has(StatusFlag.AFK);
        boolean wasActive = !e.status.isNone();
        // A reported switch to a different, non-NONE activity without AFK
        // clears a manual hold; flags alone never do.
        if (e.manualAfk && !status.has(StatusFlag.AFK)
                && status.activity() != Activity.NONE
                && status.activity() != e.status.activity()) {
            e.manualAfk = false;
            markChanged(player);
        }
        if (!status.sameState(e.status)) {
            markChanged(player);
        }
        // Only the move into AFK sets the origin. A report with 300 idle seconds at now =
        // 1,000,000 gives 700,000; later AFK reports keep that origin.
        if (status.has(StatusFlag.AFK) && !wasAfk) {
            // reconstruct "AFK since" from the supplied idle duration
            e.idleSince = now - status.idleSeconds() * 1000L;
        }
        // idle time is recomputed in current() from idleSince
        e.status = status.withIdleSeconds(0);
        // A player who stops reporting any status (and isn't manually AFK)
        // drops its projection too.
        if (wasActive && e.status.isNone() && !e.manualAfk && !e.projection.isNone()) {
            e.projection = HoloState.Projection.EMPTY;
            markProjectionChanged(player);
        }
    }

    private void applyProjection(UUID player, Entry e, HoloState.Projection projection) {
        // An equal projection marks nothing, so repeated identical updates cause no broadcast.
        if (!projection.equals(e.projection)) {
            e.projection = projection;
            markProjectionChanged(player);
        }
    }

    private void markChanged(UUID player) {
        synchronized (changed) {
            changed.add(player);
        }
    }

    private void markProjectionChanged(UUID player) {
        synchronized (changedProjections) {
            changedProjections.add(player);
        }
    }

    private static Entry fresh(long now) {
        Entry e = new Entry();
        // All clocks start at creation, so the first refill measures elapsed time from here; the
        // token counts start full through the field initializers.
        e.refilledAt = now;
        e.projRefilledAt = now;
        e.idleSince = now;
        return e;
    }

    /**
     * Token refill: {@code min(burst, tokens + elapsed * rate / 1000)} with
     * elapsed in real milliseconds. Shared by the status lane and the
     * projection lane.
     */
    private static double nextTokens(double tokens, double rate, double burst, long lastAt, long now) {
        // A backward clock jump is not elapsed time; hold the bucket.
        if (now < lastAt) return tokens;
        long dt = now - lastAt;
        // Example: 250 ms at 8 per second takes 2.0 tokens to 4.0; the result never exceeds the
        // burst.
        return Math.min(burst, tokens + dt * rate / 1000.0);
    }

    /** Drops expired or clock-skewed cooldown records. */
    private static void pruneCooldowns(Map<UUID, Long> map, long now, long cooldownMs) {
        map.entrySet().removeIf(entry -> {
            Long last = entry.getValue();
            // Null times and future times are dropped along with expired ones.
            return last == null || now < last || now - last >= cooldownMs;
        });
    }

    /** Forgets every player the predicate reports as offline. */
    public void retainOnline(Predicate<UUID> online) {
        List<UUID> removed = new ArrayList<>();
        Iterator<UUID> it = entries.keySet().iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (!online.test(id)) {
                // Removing through the key iterator removes the whole map entry. The collected ids
                // are then purged from each change set in one locked pass.
                it.remove();
                removed.add(id);
            }
        }
        if (!removed.isEmpty()) {
            synchronized (changed) {
                changed.removeAll(removed);
            }
            synchronized (changedProjections) {
                changedProjections.removeAll(removed);
            }
        }
    }
}
