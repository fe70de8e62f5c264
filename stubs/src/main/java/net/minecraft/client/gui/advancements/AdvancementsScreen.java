// Stand-in for Minecraft's net.minecraft.client.gui.advancements.AdvancementsScreen (MCP names), not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.advancements;

import net.minecraft.util.text.ITextComponent;

public class AdvancementsScreen extends net.minecraft.client.gui.screen.Screen {
    public AdvancementsScreen(ITextComponent title) { super(title); }
}
