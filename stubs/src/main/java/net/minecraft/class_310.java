// Stand-in for the Minecraft type class_310 (MinecraftClient) (Fabric intermediary name), not the real one;
// it holds only what this mod calls. It extends the official-name Minecraft because the Fabric API
// stand-ins serve intermediary bands and mc26 (official names) with one callback type.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

public class class_310 extends net.minecraft.client.Minecraft {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public final class_312 field_1729 = new class_312();
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();

    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_1041 window = new class_1041();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    public class_634 networkHandler;
    public class_1297 cameraEntity;
    public boolean windowFocused = true;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public static boolean method_1498() {
        return instance != null && !instance.field_1690.field_1842;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4480() / window.guiScale, window.method_4507() / window.guiScale);
        }
    }

    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1569() {
        return windowFocused;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, as the game loop does once a frame. */
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
