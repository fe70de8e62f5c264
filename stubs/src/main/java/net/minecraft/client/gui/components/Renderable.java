// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable, not the real type: holds only what this
// mod calls. Every version's draw method is a default that leads to the newer one, so one type serves all bands.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    /** 26.x */
    default void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }
    /** 1.20+ official. */
    default void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /** 1.20.x SRG. */
    default void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    /** 1.19.4 SRG (PoseStack). */
    default void m_86412_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {}
    /** 1.17-1.19.3 SRG (PoseStack; Widget's draw method). */
    default void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        m_86412_(poseStack, mouseX, mouseY, partialTick);
    }
}
