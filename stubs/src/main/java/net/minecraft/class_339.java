// Stand-in for the Minecraft type class_339 (ClickableWidget / AbstractButtonWidget) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

/**
 * Holds a widget's bounds, flags and message; rendering only logs them, and a set tooltip is
 * stored but never shown, unlike the game, which shows it on hover.
 */
public class class_339 implements class_364, class_4068 {
    public int field_22760;
    public int field_22761;
    protected int field_22758;
    protected int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    public class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    private void draw() {
        if (!field_22764) return;
        class_332.log.add(String.format("widget [%d, %d, %dx%d]%s \"%s\"", field_22760, field_22761,
                field_22758, field_22759, field_22763 ? "" : " inactive", message == null ? "" : message.getString()));
    }

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        draw();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        draw();
    }
}
