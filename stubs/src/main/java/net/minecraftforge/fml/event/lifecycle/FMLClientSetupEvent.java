/* Stand-in for Forge's FMLClientSetupEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /** Queued; the loader runs the work after the event (runWork). */
    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** The loader's part: runs the queued work in order. */
    public void runWork() {
        for (Runnable r : new ArrayList<>(work)) r.run();
        work.clear();
    }
}
