/* Stand-in for NeoForge's ModLoadingContext, not the real one: holds only what this mod calls.
 * The loader sets the container being constructed; extensions go to that container. */
package net.neoforged.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        activeContainer.registerExtensionPoint(point, extension);
    }
}
