// Stand-in for the Minecraft type class_423 (SleepingChatScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_423 extends class_408 {
    public class_423() {
        super("");
    }
}
