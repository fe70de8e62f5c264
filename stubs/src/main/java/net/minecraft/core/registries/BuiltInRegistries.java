// Stand-in for Minecraft's BuiltInRegistries (official names with SRG aliases), not the real one:
// the entity type registry this mod scans.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;

    static {
        // Touching EntityType registers its built-in types here.
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {}
}
