// Stand-in for the Minecraft type class_357 (SliderWidget) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25344();

    protected abstract void method_25346();

    /** What dragging the slider to a value does. */
    public void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25346();
        method_25344();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) return false;
        setValue((mouseX - (field_22760 + 4)) / (double) (field_22758 - 8));
        return true;
    }
}
