/*
 * Limits how often status updates go out: a status is returned only when its activity or flags
 * changed from the last one returned, and not before the interval has passed since then. A
 * held-back change is not queued; the caller has to keep polling with the wanted status, and it is
 * returned on the first poll after the interval.
 */
package com.peltatix.playerstatuses;

/**
 * Decides which sampled statuses actually get sent: change-only with a minimum send interval.
 * A change held back by the interval is returned by a later {@link #poll} once the interval has
 * passed.
 */
public final class SendLimiter {

    public static final long DEFAULT_INTERVAL_MILLIS = 250L;

    private final long interval;
    /**
     * Null means nothing sent yet, or reset was called; while null, every check is skipped and the
     * next poll sends.
     */
    private PlayerStatus lastSent;
    private long lastSentAt;

    public SendLimiter() {
        this(DEFAULT_INTERVAL_MILLIS);
    }

    public SendLimiter(final long intervalMillis) {
        this.interval = intervalMillis;
    }

    /**
     * @return the status to send now, or {@code null} to hold off (unchanged, or rate-limited)
     */
    public PlayerStatus poll(final PlayerStatus wanted, final long now) {
        if (this.lastSent != null && now < this.lastSentAt) {
            // Clock went backwards: treat the interval as elapsed.
            this.lastSentAt = now - this.interval;
        }
        // sameState ignores idle seconds, so a change in idle count alone is never sent.
        if (this.lastSent != null && wanted.sameState(this.lastSent)) {
            return null;
        }
        // Example with 250 ms: sent at 1000, a change polled at 1100 gives null, and the same
        // change polled at 1250 is sent and becomes lastSent.
        if (this.lastSent != null && now - this.lastSentAt < this.interval) {
            return null;
        }
        this.lastSent = wanted;
        this.lastSentAt = now;
        return wanted;
    }

    /** Forgets the last sent status, so the next poll sends unconditionally. */
    public void reset() {
        // lastSentAt is left as is, but it is only read while lastSent is non-null, so it has no
        // effect until the next send overwrites it.
        this.lastSent = null;
    }

    /** The last status handed out by {@link #poll}. */
    public PlayerStatus lastSent() {
        return this.lastSent;
    }
}
