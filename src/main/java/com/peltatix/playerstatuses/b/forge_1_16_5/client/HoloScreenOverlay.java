/*
 * Adds an invisible widget to container screens; when it renders, it draws highlights on pinged
 * slots and a banner for one ping. attachIfNeeded first tries to insert the widget into the
 * screen's widget list, which it finds by reflection. It scans that list so the same screen never
 * gets two overlays. If the list can't be read, it calls the screen's reflectively found add
 * method instead, and the lastAttached weak reference guards that path against repeats. On each
 * render the widget reads the shared StatusClient, draws through HoloCapture, and adapts
 * HoloCapture's rectangle callbacks onto the current pose stack.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.matrix.MatrixStack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.inventory.ContainerScreen;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

public final class HoloScreenOverlay {

    // Screen's widget list, found by its List<Widget> type (or by name as a fallback).
    private static final Field BUTTONS_FIELD = findListField();
    // Screen's single-Widget add method, used when the list field is unavailable.
    private static final Method ADD_BUTTON = findAddMethod();
    /**
     * Read only on the add-method path, where the list contents can't be checked. It holds a
     * single screen, so attaching to another screen replaces it. The weak reference lets a closed
     * screen be collected.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /**
     * Does nothing for screens that are not ContainerScreen. Any reflective failure is swallowed,
     * so the screen still opens without the overlay.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof ContainerScreen)) {
            return;
        }
        ContainerScreen<?> container = (ContainerScreen<?>) screen;
        try {
            if (BUTTONS_FIELD != null) {
                Object raw = BUTTONS_FIELD.get(screen);
                if (raw instanceof List) {
                    List<?> list = (List<?>) raw;
                    // Stops at the first existing OverlayButton, so repeated calls on the same
                    // screen add at most one.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayButton) {
                            return;
                        }
                    }
                    OverlayButton overlay = new OverlayButton(container);
                    @SuppressWarnings("unchecked")
                    List<Object> mutable = (List<Object>) list;
                    mutable.add(overlay);
                    // Recording the screen here as well makes the add-method guard treat this
                    // screen as already handled.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            
            // Compares by identity, so a new instance of the same screen class still gets its own
            // overlay.
            if (lastAttached.get() == screen) {
                return;
            }
            if (ADD_BUTTON != null) {
                ADD_BUTTON.invoke(screen, new OverlayButton(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            
        }
    }

    /**
     * Uses the sender's status accent, or the fixed 0x45E6FF when the sender has no status or only
     * a none status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    
    @SuppressWarnings("unchecked")
    private static Field findListField() {
        // Takes the first declared field whose generic type is exactly List<Widget>. A raw List,
        // or a List<? extends Widget>, does not match. If none matches, it tries a field named
        // "buttons", and returns null if that field is missing.
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) {
                continue;
            }
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType)) {
                continue;
            }
            ParameterizedType pt = (ParameterizedType) generic;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] == Widget.class) {
                f.setAccessible(true);
                return f;
            }
        }
        try {
            Field fallback = Screen.class.getDeclaredField("buttons");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Only single-parameter methods taking exactly Widget are considered. A method named addButton
     * ends the search at once. Otherwise the first candidate that returns Widget is kept. The
     * result is null if neither is found.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Widget.class) {
                continue;
            }
            // Accessibility is set on every candidate before its name is checked, so candidates
            // that are never chosen are opened too.
            m.setAccessible(true);
            if ("addButton".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Widget.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    
    /**
     * Has zero size at the origin and empty text. Every override that takes mouse coordinates or a
     * focus flag returns false.
     */
    private static final class OverlayButton extends Widget {

        private final ContainerScreen<?> screen;

        OverlayButton(ContainerScreen<?> screen) {
            
            super(0, 0, 0, 0, new StringTextComponent(""));
            this.screen = screen;
            this.field_230693_o_ = false;
        }

        @Override
        public boolean func_231044_a_(double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean func_231048_c_(double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean func_231047_b_(double mouseX, double mouseY) {
            
            
            return false;
        }

        @Override
        public boolean func_231049_c__(boolean focus) {
            
            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick) {
            if (!this.field_230694_p_) {
                return;
            }
            StatusClient client = ClientSide.core();
            // Comparing with Boolean.TRUE treats a null setting as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            // The sink captures this call's poseStack, so it is only valid for the current render
            // pass.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    AbstractGui.func_238467_a_(poseStack, x0, y0, x1, y1, argb);
                }
            };
            
            // Only PING_SLOT events whose slot gets screen coordinates are highlighted; others are
            // skipped. Age is clamped at zero, so an event stamped 500 ms in the future gets age 0
            // rather than -500.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event event = pings.get(i);
                if (event.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, event.slotIndex());
                if (coords == null) {
                    continue;
                }
                long age = Math.max(0L, now - event.createdAtMs());
                int accent = accentFor(client, event.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            
            // Banner for the most recent ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            // The banner always uses the list's last element, whatever its action. The emptiness
            // check above guarantees that element exists.
            net.minecraft.util.text.ITextComponent banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_71466_p.func_238414_a_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // box is read as {x, y, width, height}. For box {100, 20, 80, 14}, the text is placed
            // at x 140, y 24, and its colour fades with the ping's age.
            AbstractGui.func_238472_a_(poseStack, mc.field_71466_p, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
