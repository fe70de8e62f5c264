// Stand-in for Minecraft's net.minecraft.client.entity.player.RemoteClientPlayerEntity (MCP names), not the real
// class: another player as this client sees it; everything the mod calls lives on PlayerEntity.
package net.minecraft.client.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.PlayerEntity;

public class RemoteClientPlayerEntity extends PlayerEntity {
    public RemoteClientPlayerEntity(ClientWorld world, GameProfile profile) { super(world, profile); }
}
