// Stand-in for the Minecraft type class_10017 (EntityRenderState) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_10017 {
    public int field_53528;
    public float field_53328;
    public float field_53330;
    public class_2561 field_53337;
    public class_243 field_53338;
    public int field_61820 = 0xF000F0;
}
