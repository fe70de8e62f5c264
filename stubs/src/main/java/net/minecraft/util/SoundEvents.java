// Stand-in for Minecraft's SoundEvents under MCP names (1.16.5), not the real one: the sound this
// mod plays (the experience orb pickup).
package net.minecraft.util;

public final class SoundEvents {
    public static final SoundEvent field_187604_bf =
            new SoundEvent(new ResourceLocation("minecraft", "entity.experience_orb.pickup"));

    private SoundEvents() {}
}
