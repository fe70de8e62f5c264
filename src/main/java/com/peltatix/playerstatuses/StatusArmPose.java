/*
 * Maps a player's status, handedness and animation age to a left/right arm pose pair, with no
 * renderer state involved. forStatus first picks a main-arm and an off-arm pose from the activity
 * and flags. It then orders them as (left, right) by handedness.
 */
package com.peltatix.playerstatuses;

/**
 * Which arm pose a player's status asks the renderer to apply to each arm.
 * Derived from the status alone, without renderer state.
 */
public enum StatusArmPose {
    DEFAULT,
    LOW,
    HIGH;

    /** The pose of the left and right arm, already swapped for handedness by {@link #forStatus}. */
    public static final class Pair {
        /**
         * A shared both-default pair, returned for no status and for activities with no pose.
         */
        public static final Pair NONE = new Pair(DEFAULT, DEFAULT);

        private final StatusArmPose left;
        private final StatusArmPose right;

        public Pair(StatusArmPose left, StatusArmPose right) {
            this.left = left;
            this.right = right;
        }

        public StatusArmPose left() {
            return left;
        }

        public StatusArmPose right() {
            return right;
        }

        /**
         * Lets a renderer skip posing when neither arm changes.
         */
        public boolean isDefault() {
            return right == DEFAULT && left == DEFAULT;
        }
    }

    /**
     * The arm poses for one player's status. Typing and commands alternate
     * both arms (or hold main high, off low while AFK/unfocused), inventory
     * and reading raise both arms, chat and other screens raise the main arm
     * only; anything else keeps the default pose.
     */
    public static Pair forStatus(PlayerStatus status, boolean rightHanded, float ageInTicks) {
        // A null or empty status leaves both arms in the default pose before the activity is read.
        if (status == null || status.isNone()) return Pair.NONE;
        Activity activity = status.activity();
        StatusArmPose main;
        StatusArmPose off;
        if (activity == Activity.TYPING || activity == Activity.COMMAND) {
            if (status.has(StatusFlag.AFK) || status.has(StatusFlag.UNFOCUSED)) {
                main = HIGH;
                off = LOW;
            } else {
                // Swap the arms every two ticks, using the fractional age directly.
                float phase = ageInTicks % 4f;
                if (phase < 0f) phase += 4f; // % keeps the sign of negative ages
                // The phase lies in [0, 4), so halving and truncating gives 0 below 2 and 1 from 2
                // up. For example age 5.5 gives phase 1.5, main HIGH; age 6.0 gives phase 2.0,
                // main LOW.
                boolean first = ((int) (phase * (4f / 8f)) & 1) == 0;
                main = first ? HIGH : LOW;
                off = first ? LOW : HIGH;
            }
        } else if (activity == Activity.INVENTORY || activity.category() == Category.READING) {
            main = HIGH;
            off = HIGH;
        } else if (activity == Activity.CHAT || activity.isScreen()) {
            main = HIGH;
            off = LOW;
        } else {
            // Activities outside these branches return before the handedness swap, which would
            // make no difference for a both-default pair.
            return Pair.NONE;
        }
        // Pair is (left, right): the main hand is the right one for right-handed players.
        return rightHanded ? new Pair(off, main) : new Pair(main, off);
    }
}
