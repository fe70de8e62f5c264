/* Stand-in for the NeoForge event bus's Event, not the real one: holds only what this mod calls. */
package net.neoforged.bus.api;

public abstract class Event {
    private Result result = Result.DEFAULT;

    public Result getResult() {
        return result;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
