/*
 * Holds one player's status as an immutable value: an activity, a bit set of StatusFlag bits and
 * an AFK idle time. Every construction path goes through the single constructor, which
 * canonicalizes, so the with-methods and filter can pass raw values and still get a valid result.
 */
package com.peltatix.playerstatuses;

import java.util.function.Predicate;

/**
 * Immutable status snapshot: an activity, flag bits and idle seconds (kept only while AFK).
 */
public final class PlayerStatus {

    /** The empty status — "nothing set" and the default fallback. */
    public static final PlayerStatus NONE = new PlayerStatus(Activity.NONE, 0, 0);

    private final Activity activity;
    private final int flags;
    private final int idleSeconds;

    /** Canonicalizes: unknown flag bits stripped, AFK-only idle seconds kept, clamped >= 0. */
    public PlayerStatus(final Activity activity, final int flags, final int idleSeconds) {
        this.activity = activity == null ? Activity.NONE : activity;
        this.flags = flags & StatusFlag.KNOWN;
        // Idle seconds exist only together with the AFK flag: clearing AFK through withFlag or
        // filter zeroes them, and a negative count becomes 0.
        this.idleSeconds = StatusFlag.AFK.in(this.flags) ? Math.max(0, idleSeconds) : 0;
    }

    /**
     * Starts with no idle seconds; repeating a flag just sets the same bit again.
     */
    public static PlayerStatus of(final Activity activity, final StatusFlag... flags) {
        int bits = 0;
        for (final StatusFlag flag : flags) {
            bits |= flag.bit();
        }
        return new PlayerStatus(activity, bits, 0);
    }

    public Activity activity() {
        return this.activity;
    }

    public int flags() {
        return this.flags;
    }

    public boolean has(final StatusFlag flag) {
        return flag.in(this.flags);
    }

    public int idleSeconds() {
        return this.idleSeconds;
    }

    public boolean isNone() {
        // Idle seconds are not checked, though they are always 0 here since AFK is a flag.
        return this.activity == Activity.NONE && this.flags == 0;
    }

    public PlayerStatus withActivity(final Activity activity) {
        return new PlayerStatus(activity, this.flags, this.idleSeconds);
    }

    public PlayerStatus withFlag(final StatusFlag flag, final boolean on) {
        final int bits = on ? this.flags | flag.bit() : this.flags & ~flag.bit();
        return new PlayerStatus(this.activity, bits, this.idleSeconds);
    }

    public PlayerStatus withIdleSeconds(final int seconds) {
        return new PlayerStatus(this.activity, this.flags, seconds);
    }

    /**
     * Drops state whose category is not allowed: a disallowed activity becomes NONE and
     * disallowed flags are cleared.
     */
    public PlayerStatus filter(final Predicate<Category> hostAllows) {
        // An activity whose category is null is always kept; only a category that the predicate
        // refuses turns it into NONE.
        Activity allowedActivity = this.activity;
        if (allowedActivity.category() != null
            && !hostAllows.test(allowedActivity.category())) {
            allowedActivity = Activity.NONE;
        }
        int allowedFlags = 0;
        // Only flags that are set and whose category is allowed survive; the idle seconds passed
        // on are dropped by the constructor if AFK did not survive.
        for (final StatusFlag flag : StatusFlag.values()) {
            if (flag.in(this.flags) && hostAllows.test(flag.category())) {
                allowedFlags |= flag.bit();
            }
        }
        return new PlayerStatus(allowedActivity, allowedFlags, this.idleSeconds);
    }

    /**
     * Ignores idle seconds, so a status whose only change is a rising idle count is the same
     * state; SendLimiter uses this to skip sending it.
     */
    public boolean sameState(final PlayerStatus other) {
        return other != null
            && this.activity == other.activity
            && this.flags == other.flags;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlayerStatus)) {
            return false;
        }
        final PlayerStatus other = (PlayerStatus) obj;
        return this.activity == other.activity
            && this.flags == other.flags
            && this.idleSeconds == other.idleSeconds;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal statuses hash alike.
        return (this.activity.hashCode() * 31 + this.flags) * 31 + this.idleSeconds;
    }

    @Override
    public String toString() {
        // Produces, e.g., the activity key, then "+" and each set flag's key in StatusFlag
        // declaration order, then " 120s" only when idle seconds are positive.
        final StringBuilder sb = new StringBuilder(this.activity.key());
        for (final StatusFlag flag : StatusFlag.values()) {
            if (flag.in(this.flags)) {
                sb.append('+').append(flag.key());
            }
        }
        if (this.idleSeconds > 0) {
            sb.append(' ').append(this.idleSeconds).append('s');
        }
        return sb.toString();
    }
}
