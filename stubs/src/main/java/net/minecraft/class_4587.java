// Stand-in for the Minecraft type class_4587 (MatrixStack) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new class_1159()));
    }

    /**
     * Entries keep only a position matrix; the game's entries also carry a normal matrix, which
     * push copies and scale and rotate update.
     */
    public void method_22903() {
        stack.push(new class_4665(new class_1159(stack.peek().position)));
    }

    public void method_22909() {
        stack.pop();
    }

    public void method_22904(double x, double y, double z) {
        stack.peek().position.translate((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().position.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        stack.peek().position.scale(x, y, z);
    }

    public void method_22907(Quaternionf rotation) {
        stack.peek().position.rotate(rotation);
    }

    public class_4665 method_23760() {
        return stack.peek();
    }

    public static final class class_4665 {
        final class_1159 position;

        public class_4665(class_1159 position) {
            this.position = position;
        }

        public class_1159 method_23761() {
            return position;
        }
    }
}
