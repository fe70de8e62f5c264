/*
 * Hooks a custom renderable into an open container screen so local hologram pings are drawn over
 * it. The list field and the add method are looked up by reflection once, when the class loads.
 * attachIfNeeded prefers to read the screen's renderable list, which lets it check whether an
 * overlay is already there. When that list can't be read, it falls back to remembering the last
 * screen it attached to. Each frame, OverlayRenderable reads the active pings from StatusClient,
 * frames each pinged slot and draws a banner for the newest ping, using HoloCapture for geometry.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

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
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Renderiza en <em>pantalla</em> los hologram pings locales sobre la pantalla de
 * contenedor abierta. Para ello se cuelga un {@link class_4068} directamente en la
 * pila de renderables de la pantalla.
 *
 * <p>El acceso es reflexivo: el campo se busca por tipo y generic ({@code List<class_4068>})
 * o, en su defecto, por el nombre {@code renderables}; el renderable se inserta con
 * {@code addRenderableOnly} o, si no existe, con el primer metodo que recibe y devuelve
 * un {@code class_4068}.
 */
public final class HoloScreenOverlay {

    /**
     * Null when neither the generic-type search nor the name lookup finds a field; in that case
     * attachIfNeeded goes straight to its lastAttached fallback.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no suitable method is found. With a readable list, the overlay is then appended to
     * the list directly; without one, nothing is attached at all.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * Used only on the path where the list can't be read. The reference is weak, so holding it
     * doesn't keep a closed screen alive.
     */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Engancha el renderable local de ping a la pantalla si es un {@link class_465}
     * y todavía no está colgado. En caso contrario o cuando la reflexion falla,
     * no hace nada.
     */
    public static void attachIfNeeded(class_437 screen) {
        if (!(screen instanceof class_465<?> container)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list makes attaching idempotent per screen: repeated calls
                    // for the same screen find the existing overlay and return before building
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
                        List<Object> raw2 = (List<Object>) list;
                        // With no add method the overlay goes into the list object as-is, which
                        // works only if that list accepts additions.
                        raw2.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Sin acceso al campo se cuelga el renderable con el metodo de alta directo.
            // Mantenemos una referencia debil a la ultima pantalla para no añadirlo dos
            // veces a la misma.
            if (lastAttached.get() == screen) {
                return;
            }
            // If the add method is also missing, nothing is attached and lastAttached is left
            // unchanged, so every later call retries.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // El overlay es best-effort; se reintenta en la siguiente llamada.
        }
    }

    /**
     * Acento con el que pintar el ping local: el color del estado del emisor o,
     * si no tiene estado, el acento por defecto.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        // A missing status and a status whose isNone is true both get the fixed default accent.
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    private static Field findListField() {
        // Only fields declared directly on class_437 are searched, not those of its superclasses.
        // The raw type must be exactly List, with one type argument that is exactly class_4068, so
        // a wildcard or a raw List is not matched.
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType pt) {
                    Type[] args = pt.getActualTypeArguments();
                    if (args.length == 1 && args[0] == class_4068.class) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
        }
        // Si no se encuentra por tipo generico, probamos con el nombre "renderables".
        try {
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method findAddMethod() {
        Method byBodyType = null;
        Method byName = null;
        // Candidates are methods declared on class_437 that take exactly one class_4068, and each
        // is made accessible before it is tested. getDeclaredMethods returns methods in no set
        // order, so when several methods match only by return type, which one is taken is not
        // fixed.
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != class_4068.class) {
                continue;
            }
            m.setAccessible(true);
            // Preferimos "addRenderableOnly" antes que cualquier otro que acepte el mismo tipo.
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            // Si se llama distinto, tomamos el primero que devuelva el mismo renderable.
            if (byBodyType == null && m.getReturnType() == class_4068.class) {
                byBodyType = m;
            }
        }
        return byName != null ? byName : byBodyType;
    }

    private static final class OverlayRenderable implements class_4068 {
        /**
         * The container this overlay was built for; HoloCapture reads slot and banner positions
         * from it.
         */
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting value as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }

            class_310 mc = class_310.method_1551();
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.method_25294(x0, y0, x1, y1, argb);

            // Marcos de los slots con ping.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get a slot frame, but any event type can still become the
                // banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) {
                    continue;
                }
                // Clamped at zero, so an event stamped after now (createdAtMs 1500, now 1000)
                // animates as age 0 instead of a negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // Banner con el ping mas reciente.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // box[0] and box[1] give the box origin and box[2] the width used to centre the text;
            // all four values go to drawBannerBox.
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The label is centred in the box: with box[0] = 100 and box[2] = 80 its centre is x
            // 140. It sits 4 px below the box top, and its colour fades with the same age as the
            // box.
            graphics.method_27534(mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
