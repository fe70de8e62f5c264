// Stand-in for Minecraft's net.minecraft.client.gui.screens.ProgressScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    public ProgressScreen(boolean clearScreenAfterStop) { super(Component.literal("Progress")); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
