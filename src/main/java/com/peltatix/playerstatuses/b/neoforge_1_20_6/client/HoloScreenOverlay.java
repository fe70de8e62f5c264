/*
 * Injects a custom renderable into container screens so that holo slot pings, and a banner for the
 * newest ping, are drawn over the GUI. The screen's renderable list and its one-argument
 * Renderable add method are found by reflection once, at class load. attachIfNeeded scans that
 * list for an existing OverlayRenderable before adding one, so repeated calls on the same screen
 * don't stack overlays. When the list can't be read, a weak reference to the last attached screen
 * is the only duplicate guard. Each frame, OverlayRenderable reads pings from the shared
 * StatusClient, draws slot highlights through HoloCapture, then draws the banner for the last ping
 * in the list.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Attaches a renderable to container screens that draws holo slot pings and the latest ping banner.
 */
public final class HoloScreenOverlay {
    /**
     * Null only when Screen has neither a List<Renderable> field nor a field named "renderables";
     * attachIfNeeded then falls back to the weak-reference guard.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no one-argument Renderable method; the overlay is then appended
     * straight to the list, or not attached at all if the list is unavailable too.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Weak so that a closed screen can still be collected; it is read only when the renderable
     * list can't be used.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Non-container screens are ignored, and any reflection failure is swallowed, so the screen
     * keeps working without the overlay.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Linear scan: any OverlayRenderable already present means this screen
                    // instance is handled.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(containerScreen);
                    // The screen's own add method is preferred; adding to the list directly is
                    // used only when no such method was found.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Identity comparison with the last attached screen, used only when the field is
            // missing or its value is not a List.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither the add method nor the list, nothing is attached and the screen is not
            // recorded.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Fail soft rather than breaking GUIs.
        }
    }

    /**
     * Uses the sender's status accent when a non-none status is known; otherwise a fixed fallback
     * accent colour.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status != null && !status.isNone() ? StatusIcon.accentRgb(status) : 0x45E6FF;
    }

    /**
     * Prefers a field declared exactly as List with the single type argument Renderable, tries the
     * field by name only if none matches, and returns null when that also fails.
     */
    private static Field findListField() {
        for (Field field : Screen.class.getDeclaredFields()) {
            if (field.getType() != List.class) {
                continue;
            }
            Type generic = field.getGenericType();
            if (generic instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                // Matching the type argument picks the renderable list out from any other List
                // fields declared on Screen.
                if (args.length == 1 && args[0] == Renderable.class) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Considers only methods taking exactly one Renderable. A method named addRenderableOnly ends
     * the scan at once; otherwise the first candidate returning Renderable is kept. Returns null
     * when neither is found.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method method : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) {
                continue;
            }
            method.setAccessible(true);
            if ("addRenderableOnly".equals(method.getName())) {
                byName = method;
                break;
            }
            if (method.getReturnType() == Renderable.class && byType == null) {
                byType = method;
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the screen it was attached to, so slot coordinates and banner geometry come from that
     * screen's layout.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting value as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            // The non-empty check below guarantees that the pings.get(size - 1) call used for the
            // banner is valid.
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Adapts GuiGraphics.fill to HoloCapture's rectangle callback, so the shared drawing
            // code emits its rectangles here.
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.fill(x0, y0, x1, y1, argb);

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event event = pings.get(i);
                // Only slot pings get a slot highlight; an event of any action can still become
                // the banner.
                if (event.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                // Null when the slot index has no position on this screen; that ping is skipped.
                int[] coords = HoloCapture.slotScreenCoords(screen, event.slotIndex());
                if (coords == null) {
                    continue;
                }
                // Clamped at zero so that a creation time ahead of the local clock never produces
                // a negative age for the fade.
                long age = Math.max(0L, now - event.createdAtMs());
                int accent = accentFor(client, event.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // The box is x, y, width, height; the text is centred at x + width / 2 and 4 px below
            // the top. For example, box {100, 20, 80, 16} centres the text at (140, 24).
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(
                    mc.font,
                    banner,
                    box[0] + box[2] / 2,
                    box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
