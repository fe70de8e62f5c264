/*
 * Tracks when the player last gave input, on a caller-supplied millisecond clock, and derives idle
 * time and AFK from it. input sets the instant directly; look stores each yaw and pitch sample and
 * counts it as input only when it moved enough from the previous sample.
 */
package com.peltatix.playerstatuses;

/**
 * Input-based idle clock: every input or noticeable look change resets the last-input instant,
 * and AFK is that instant growing older than the configured threshold. A look change only counts
 * if yaw or pitch moved by more than TURN_EPSILON since the last look sample.
 */
public final class IdleTracker {

    /** Minimum yaw/pitch change that counts as turning. */
    static final float TURN_EPSILON = 0.01F;

    private long lastInput;

    /**
     * False until the first look sample; that sample only seeds yaw and pitch and never counts as
     * turning.
     */
    private boolean hasLook;
    private float yaw;
    private float pitch;

    public IdleTracker(final long now) {
        this.lastInput = now;
    }

    /** Records an input at {@code now}. */
    public void input(final long now) {
        this.lastInput = now;
    }

    /** Looking around. Counts as input only when the angle really changed. */
    public boolean look(final long now, final float yaw, final float pitch) {
        boolean turned = false;
        if (this.hasLook) {
            // Strictly more than TURN_EPSILON: a yaw change of exactly 0.01 does not count, 0.02
            // does. The stored sample is updated either way, so slow drift below the epsilon on
            // every sample is never counted.
            turned = Math.abs(yaw - this.yaw) > TURN_EPSILON
                || Math.abs(pitch - this.pitch) > TURN_EPSILON;
        }
        this.hasLook = true;
        this.yaw = yaw;
        this.pitch = pitch;
        if (turned) {
            input(now);
        }
        return turned;
    }

    /** Milliseconds since the last honored input; a clock going backwards resets to 0. */
    public long idleMillis(final long now) {
        // A clock going backwards moves the stored instant to now, so later calls measure from
        // there.
        if (now < this.lastInput) {
            this.lastInput = now;
            return 0L;
        }
        return now - this.lastInput;
    }

    /** The last honored input instant. */
    public long lastInput() {
        return this.lastInput;
    }

    public boolean isAfk(final long now, final int afkAfterMinutes) {
        if (afkAfterMinutes <= 0) {
            return false;
        }
        // The multiplication is done in long; 5 minutes means idle for at least 300000 ms. Zero or
        // a negative threshold turns AFK off.
        return idleMillis(now) >= afkAfterMinutes * 60000L;
    }
}
