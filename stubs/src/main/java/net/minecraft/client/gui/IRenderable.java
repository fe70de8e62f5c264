// Stand-in for Minecraft's net.minecraft.client.gui.IRenderable (MCP names), not the real type: a drawable.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

public interface IRenderable {
    void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick); // render
}
