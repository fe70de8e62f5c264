// Stand-in for Minecraft's net.minecraft.client.gui.screen.inventory.ContainerScreen (MCP names), not the real
// class: holds only what this mod calls: the container and the panel's place and size.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.inventory.container.Container;
import net.minecraft.util.text.ITextComponent;

public class ContainerScreen<T extends Container> extends Screen {
    protected final T field_147002_h;     // container
    protected int field_146999_f = 176;   // xSize
    protected int field_147000_g = 166;   // ySize
    protected int field_147003_i;         // guiLeft
    protected int field_147009_r;         // guiTop

    public ContainerScreen(T container, ITextComponent title) {
        super(title);
        this.field_147002_h = container;
    }

    @Override
    protected void func_231160_c_() {
        field_147003_i = (field_230708_k_ - field_146999_f) / 2;
        field_147009_r = (field_230709_l_ - field_147000_g) / 2;
    }

    public T func_212873_a_() { return field_147002_h; } // getContainer
}
