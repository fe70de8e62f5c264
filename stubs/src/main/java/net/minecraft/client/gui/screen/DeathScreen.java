// Stand-in for Minecraft's net.minecraft.client.gui.screen.DeathScreen (MCP names), not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screen;

import net.minecraft.util.text.ITextComponent;

public class DeathScreen extends Screen {
    public DeathScreen(ITextComponent title) { super(title); }
}
