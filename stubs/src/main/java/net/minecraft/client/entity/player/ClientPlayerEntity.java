// Stand-in for Minecraft's net.minecraft.client.entity.player.ClientPlayerEntity (MCP names), not the real class:
// the client's own player; everything the mod calls lives on PlayerEntity.
package net.minecraft.client.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.PlayerEntity;

public class ClientPlayerEntity extends PlayerEntity {
    public ClientPlayerEntity(ClientWorld world, GameProfile profile) { super(world, profile); }
}
