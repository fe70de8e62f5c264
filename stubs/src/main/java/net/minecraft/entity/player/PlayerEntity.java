// Stand-in for Minecraft's PlayerEntity under MCP names (1.16.5), not the real one: a living
// entity with a game profile, a game mode and an open container.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

public class PlayerEntity extends LivingEntity {
    private final GameProfile gameProfile;
    public final PlayerInventory field_71071_by = new PlayerInventory(this);
    public final PlayerContainer field_71069_bz = new PlayerContainer();
    /** The open container; the player's own inventory when nothing else is open. */
    public Container field_71070_bA = field_71069_bz;
    private GameType gameType = GameType.SURVIVAL;

    public PlayerEntity(World world, GameProfile gameProfile) {
        super(world);
        this.gameProfile = gameProfile;
        setUniqueId(gameProfile.getId());
        setUUID(gameProfile.getId());
    }

    public GameProfile func_146103_bH() { return gameProfile; }

    @Override
    public String func_195047_I_() { return gameProfile.getName(); }

    @Override
    public ITextComponent func_200200_C_() { return new StringTextComponent(gameProfile.getName()); }

    public void openContainer(Container container) { field_71070_bA = container == null ? field_71069_bz : container; }

    @Override
    public boolean func_175149_v() { return gameType == GameType.SPECTATOR; }

    public Scoreboard func_96123_co() { return field_70170_p.getScoreboard(); }
}
