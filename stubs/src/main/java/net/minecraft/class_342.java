// Stand-in for the Minecraft type class_342 (TextFieldWidget) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text;
    }
}
