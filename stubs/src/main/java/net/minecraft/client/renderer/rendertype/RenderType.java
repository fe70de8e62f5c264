// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (26.x), not the real class: holds
// only what this mod calls; a render type is just its name here.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    public RenderType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
