// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector (1.21.9+), not the real type:
// holds only what this mod calls to queue in-world text and geometry.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public interface OrderedSubmitNodeCollector {
    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int packedLight, int color, int backgroundColor, int outlineColor);

    /** 1.21.9-1.21.11 render types. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    /** 26.x render types. */
    void submitCustomGeometry(PoseStack poseStack, net.minecraft.client.renderer.rendertype.RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer renderer);
}
