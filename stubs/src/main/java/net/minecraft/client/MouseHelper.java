// Stand-in for Minecraft's net.minecraft.client.MouseHelper (MCP names), not the real class: holds only what this
// mod calls plus setters for a launcher.
package net.minecraft.client;

public class MouseHelper {
    private double x;
    private double y;
    private boolean left;
    private boolean right;

    public void setPos(double x, double y) { this.x = x; this.y = y; }

    public double func_198024_e() { return x; }
    public double func_198026_f() { return y; }
    public boolean func_198030_b() { return left; }
    public boolean func_198031_d() { return right; }
}
