// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, not the real class:
// holds only what this mod calls (official and SRG names): the menu and the panel's place and size.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        super.init();
    }

    public T getMenu() { return menu; }
    public T m_6262_() { return menu; }
}
