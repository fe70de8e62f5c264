/* Stand-in for NeoForge's ModContainer, not the real one: holds only what this mod calls. */
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String id, String version) {
        this.info = new IModInfo() {
            @Override
            public Object getVersion() {
                return version;
            }
        };
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** NeoForge 1.20.5+: an extension such as the config screen factory. */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    /** NeoForge 1.20.2-1.20.4, through ModLoadingContext. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> extension = extensionPoints.get(point);
        return extension == null ? Optional.empty() : Optional.of(point.cast(extension.get()));
    }
}
