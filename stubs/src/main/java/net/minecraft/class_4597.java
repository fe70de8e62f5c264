// Stand-in for the Minecraft type class_4597 (VertexConsumerProvider) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** A provider whose buffers record every vertex into class_332.log. */
    class class_4598 implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return new class_4588(layer.name);
        }
    }
}
