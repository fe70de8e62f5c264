// Stand-in for the Minecraft type class_266 (ScoreboardObjective) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_266 {
    public final String name;

    public class_266(String name) {
        this.name = name;
    }
}
