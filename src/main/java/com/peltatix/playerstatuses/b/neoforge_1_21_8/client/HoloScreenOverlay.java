/*
 * Attaches a custom renderable to open container screens so that active local screen pings are
 * drawn over the menu. The screen's renderable list and its add method are looked up once by
 * reflection when the class initialises. attachIfNeeded uses them to insert at most one
 * OverlayRenderable per screen. Each frame the overlay reads the ping list and frames every pinged
 * slot that has a position on the screen. It then draws a banner for the newest ping, tinting both
 * with the sender's status accent and fading them by age.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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
 * 로컬 화면 핑을 메뉴/창 위에 겹쳐 그리는 오버레이.
 */
public final class HoloScreenOverlay {

    /**
     * Null when neither the typed scan nor the name lookup finds the field; attachIfNeeded then
     * relies on the lastAttached identity check instead of scanning the list.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /** 마지막으로 오버레이를 부착한 스크린. */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * 컨테이너 스크린이면 오버레이 renderable을 부착(또는 재부착)한다.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        // Any reflective failure is swallowed and leaves the screen without an overlay, including
        // an exception thrown inside the invoked add method.
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning for an existing overlay makes repeated calls on the same screen
                    // harmless: the second call finds the first overlay and returns before adding
                    // another.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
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
            // Without a readable list, existing overlays cannot be seen, so the most recently
            // attached screen is compared by identity; this only prevents a second attach to that
            // one screen.
            if (lastAttached.get() == screen) {
                return;
            }
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * A sender with no status or a NONE status gets a fixed default accent, so their pings are
     * still coloured.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus s = client.statusOf(sender, now);
        return (s == null || s.isNone()) ? 4581119 : StatusIcon.accentRgb(s);
    }

    /** Screen.renderables 필드 탐색 (제네릭 타입 우선, 이름으로 폴백). */
    private static Field findListField() {
        // Only a field declared exactly as a List of Renderable matches here; raw or wildcard
        // lists can only be found by the name fallback below.
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType pt) {
                    Type[] args = pt.getActualTypeArguments();
                    if (args.length == 1 && args[0] == Renderable.class) {
                        f.setAccessible(true);
                        return f;
                    }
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
     * {@code addRenderableOnly}를 이름으로 우선 선택하고, 없으면 Renderable을 받아 Renderable을 반환하는
     * 첫 메서드를 쓴다.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        // getDeclaredMethods returns methods in no fixed order, so when several methods take and
        // return a Renderable, which one becomes byType is not fixed.
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == Renderable.class) {
                m.setAccessible(true);
                // A name match wins outright and ends the scan; byType is only used when no method
                // is named addRenderableOnly.
                if ("addRenderableOnly".equals(m.getName())) {
                    byName = m;
                    break;
                }
                if (m.getReturnType() == Renderable.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /** 컨테이너 스크린 위에 슬롯 핑 프레임과 핑 배너를 그리는 renderable. */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a missing or null setting as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();

            final HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.fill(x0, y0, x1, y1, argb);
                }
            };

            /* 슬롯 핑: 슬롯별 프레임 */
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Clamped at zero so a creation time later than now still draws as a fresh ping.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            /* 가장 최신 핑 배너 */
            HoloState.Event latest = pings.get(pings.size() - 1);
            // The last element is taken as the newest ping; the isEmpty check above guarantees
            // there is one.
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            // The box is drawn before the text so the text lands on top of it. box[0] is the left
            // edge and box[2] the width, so the text is centred on box[0] + box[2] / 2; a box at x
            // 100 with width 60 centres the text at x 130.
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            /* 배너 텍스트는 상자 가운데 정렬 */
            graphics.drawCenteredString(mc.font, banner,
                    box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(16185596, age));
        }
    }
}
