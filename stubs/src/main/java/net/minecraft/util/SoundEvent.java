// Stand-in for Minecraft's SoundEvent under MCP names (1.16.5), not the real one: a named sound.
package net.minecraft.util;

public class SoundEvent {
    private final ResourceLocation name;

    public SoundEvent(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    @Override
    public String toString() { return name.toString(); }
}
