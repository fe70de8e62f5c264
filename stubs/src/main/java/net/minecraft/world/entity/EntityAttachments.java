// Stand-in for Minecraft's EntityAttachments, not the real one: the name-tag point of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) { this.height = height; }

    /** The attachment point relative to the entity's feet; the name tag sits at the top. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        if (index != 0) return null;
        return attachment == EntityAttachment.NAME_TAG ? new Vec3(0.0, height, 0.0) : Vec3.ZERO;
    }
}
