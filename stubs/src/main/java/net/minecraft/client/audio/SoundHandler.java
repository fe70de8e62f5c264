// Stand-in for Minecraft's net.minecraft.client.audio.SoundHandler (MCP names), not the real class: holds only
// what this mod calls; every sound played is recorded.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;

public class SoundHandler {
    public final List<ISound> played = new ArrayList<>();

    public void func_147682_a(ISound sound) { played.add(sound); }
}
