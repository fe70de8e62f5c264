/* Stand-in for Forge's event base class, not the real one: holds only what this mod calls. */
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    private Result result = Result.DEFAULT;
    private boolean canceled;

    public Result getResult() {
        return result;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
