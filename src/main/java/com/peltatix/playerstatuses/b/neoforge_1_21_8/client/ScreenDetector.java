/*
 * Classifies the open screen into an Activity, testing specific vanilla screen types first and
 * falling back to class-name rules. detect depends on its check order: chat is judged from the
 * input text, and editor and inventory screens are caught before the generic container branch.
 * Only after that do container menus or package prefixes decide. chatText supplies the chat input,
 * first from the screen's children and then by scanning fields.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;

/**
 * Maps a GUI {@link Screen} to a presence {@link Activity} for this loader.
 * LOADING when there is no world/player yet.
 */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Checked before the screen, so a world that is still loading reports LOADING even with no
        // screen open.
        if (mc.level == null || mc.player == null) {
            return Activity.LOADING; // no world or player yet
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE; // no screen open
        }
        /* 입력창이 "/"로 시작하면 명령, 내용이 있으면 입력 중, 비어 있으면 채팅. */
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // The prefix test uses the untrimmed text: "/tp" is COMMAND, " /tp" is TYPING, and "
            // " is CHAT because trimming leaves it empty.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            // These tests run before the bed check, so typing while in bed still reports COMMAND
            // or TYPING; only an empty bed chat becomes NONE.
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            /* 침대 채팅 화면(InBedChatScreen)은 NONE, 일반 채팅만 CHAT. */
            return (screen instanceof InBedChatScreen) ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen) {
            return Activity.COMMAND;
        }
        if (screen instanceof StructureBlockEditScreen || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND; // operator/editor config screens read as a command, not a container
        }
        /* 인벤토리(생존 InventoryScreen + 창조 CreativeModeInventoryScreen). */
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            // Tested ahead of the container branch below, which would otherwise judge these
            // screens by their menu.
            return Activity.INVENTORY;
        }
        /* 책 보기/편집. */
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
            return Activity.BOOK;
        }
        /* 표지판 편집(AbstractSignEditScreen). */
        if (screen instanceof AbstractSignEditScreen) {
            return Activity.SIGN;
        }
        /* 발전 과제 화면. */
        if (screen instanceof AdvancementsScreen) {
            return Activity.ADVANCEMENTS;
        }
        /* ESC 일시정지 메뉴. */
        if (screen instanceof PauseScreen) {
            return Activity.PAUSE;
        }
        /* 월드 로딩/진행 화면. */
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }
        /* 사망 화면은 활동 없음. */
        if (screen instanceof DeathScreen) {
            return Activity.NONE;
        }
        /* 컨테이너 스크린: 모드 스크린은 규칙이 NONE/MAP을 주면 그대로 쓰고, 그 외에는 열린 메뉴 종류로 판정한다. */
        if (screen instanceof AbstractContainerScreen<?> container) {
            String containerClass = screen.getClass().getName();
            // Vanilla container screens skip the screen rules entirely and are judged by their
            // menu.
            if (!containerClass.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(containerClass, ignoredScreens);
                // Any other rule result is ignored here, and the menu decides instead.
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        /* Non-container screens: our own screens read as settings, vanilla ones as settings or loading,
         * mod screens go through the screen rules and the ignore list. */
        String className = screen.getClass().getName();
        // Checked before the vanilla prefix test, so a screen from this mod's own packages always
        // reads as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            /* ESC로 닫을 수 있는 vanilla 화면은 설정, 닫을 수 없는 화면은 로딩. */
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // For mod screens outside containers, the rule result is returned unchanged, whatever
        // Activity it is.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** The open chat input's current text, tolerant of mapping drift. Field fallback scans for the first non-null
     * {@link EditBox} without knowing its field name. Empty on any miss. */
    public static String chatText(Screen screen) {
        // Non-chat screens give an empty string rather than null, so callers can test the text
        // directly.
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        for (GuiEventListener child : screen.children()) {
            // The first EditBox child wins, and a null value becomes an empty string.
            if (child instanceof EditBox box) {
                String value = box.getValue();
                return value == null ? "" : value;
            }
        }
        // The walk covers the concrete class and its superclasses up to, but not including,
        // Screen, so fields declared on Screen itself are never scanned.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    // Access failures are swallowed per field, so one unreadable field does not
                    // stop the scan.
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        // A null box or a null value moves on to the next field instead of
                        // returning.
                        if (box != null && box.getValue() != null) {
                            return box.getValue();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        // Empty when nothing is found, which detect reads as an empty chat.
        return "";
    }
}
