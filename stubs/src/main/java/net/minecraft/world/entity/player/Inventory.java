// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, not the real one: only whose
// inventory it is (the stand-in game hands it to a chest screen, as the game does).
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
