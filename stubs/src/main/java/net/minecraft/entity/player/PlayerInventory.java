// Stand-in for Minecraft's PlayerInventory under MCP names (1.16.5), not the real one: only whose
// inventory it is (the stand-in game hands it to a chest screen, as the game does).
package net.minecraft.entity.player;

public class PlayerInventory {
    public final PlayerEntity field_70458_d;

    public PlayerInventory(PlayerEntity player) {
        this.field_70458_d = player;
    }
}
