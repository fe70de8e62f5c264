// Stand-in for the Minecraft type class_476 (GenericContainerScreen, a chest's screen) (Fabric
// intermediary name), not the real one; the mod sees it as a class_465 over a class_1707 menu.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_2561 title) {
        super(handler, title);
    }
}
