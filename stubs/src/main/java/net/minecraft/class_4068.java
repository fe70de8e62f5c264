// Stand-in for the Minecraft type class_4068 (Drawable) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_4068 {
    default void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
    }

    default void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Stand-in only: both render shapes above are default methods so that bands of every version
     * can implement this type; this sub-type is what a lambda passed as a drawable becomes.
     */
    @FunctionalInterface
    interface Functional extends class_4068 {
        @Override
        void method_25394(class_332 context, int mouseX, int mouseY, float delta);
    }
}
