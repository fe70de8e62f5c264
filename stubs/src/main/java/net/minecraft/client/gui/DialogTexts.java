// Stand-in for Minecraft's net.minecraft.client.gui.DialogTexts (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

public class DialogTexts {
    public static final ITextComponent field_240632_c_ = new TranslationTextComponent("gui.done"); // GUI_DONE
}
