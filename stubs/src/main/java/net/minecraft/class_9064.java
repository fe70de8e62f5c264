// Stand-in for the Minecraft type class_9064 (EntityAttachmentType) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_9064 {
    field_47744,
    field_47745
}
