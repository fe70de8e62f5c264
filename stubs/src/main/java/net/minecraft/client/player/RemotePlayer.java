// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer, not the real class: another player as this
// client sees it; everything the mod calls lives on Player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
