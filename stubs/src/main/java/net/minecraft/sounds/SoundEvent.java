// Stand-in for Minecraft's SoundEvent, not the real one: a named sound.
package net.minecraft.sounds;

public class SoundEvent {
    private final String location;

    public SoundEvent(String location) { this.location = location; }

    public String getLocation() { return location; }

    @Override
    public String toString() { return location; }
}
