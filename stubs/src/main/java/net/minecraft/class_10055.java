// Stand-in for the Minecraft type class_10055 (PlayerEntityRenderState) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_10055 extends class_10017 {
    public float field_53446;
    public class_4050 field_53465 = class_4050.field_18076;
    public boolean field_53459;
    public boolean field_53411;
    public boolean field_53412;
    public boolean field_53414;
    public float field_53404;
    public float field_63604;
    public class_1306 field_55303 = class_1306.field_6183;
    public class_572.class_573 field_55304 = class_572.class_573.field_3409;
    public class_572.class_573 field_55306 = class_572.class_573.field_3409;
    public class_2561 field_53525;
    public boolean field_62758;
}
