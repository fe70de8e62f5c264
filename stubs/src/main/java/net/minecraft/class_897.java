// Stand-in for the Minecraft type class_897 (EntityRenderer) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_897 {
    public void method_3936(class_10017 state, class_4587 matrices, class_4597 buffers, int light) {
        if (state.field_53337 != null) {
            class_332.log.add("vanilla name tag \"" + state.field_53337.getString() + "\"");
        }
    }
}
