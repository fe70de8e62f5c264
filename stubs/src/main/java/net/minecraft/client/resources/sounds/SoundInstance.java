// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance, not the real type: holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
