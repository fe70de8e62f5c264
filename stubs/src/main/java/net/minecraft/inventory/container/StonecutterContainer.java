// Stand-in for Minecraft's StonecutterContainer under MCP names (1.16.5), not the real one: a container kind this
// mod tells apart by type.
package net.minecraft.inventory.container;

public class StonecutterContainer extends Container {
    public StonecutterContainer() {}
}
