// Stand-in for the Minecraft type class_4588 (VertexConsumer); records each finished vertex into class_332.log (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Nothing reaches a GPU buffer here: each vertex becomes one text line in class_332.log, ended
 * when the next position starts, at method_1344, or right after method_60803.
 */
public class class_4588 {
    private final String layer;
    private final StringBuilder vertex = new StringBuilder();

    public class_4588(String layer) {
        this.layer = layer;
    }

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        flush();
        Vector3f p = matrix.transformPosition(new Vector3f(x, y, z));
        vertex.append("vertex ").append(layer).append(String.format(" (%.3f, %.3f, %.3f)", p.x, p.y, p.z));
        return this;
    }

    public class_4588 method_1336(int r, int g, int b, int a) {
        vertex.append(String.format(" color=%02x%02x%02x%02x", a, r, g, b));
        return this;
    }

    public class_4588 method_39415(int argb) {
        vertex.append(String.format(" color=%08x", argb));
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        vertex.append(" uv=").append(u).append(',').append(v);
        return this;
    }

    public class_4588 method_22916(int light) {
        vertex.append(" light=").append(light);
        return this;
    }

    public class_4588 method_60803(int light) {
        vertex.append(" light=").append(light);
        flush();
        return this;
    }

    public void method_1344() {
        flush();
    }

    private void flush() {
        if (vertex.length() == 0) return;
        class_332.log.add(vertex.toString());
        vertex.setLength(0);
    }
}
