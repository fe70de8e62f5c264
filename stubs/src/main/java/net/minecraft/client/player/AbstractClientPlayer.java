// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer, not the real class: a player as the
// client sees it; everything the mod calls lives on Player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
