// Stand-in for Minecraft's TranslatableComponent (1.16-1.18 official names), not the real one:
// translatable text with arguments.
package net.minecraft.network.chat;

public class TranslatableComponent extends MutableComponent {
    public TranslatableComponent(String key, Object... args) { super(key, args); }
}
