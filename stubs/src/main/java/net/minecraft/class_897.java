// Stand-in for the Minecraft type class_897 (EntityRenderer) (Fabric intermediary name), not the real one;
// it holds only what this mod calls. Its render methods fire the injection points the mod's mixins
// name (standin.fabric.Injections): the 1.21.2-1.21.8 render form and the 1.21.9+ submit form.
package net.minecraft;

import standin.fabric.Injections;

public class class_897 {
    public void method_3936(class_10017 state, class_4587 matrices, class_4597 buffers, int light) {
        if (state.field_53337 != null) {
            class_332.log.add("vanilla name tag \"" + state.field_53337.getString() + "\"");
        }
        Injections.fire(this, "net/minecraft/class_897", "method_3936", "TAIL", state, matrices, buffers, light);
    }

    /** The 1.21.9+ form: what the entity shows is submitted to the render queue with the camera's state. */
    public void method_3936(class_10017 state, class_4587 matrices, class_11659 queue, Object cameraState) {
        if (state.field_53337 != null) {
            class_332.log.add("vanilla name tag \"" + state.field_53337.getString() + "\"");
        }
        Injections.fire(this, "net/minecraft/class_897", "method_3936", "TAIL", state, matrices, queue, cameraState);
    }
}
