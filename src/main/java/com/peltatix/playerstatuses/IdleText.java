/*
 * Formats an idle time given in seconds as a short text using the two largest units, padding the
 * minutes to two digits only in the hours form.
 */
package com.peltatix.playerstatuses;

/**
 * Human idle duration: nothing under a minute, then 1m … 59m, 1h 05m … 23h 59m, 1d 3h …
 */
public final class IdleText {

    private IdleText() {
    }

    /**
     * Example: 3725 s is 62 min, so "1h 02m"; 90000 s is 25 h, so "1d 1h"; 59 s or any negative
     * value gives "".
     */
    public static String duration(final int seconds) {
        if (seconds < 60) {
            return "";
        }
        final int minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m";
        }
        final int hours = minutes / 60;
        if (hours < 24) {
            final int rem = minutes % 60;
            return hours + "h " + (rem < 10 ? "0" : "") + rem + "m";
        }
        final int days = hours / 24;
        return days + "d " + (hours % 24) + "h";
    }
}
