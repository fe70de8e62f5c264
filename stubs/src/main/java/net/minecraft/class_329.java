// Stand-in for the Minecraft type class_329 (InGameHud) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_329 {
    public class_2561 overlayMessage;
    private final class_338 chatHud = new class_338();

    public void method_1758(class_2561 message, boolean tinted) {
        this.overlayMessage = message;
    }

    public class_338 method_1743() {
        return chatHud;
    }
}
