// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture, not the real class: holds only what this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0x00F000F0;
}
