// Stand-in for Minecraft's SoundEvents (official names with SRG aliases), not the real one: the
// sound this mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("minecraft:entity.experience_orb.pickup");
    public static final SoundEvent f_11871_ = EXPERIENCE_ORB_PICKUP;

    private SoundEvents() {}
}
