// Stand-in for Minecraft's net.minecraft.client.audio.SimpleSound (MCP names), not the real class: holds only
// what this mod calls; a sound is its event, pitch and volume.
package net.minecraft.client.audio;

import net.minecraft.util.SoundEvent;

public class SimpleSound implements ISound {
    public final SoundEvent sound;
    public final float pitch;
    public final float volume;

    public SimpleSound(SoundEvent sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static SimpleSound func_194007_a(SoundEvent sound, float pitch, float volume) { return new SimpleSound(sound, pitch, volume); }

    @Override public String toString() { return sound + " pitch " + pitch + " volume " + volume; }
}
