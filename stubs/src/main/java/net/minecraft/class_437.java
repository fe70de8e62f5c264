// Stand-in for the Minecraft type class_437 (Screen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls. It extends the official-name Screen because the Fabric API
// stand-ins serve intermediary bands and mc26 (official names) with one callback type.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 extends net.minecraft.client.gui.screens.Screen implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected final List<class_364> field_22786 = new ArrayList<>();
    protected final List<class_339> field_22791 = new ArrayList<>();
    private final List<class_4068> field_33816 = new ArrayList<>();
    public class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        super(null);
        this.field_22785 = title;
    }

    /** Called by the game when the screen is shown or resized. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25422() {
        return true;
    }

    public List<? extends class_364> method_25396() {
        return field_22786;
    }

    protected <T extends class_339> T method_25411(T button) {
        field_22791.add(button);
        field_22786.add(button);
        return button;
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        field_33816.add(child);
        field_22786.add(child);
        return child;
    }

    protected class_4068 method_37060(class_4068 drawable) {
        field_33816.add(drawable);
        return drawable;
    }

    protected class_4068 method_37060(class_4068.Functional drawable) {
        field_33816.add(drawable);
        return drawable;
    }

    protected void method_37067() {
        field_22791.clear();
        field_22786.clear();
        field_33816.clear();
    }

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        for (class_339 b : new ArrayList<>(field_22791)) b.method_25394(matrices, mouseX, mouseY, delta);
        for (class_4068 d : new ArrayList<>(field_33816)) d.method_25394(matrices, mouseX, mouseY, delta);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 d : new ArrayList<>(field_33816)) d.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_4587 matrices) {
        // This fills one flat color, while the game draws a vertical gradient from this color to
        // 0xD0101010 over the world.
        class_332.method_25294(matrices, 0, 0, field_22789, field_22790, 0xC0101010);
    }

    public void method_25420(class_332 context) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /**
     * Only each line's text is drawn, at fixed offsets; the game's tooltip also draws a background
     * box and keeps itself inside the screen.
     */
    public void method_25417(class_4587 matrices, List<class_5481> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            field_22793.method_30883(matrices, lines.get(i).text, x + 12, y - 12 + i * 10, 0xFFFFFFFF);
        }
    }
}
