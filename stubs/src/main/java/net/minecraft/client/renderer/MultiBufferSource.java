// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, not the real type: holds only what
// this mod calls; Recording is a launcher-side source that keeps every vertex drawn per render type.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexRecorder;

public interface MultiBufferSource extends IRenderTypeBuffer {
    @Override
    VertexConsumer getBuffer(RenderType type);

    default VertexConsumer m_6299_(RenderType type) { return getBuffer(type); }

    /** Serves both namings (also an IRenderTypeBuffer); every buffer handed out is kept in {@link #buffers}. */
    class Recording implements MultiBufferSource, IRenderTypeBuffer {
        public final List<VertexRecorder> buffers = new ArrayList<>();

        @Override
        public VertexRecorder getBuffer(RenderType type) {
            VertexRecorder r = new VertexRecorder(String.valueOf(type));
            buffers.add(r);
            return r;
        }
    }
}
