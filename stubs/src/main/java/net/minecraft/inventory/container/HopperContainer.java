// Stand-in for Minecraft's HopperContainer under MCP names (1.16.5), not the real one: a container kind this
// mod tells apart by type.
package net.minecraft.inventory.container;

public class HopperContainer extends Container {
    public HopperContainer() {}
}
