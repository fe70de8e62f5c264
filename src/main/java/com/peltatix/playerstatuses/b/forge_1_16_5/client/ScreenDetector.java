/*
 * Works out the local player's current Activity from the open screen. A missing world or player
 * means LOADING, and no screen means NONE. Chat is split by what has been typed. Known screen
 * types are then matched by an instanceof chain, where order matters. Container screens map
 * through their menu via MenuActivities, and screens outside that package are matched by class
 * name via ScreenRules. chatText reads the chat input, first from child widgets and then by
 * reflection over fields.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_16_5.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screen.AbstractCommandBlockScreen;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.DeathScreen;
import net.minecraft.client.gui.screen.EditBookScreen;
import net.minecraft.client.gui.screen.EditSignScreen;
import net.minecraft.client.gui.screen.EditStructureScreen;
import net.minecraft.client.gui.screen.IngameMenuScreen;
import net.minecraft.client.gui.screen.JigsawScreen;
import net.minecraft.client.gui.screen.ReadBookScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.SleepInMultiplayerScreen;
import net.minecraft.client.gui.screen.WorkingScreen;
import net.minecraft.client.gui.screen.WorldLoadProgressScreen;
import net.minecraft.client.gui.screen.inventory.ContainerScreen;
import net.minecraft.client.gui.screen.inventory.CreativeScreen;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.client.gui.widget.TextFieldWidget;

public final class ScreenDetector {

    private ScreenDetector() {}

    
    
    /**
     * ignoredScreens is passed only to ScreenRules.modScreen.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // A command needs "/" as the very first character. Input of " /help" is not a command;
            // its trimmed text is non-empty, so it counts as TYPING.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // the sleep-in-bed screen with an empty chat box is NONE, not CHAT
            return screen instanceof SleepInMultiplayerScreen ? Activity.NONE : Activity.CHAT;
        } else if (screen instanceof AbstractCommandBlockScreen
                || screen instanceof EditStructureScreen
                || screen instanceof JigsawScreen) {
            return Activity.COMMAND;
        } else if (screen instanceof InventoryScreen || screen instanceof CreativeScreen) {
            // These branches sit ahead of the general ContainerScreen branch, which would
            // otherwise take these screens.
            return Activity.INVENTORY;
        } else if (screen instanceof ReadBookScreen || screen instanceof EditBookScreen) {
            return Activity.BOOK;
        } else if (screen instanceof EditSignScreen) {
            return Activity.SIGN;
        } else if (screen instanceof AdvancementsScreen) {
            return Activity.ADVANCEMENTS;
        } else if (screen instanceof IngameMenuScreen) {
            return Activity.PAUSE;
        } else if (screen instanceof WorldLoadProgressScreen
                || screen instanceof WorkingScreen) {
            return Activity.LOADING;
        } else if (screen instanceof DeathScreen) {
            return Activity.NONE;
        } else if (screen instanceof ContainerScreen) {
            ContainerScreen<?> container = (ContainerScreen<?>) screen;
            String className = screen.getClass().getName();
            // Modded container screens: a class-name rule of NONE or MAP wins over the menu type.
            if (!className.startsWith("net.minecraft.")) {
                // Any other rule result is discarded. A rule returning INVENTORY, for example,
                // still leaves the decision to the menu.
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            // Otherwise the activity follows the container's menu.
            return MenuActivities.of(container.func_212873_a_(), true);
        } else {
            String className = screen.getClass().getName();
            
            // Checked before the vanilla prefix; anything else outside that prefix goes to
            // ScreenRules.
            if (className.startsWith("com.peltatix.playerstatuses.")) {
                return Activity.SETTINGS; // this mod's own screens
            } else if (className.startsWith("net.minecraft.")) {
                
                // Other vanilla screens: pause screens count as settings, the rest as loading.
                return screen.func_231178_ax__() ? Activity.SETTINGS : Activity.LOADING;
            } else {
                // Other mod screens are resolved by their class name.
                return ScreenRules.modScreen(className, ignoredScreens);
            }
        }
    }


    
    
    /**
     * Returns "" for any non-chat screen. The first TextFieldWidget child wins even when it is
     * empty, so the field scan only runs when no such child exists.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        // 1) the chat box registered as a child widget
        for (IGuiEventListener child : screen.func_231039_at__()) {
            if (child instanceof TextFieldWidget) {
                String value = ((TextFieldWidget) child).func_146179_b();
                return value != null ? value : "";
            }
        }
        // 2) otherwise read any text field declared in the screen's class hierarchy
        Class<?> cls = screen.getClass();
        // Walks declared fields from the concrete class up through superclasses, stopping before
        // Screen itself. The first non-null field with a non-null value is returned.
        while (cls != null && cls != Screen.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (TextFieldWidget.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        TextFieldWidget box = (TextFieldWidget) f.get(screen);
                        if (box != null && box.func_146179_b() != null) {
                            return box.func_146179_b();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // inaccessible field — keep scanning
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return "";
    }

}
