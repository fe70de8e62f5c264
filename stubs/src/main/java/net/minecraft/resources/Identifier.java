// Stand-in for Minecraft's Identifier (the 1.21.11+ name of ResourceLocation), not the real one.
// It extends the ResourceLocation stand-in so one payload type serves both namings.
package net.minecraft.resources;

public class Identifier extends ResourceLocation {
    public Identifier(String namespace, String path) { super(namespace, path); }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier parse(String id) {
        ResourceLocation parsed = new ResourceLocation(id);
        return new Identifier(parsed.getNamespace(), parsed.getPath());
    }
}
