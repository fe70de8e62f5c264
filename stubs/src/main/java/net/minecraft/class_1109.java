// Stand-in for the Minecraft type class_1109 (PositionedSoundInstance) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1109 {
    public final class_3414 sound;
    public final float pitch;
    public final float volume;

    public class_1109(class_3414 sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, pitch, volume);
    }
}
