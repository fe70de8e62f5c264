// Stand-in for the Minecraft type class_8791 (SyncedClientOptions) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public record class_8791(String comp_1951) {
}
