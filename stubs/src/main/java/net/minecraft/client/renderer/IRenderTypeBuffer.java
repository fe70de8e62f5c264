// Stand-in for Minecraft's net.minecraft.client.renderer.IRenderTypeBuffer (MCP names), not the real type: holds
// only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

public interface IRenderTypeBuffer {
    IVertexBuilder getBuffer(RenderType type);
}
