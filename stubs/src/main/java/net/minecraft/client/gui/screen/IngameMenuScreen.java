// Stand-in for Minecraft's net.minecraft.client.gui.screen.IngameMenuScreen (MCP names), not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.ITextComponent;

public class IngameMenuScreen extends Screen {
    public IngameMenuScreen(ITextComponent title) { super(title); }
}
