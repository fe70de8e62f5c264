// Stand-in for Minecraft's net.minecraft.world.entity.Avatar (26, the base of players), not the real
// class: named by the mc26 arm-pose mixin only.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<?> type, Level level) {
        super(type, level);
    }
}
