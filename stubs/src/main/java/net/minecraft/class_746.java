// Stand-in for the Minecraft type class_746 (ClientPlayerEntity) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_746 extends class_742 {
    public class_746(class_638 world, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
    }
}
