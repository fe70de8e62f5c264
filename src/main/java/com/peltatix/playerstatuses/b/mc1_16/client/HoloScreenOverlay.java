/*
 * Attaches one inert, zero-size widget to each class_465 screen, and that widget draws ping frames
 * over marked slots plus a banner for the newest ping on every render. The widget list field and
 * the add method are both looked up once by reflection when the class loads. attachIfNeeded
 * prefers writing straight into the list, scanning it for an existing OverlayButton, and only
 * falls back to the add method, guarded by lastAttached, when the list can't be read. Rendering
 * reads settings, pings and status colours from ClientSide.core() on every frame, so nothing
 * carries over between frames.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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

import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_465;

/**
 * Dibuja los pings activos del jugador local dentro de las screens con inventario.
 *
 * Los widgets del screen no se tocan: se anexa un único botón fantasma, inactivo y sin área, cuyo
 * {@code render} pinta el marco de cada slot marcado y la etiqueta del último ping, y respeta en vivo
 * el toggle del config.
 *
 * La lista de widgets se resuelve por reflexión (el botón se detecta por tipo para no duplicarlo);
 * si no se puede, se usa el método de alta de botones del screen.
 *
 * Cualquier fallo al anexar se ignora.
 */
public final class HoloScreenOverlay {
    /** Campo {@code List<botón>} del screen, o null si no se pudo resolver. */
    private static final Field BUTTONS_FIELD = findListField();
    /** Método de 1 arg (botón) para anexar, o null si no se pudo resolver. */
    private static final Method ADD_BUTTON = findAddMethod();
    /** Último screen al que se anexó, para no agregar duplicado por la vía del método. */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /** Asegura que el screen con inventario actual lleve el botón-overlay (idempotente). */
    @SuppressWarnings("unchecked")
    public static void attachIfNeeded(class_437 screen) {
        // Screens that are not class_465 are left untouched, and this check guarantees the cast
        // below cannot fail.
        if (!(screen instanceof class_465)) return;
        class_465<?> container = (class_465<?>) screen;
        try {
            if (BUTTONS_FIELD != null) {
                // A non-List value, including null, falls through to the add-method path instead
                // of returning.
                Object raw = BUTTONS_FIELD.get(screen);
                if (raw instanceof List) {
                    List<Object> list = (List<Object>) raw;
                    // Because of this scan, calling the method every frame is harmless: every call
                    // after the first finds the button and returns.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayButton) return; // ya anexado
                    }
                    list.add(new OverlayButton(container));
                    // The screen is recorded here as well, so a later call that takes the fallback
                    // path won't add a second button.
                    lastAttached = new WeakReference<class_437>(screen);
                    return;
                }
            }
            // Fallback (si la lista no se resolvió): anexar una vez por screen vía el método de alta.
            if (lastAttached.get() == screen) return;
            if (ADD_BUTTON != null) {
                // If invoke throws, lastAttached is left unchanged, so the next call tries again.
                ADD_BUTTON.invoke(screen, new OverlayButton(container));
                lastAttached = new WeakReference<class_437>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // No se pudo anexar: el screen queda sin el overlay.
        }
    }

    /** Botón fantasma sin área: inactivo, no captura mouse ni foco, y pinta el overlay al renderizar. */
    private static final class OverlayButton extends class_339 {
        private final class_465<?> screen;

        OverlayButton(class_465<?> screen) {
            // Zero position and zero size with empty text, so the widget covers no area.
            super(0, 0, 0, 0, new class_2585(""));
            this.screen = screen;
            this.field_22763 = false; // inactivo: nunca responde a clicks
        }

        /**
         * Returning false from every input hook leaves each event for the screen's other widgets.
         */
        @Override public boolean method_25402(double x, double y, int b) { return false; }
        @Override public boolean method_25406(double x, double y, int b) { return false; }
        @Override public boolean method_25405(double x, double y) { return false; }
        @Override public boolean method_25407(boolean focus) { return false; }

        @Override
        public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
            if (!field_22764) return;
            StatusClient client = ClientSide.core();
            // Respeta el toggle del config en vivo.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;

            class_310 mc = class_310.method_1551();
            // Adapts HoloCapture's rectangle callback to filled rectangles on this frame's
            // poseStack, so the HoloCapture helpers draw without knowing the draw call.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    class_332.method_25294(poseStack, x0, y0, x1, y1, argb);
                }
            };

            // (a) Marco en cada slot marcado: accent = color de estado del dueño del ping; fade por edad.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get a frame. The banner below still uses the last event
                // whatever its action.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A null result means the slot can't be placed on this screen, so that ping gets
                // no frame.
                if (coords == null) continue;
                // The age is clamped at 0 for events stamped ahead of the local clock. For
                // example, createdAtMs 1200 with now 1000 gives 0, not -200.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // (b) Etiqueta del último ping, centrada sobre su recuadro.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // box is used as x, y, width, height. For example, box[0]=100 and box[2]=60 centre the
            // text at x=130, four pixels below box[1].
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            class_332.method_27534(poseStack, mc.field_1772, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }

    /** Accent del marco/banner = color de estado del dueño (StatusIcon); "sin estado" → por defecto. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        // A missing status or a "none" status gets the fixed default accent; every other status
        // takes its colour from StatusIcon.
        if (status == null || status.isNone()) return 0x45E6FF;
        return StatusIcon.accentRgb(status);
    }

    /** Localiza la lista de botones del screen: preferido {@code List<class_339>}, con fallback a `buttons`. */
    private static Field findListField() {
        // Only fields declared directly on class_437 are scanned, and the first List whose single
        // type argument is exactly class_339 wins.
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() == List.class
                    && f.getGenericType() instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) f.getGenericType();
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 1 && args[0] == class_339.class) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        // If this name is missing as well, null is returned and attachIfNeeded relies on the add
        // method.
        try { // fallback por nombre
            Field f = class_437.class.getDeclaredField("buttons");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Método de 1 arg (botón) que lo agrega al screen: preferido `addButton`, si no el que devuelve botón; o null. */
    private static Method findAddMethod() {
        Method best = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            // Only methods taking exactly one class_339 parameter qualify.
            if (params.length != 1 || params[0] != class_339.class) continue;
            m.setAccessible(true);
            // A name match returns at once, even if an earlier candidate was already saved.
            if ("addButton".equals(m.getName())) return m; // preferido: addButton
            // Otherwise the first qualifying method that also returns class_339 is kept.
            // getDeclaredMethods returns methods in no particular order, so when there are several
            // candidates the choice is not fixed.
            if (m.getReturnType() == class_339.class && best == null) best = m;
        }
        return best;
    }
}
