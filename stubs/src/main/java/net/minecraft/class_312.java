// Stand-in for the Minecraft type class_312 (Mouse) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_312 {
    public double x;
    public double y;
    public boolean leftDown;
    public boolean rightDown;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    public boolean method_1608() {
        return leftDown;
    }

    public boolean method_1609() {
        return rightDown;
    }
}
