// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, not the real class: holds only what this mod
// calls; every sound played is recorded.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }
    public void m_120367_(SoundInstance sound) { play(sound); }
}
