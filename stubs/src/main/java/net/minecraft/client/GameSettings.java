// Stand-in for Minecraft's net.minecraft.client.GameSettings (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.settings.PointOfView;

public class GameSettings {
    public boolean field_74319_N; // hideGUI
    public final KeyBinding field_74351_w = new KeyBinding("key.forward", 87, "key.categories.movement");
    public final KeyBinding field_74370_x = new KeyBinding("key.left", 65, "key.categories.movement");
    public final KeyBinding field_74368_y = new KeyBinding("key.back", 83, "key.categories.movement");
    public final KeyBinding field_74366_z = new KeyBinding("key.right", 68, "key.categories.movement");
    public final KeyBinding field_74314_A = new KeyBinding("key.jump", 32, "key.categories.movement");
    public final KeyBinding field_228046_af_ = new KeyBinding("key.sneak", 340, "key.categories.movement");
    /**
     * Mouse buttons 1 and 0 here carry no input type, unlike Minecraft, which marks use and attack
     * as mouse bindings.
     */
    public final KeyBinding field_74313_G = new KeyBinding("key.use", 1, "key.categories.gameplay");
    public final KeyBinding field_74312_F = new KeyBinding("key.attack", 0, "key.categories.gameplay");
    public PointOfView pointOfView = PointOfView.FIRST_PERSON;

    public PointOfView func_243230_g() { return pointOfView; }
}
