// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes (26.x), not the real class: holds
// only what this mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
    public static RenderType textBackground() { return new RenderType("text_background"); }
}
