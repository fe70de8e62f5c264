// Stand-in for Minecraft's net.minecraft.client.gui.screen.EditSignScreen (MCP names), not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.ITextComponent;

public class EditSignScreen extends Screen {
    public EditSignScreen(ITextComponent title) { super(title); }
}
