// Stand-in for Minecraft's CommonComponents (official names with SRG aliases), not the real one.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component f_130655_ = GUI_DONE;

    private CommonComponents() {}
}
