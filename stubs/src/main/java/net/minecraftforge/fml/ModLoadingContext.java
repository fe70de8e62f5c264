/* Stand-in for Forge's ModLoadingContext, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ModLoadingContext {
    private static ModLoadingContext current = new ModLoadingContext();

    /** Extension points the mod registered, by point class or 1.16-style point object. */
    private final Map<Object, Supplier<?>> extensions = new LinkedHashMap<>();

    public static ModLoadingContext get() {
        return current;
    }

    /** The loader's part: the context of the mod being constructed. */
    protected static void setCurrent(ModLoadingContext context) {
        current = context;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensions.put(point, extension);
    }

    public <T> void registerExtensionPoint(ExtensionPoint<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** The loader's part: what the mod registered for a point, or null. */
    @SuppressWarnings("unchecked")
    public <T> Supplier<T> getExtensionPoint(Class<T> point) {
        return (Supplier<T>) extensions.get(point);
    }

    @SuppressWarnings("unchecked")
    public <T> Supplier<T> getExtensionPoint(ExtensionPoint<T> point) {
        return (Supplier<T>) extensions.get(point);
    }
}
