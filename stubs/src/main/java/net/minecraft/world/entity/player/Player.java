// Stand-in for Minecraft's Player (official names with SRG aliases), not the real one: a living
// entity with a game profile, a game mode, an open menu and the level's scoreboard.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class Player extends net.minecraft.world.entity.Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    /** The open menu; the player's own inventory when nothing else is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public AbstractContainerMenu f_36096_ = inventoryMenu;
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    /** Opens a menu (or, with null, returns to the player's inventory). */
    public void setContainerMenu(AbstractContainerMenu menu) {
        containerMenu = f_36096_ = menu == null ? inventoryMenu : menu;
    }

    public GameType getGameMode() { return gameMode; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public Scoreboard getScoreboard() { return level().getScoreboard(); }
    public Scoreboard m_36329_() { return getScoreboard(); }
}
