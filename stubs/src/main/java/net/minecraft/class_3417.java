// Stand-in for the Minecraft type class_3417 (SoundEvents) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14627 = new class_3414("block.note_block.chime");
}
