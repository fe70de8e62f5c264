// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (MCP names), not the real class: the client's
// world; everything the mod calls lives on World.
package net.minecraft.client.world;

import net.minecraft.world.World;

public class ClientWorld extends World {
    public ClientWorld() { super(); }
}
