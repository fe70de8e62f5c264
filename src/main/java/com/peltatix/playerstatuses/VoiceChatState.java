/*
 * Holds two static mute readers that any thread can query. bind replaces both, and the volatile
 * fields make a new binding visible to every thread on its next read.
 */
package com.peltatix.playerstatuses;

import java.util.function.BooleanSupplier;

/**
 * Read-only bridge to voice chat mute state. Until readers are bound, both
 * report false.
 */
public final class VoiceChatState {

    private static volatile BooleanSupplier micOff = () -> false;
    private static volatile BooleanSupplier soundOff = () -> false;

    private VoiceChatState() {
    }

    /** Bind the suppliers; null resets a reader to always-false. */
    public static void bind(BooleanSupplier mic, BooleanSupplier sound) {
        // Each call replaces both readers, so a caller that wants to keep one must pass it again;
        // a null resets only its own reader.
        micOff = mic != null ? mic : () -> false;
        soundOff = sound != null ? sound : () -> false;
    }

    /** True only when the bound reader reports the mic is off; false when unbound. */
    public static boolean isMicOff() {
        return micOff.getAsBoolean();
    }

    /** True only when the bound reader reports the sound is off; false when unbound. */
    public static boolean isSoundOff() {
        return soundOff.getAsBoolean();
    }
}
