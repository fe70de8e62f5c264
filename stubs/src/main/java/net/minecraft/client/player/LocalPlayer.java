// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, not the real class: the client's own player;
// everything the mod calls lives on Player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
