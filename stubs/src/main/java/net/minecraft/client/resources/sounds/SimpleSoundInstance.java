// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance, not the real class: holds
// only what this mod calls; a sound is its event, pitch and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    public final SoundEvent sound;
    public final float pitch;
    public final float volume;

    public SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound, pitch, volume); }
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { return forUI(sound, pitch, volume); }

    @Override public String toString() { return sound + " pitch " + pitch + " volume " + volume; }
}
