// Stand-in for Minecraft's net.minecraft.client.MouseHandler, not the real class: holds only what this mod calls
// plus setters for a launcher.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;
    private boolean left;
    private boolean right;

    public void setPos(double x, double y) { this.x = x; this.y = y; }

    public double xpos() { return x; }
    public double ypos() { return y; }
    public boolean isLeftPressed() { return left; }
    public boolean isRightPressed() { return right; }
    public double m_91589_() { return x; }
    public double m_91594_() { return y; }
    public boolean m_91560_() { return left; }
    public boolean m_91584_() { return right; }
}
