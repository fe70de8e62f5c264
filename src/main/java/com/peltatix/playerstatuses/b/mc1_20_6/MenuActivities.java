/*
 * Classifies the menu a player has open into an Activity by testing its runtime type against fixed
 * groups of menu classes, in a fixed order where the first match wins. The player's own inventory
 * menu is checked first and depends on a caller flag. Then come the specific groups, then one menu
 * matched by class name, then a fallback that turns any class under the net.minecraft. package
 * into CONTAINER. Everything else becomes BUSY. No state is kept, so the result depends only on
 * the two arguments.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.peltatix.playerstatuses.Activity;

import net.minecraft.class_1703;
import net.minecraft.class_1704;
import net.minecraft.class_1706;
import net.minecraft.class_1707;
import net.minecraft.class_1708;
import net.minecraft.class_1714;
import net.minecraft.class_1716;
import net.minecraft.class_1718;
import net.minecraft.class_1720;
import net.minecraft.class_1722;
import net.minecraft.class_1723;
import net.minecraft.class_1724;
import net.minecraft.class_1726;
import net.minecraft.class_1728;
import net.minecraft.class_1733;
import net.minecraft.class_3803;
import net.minecraft.class_3910;
import net.minecraft.class_3916;
import net.minecraft.class_3971;
import net.minecraft.class_4862;

/**
 * Maps the open {@link class_1703} (the menu the player is currently in) to a
 * coarse activity bucket.
 *
 * <p>Memoryless and safe to call every tick.
 */
public final class MenuActivities {

  private MenuActivities() {}

  /**
   * @param menu the menu the player is in, or {@code null} when none is open
   * @param playerInventoryIsChest {@code true} when the player's own inventory
   *     counts as {@link Activity#INVENTORY}
   */
  public static Activity of(class_1703 menu, boolean playerInventoryIsChest) {
    // A null menu means nothing is open, so NONE is returned before any type test runs.
    if (menu == null) return Activity.NONE;

    // This is tested before every group so the inventory menu can never reach the net.minecraft.
    // package fallback below and be reported as CONTAINER. With the flag false it reports NONE, as
    // if no menu were open.
    if (menu instanceof class_1723) {
      return playerInventoryIsChest ? Activity.INVENTORY : Activity.NONE;
    }

    // Specific screens first, then the generic fallbacks.
    if (menu instanceof class_1714
        || menu instanceof class_3971
        || menu instanceof class_1726
        || menu instanceof class_3910
        || menu instanceof class_4862) {
      return Activity.CRAFTING;
    }
    if (menu instanceof class_1707
        || menu instanceof class_1733
        || menu instanceof class_1722
        || menu instanceof class_1716
        || menu instanceof class_1724) {
      return Activity.CONTAINER;
    }
    if (menu instanceof class_1720
        || menu instanceof class_1708) {
      return Activity.FURNACE;
    }
    if (menu instanceof class_1718
        || menu instanceof class_1704) {
      return Activity.ENCHANTING;
    }
    if (menu instanceof class_1706
        || menu instanceof class_3803) {
      return Activity.ANVIL;
    }
    if (menu instanceof class_1728) {
      return Activity.TRADING;
    }
    if (menu instanceof class_3916) {
      return Activity.BOOK;
    }

    // The crafter menu is matched by class name rather than by type.
    final String cls = menu.getClass().getName();
    // The comparison is an exact string match, so a subclass of this menu misses this line and, if
    // it lives under net.minecraft., is classed as CONTAINER by the next check.
    if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;

    // Any other vanilla menu counts as a container.
    if (cls.startsWith("net.minecraft.")) return Activity.CONTAINER;

    // Only menus whose class lives outside the net.minecraft. package reach this line, so any menu
    // type this class does not know is reported as BUSY.
    return Activity.BUSY;
  }
}
