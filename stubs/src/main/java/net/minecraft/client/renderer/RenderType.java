// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, not the real class: holds only what this mod
// calls (official, SRG and MCP names); a render type is just its name here.
package net.minecraft.client.renderer;

public class RenderType {
    private final String name;

    public RenderType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }

    public static RenderType textBackground() { return new RenderType("text_background"); }
    public static RenderType m_269058_() { return textBackground(); }
    public static RenderType m_110497_(net.minecraft.resources.ResourceLocation texture) { return new RenderType("text[" + texture + "]"); }
    public static RenderType func_228658_l_(net.minecraft.util.ResourceLocation texture) { return new RenderType("text[" + texture + "]"); }
}
