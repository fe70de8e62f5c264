// Stand-in for Minecraft's EntityAttachment, not the real one: the attachment kinds this mod names.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
