/*
 * Launcher-side helper of the stand-in game (no such class in the real game): the clock that the
 * games of a session read instead of System.currentTimeMillis(), so a session can let minutes pass
 * (a player standing still past the AFK time) without waiting them out. Shared by every game.
 */
package standin.session;

public final class Clock {
    private static volatile long offset;

    private Clock() {
    }

    public static long millis() {
        return System.currentTimeMillis() + offset;
    }

    /** Lets this much time pass for every game of the session. */
    public static void advance(long millis) {
        offset += millis;
    }
}
