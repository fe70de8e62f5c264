// Stand-in for the Minecraft type class_3913 (PropertyDelegate) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_3913 {
    int method_17390(int index);

    int method_17389();
}
