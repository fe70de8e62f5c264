// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (1.21.9+), not the real type: holds
// only what this mod calls. Recording is a launcher-side collector that draws everything at once and keeps it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexRecorder;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

/**
 * Recording writes each text as a formatted line and runs each geometry renderer into its own
 * vertex recorder, labelled with the current order and render type.
 */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    OrderedSubmitNodeCollector order(int order);

    /** Keeps every text (as a line) and every piece of geometry (as recorded vertices), in submission order. */
    class Recording implements SubmitNodeCollector {
        public final List<String> texts = new ArrayList<>();
        public final List<VertexRecorder> geometry = new ArrayList<>();
        private int order;

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // The order applies to every later submission through this collector, direct ones
            // included, until order is called again.
            this.order = order;
            return this;
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode mode, int packedLight, int color, int backgroundColor, int outlineColor) {
            texts.add(String.format("order %d text \"%s\" at %.1f,%.1f colour #%08X%s light %d",
                    order, text.getString(), x, y, color, dropShadow ? " shadow" : "", packedLight));
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            draw(poseStack, String.valueOf(renderType), renderer);
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, net.minecraft.client.renderer.rendertype.RenderType renderType,
                                         CustomGeometryRenderer renderer) {
            draw(poseStack, String.valueOf(renderType), renderer);
        }

        private void draw(PoseStack poseStack, String type, CustomGeometryRenderer renderer) {
            VertexRecorder r = new VertexRecorder("order " + order + " " + type);
            renderer.render(poseStack.last(), r);
            geometry.add(r);
        }
    }
}
