/*
 * Injects a renderable into open container screens so that local hologram screen pings draw on top
 * of the menu. When the class loads, reflection looks up the screen's renderable list field and
 * its single-renderable registration method. attachIfNeeded uses them to add one OverlayRenderable
 * per screen. On every frame that renderable asks the StatusClient for active pings. It highlights
 * each pinged slot that exists in this container and draws a banner for the newest ping, tinted by
 * the sender's status accent.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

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

/** Draws local hologram screen pings over whatever container is open. */
public final class HoloScreenOverlay {
	/**
	 * Resolved once in the static initialiser. It is null when neither the generic-type scan nor
	 * the named fallback finds a field, which sends attachIfNeeded down its weak-reference path.
	 */
	private static final Field RENDERABLES_FIELD = findListField();
	/**
	 * May be null; the overlay is then appended straight to the list, or never attached when the
	 * list field is also missing.
	 */
	private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
	/**
	 * Only consulted when the list cannot be read; held weakly so a closed screen is not kept
	 * alive by this static field.
	 */
	private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

	private HoloScreenOverlay() {}

	/** Adds the overlay renderable to a container screen once. */
	public static void attachIfNeeded(class_437 screen) {
		// Any other screen type is ignored, so only container screens ever get the overlay.
		if (!(screen instanceof class_465<?> container)) return;
		// Reflective failures are swallowed, so a member that cannot be reached leaves the screen
		// without an overlay instead of breaking screen setup.
		try {
			if (RENDERABLES_FIELD != null) {
				Object raw = RENDERABLES_FIELD.get(screen);
				if (raw instanceof List<?> list) {
					// Looking for an existing OverlayRenderable makes repeated calls on the same
					// screen add nothing.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i) instanceof OverlayRenderable) return;
					}
					OverlayRenderable overlay = new OverlayRenderable(container);
					// The screen's own registration method is preferred; appending directly relies
					// on the list accepting adds.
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
			// Without list access, the only duplicate guard is identity with the last screen
			// attached.
			if (lastAttached.get() == screen) return;
			if (ADD_RENDERABLE_ONLY != null) {
				ADD_RENDERABLE_ONLY.invoke(screen, (new OverlayRenderable(container)));
				lastAttached = new WeakReference<>(screen);
			}
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * Senders with no status, or a none status, get one fixed accent; everyone else gets their
	 * status icon's accent.
	 */
	private static int accentFor(StatusClient client, UUID sender, long now) {
		PlayerStatus status = client.statusOf(sender, now);
		if (status == null || status.isNone()) return 0x45E6FF;
		return StatusIcon.accentRgb(status);
	}

	/** Finds the screen's {@code List<Renderable>} field by its generic type. */
	private static Field findListField() {
		// Matches on the declared type List<class_4068>, so the name does not matter; only fields
		// declared on class_437 itself are scanned, not subclasses.
		for (Field f : class_437.class.getDeclaredFields()) {
			if (f.getType() != List.class) continue;
			Type generic = f.getGenericType();
			if (!(generic instanceof ParameterizedType pt)) continue;
			Type[] args = pt.getActualTypeArguments();
			if (args.length == 1 && args[0] == class_4068.class) {
				f.setAccessible(true);
				return f;
			}
		}
		try {
			// The name lookup is used only when the generic-type scan fails; if this also fails,
			// null is returned.
			Field fallback = class_437.class.getDeclaredField("renderables");
			fallback.setAccessible(true);
			return fallback;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/** Hunt for the {@code Renderable}-only registration method. */
	private static Method findAddMethod() {
		Method byName = null;
		Method byType = null;
		// Candidates take exactly one class_4068. A method named addRenderableOnly wins at once;
		// otherwise the first candidate that also returns class_4068 is kept, in reflection order.
		for (Method m : class_437.class.getDeclaredMethods()) {
			Class<?>[] params = m.getParameterTypes();
			if (params.length != 1 || params[0] != class_4068.class) continue;
			// Made accessible before the name check because whichever candidate is returned must
			// be invokable.
			m.setAccessible(true);
			if ("addRenderableOnly".equals(m.getName())) {
				byName = m;
				break;
			}
			if (m.getReturnType() == class_4068.class && byType == null) byType = m;
		}
		return byName != null ? byName : byType;
	}

	/** Draws slot pings and the latest ping banner over a container screen. */
	private static final class OverlayRenderable implements class_4068 {
		/**
		 * The container captured at attach time; slot and banner positions are computed against
		 * it.
		 */
		private final class_465<?> screen;

		OverlayRenderable(class_465<?> screen) {
			this.screen = screen;
		}

		@Override
		public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
			StatusClient client = ClientSide.core();
			// Checked on every frame, so toggling the setting takes effect without re-attaching.
			if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
			long now = System.currentTimeMillis();
			List<HoloState.Event> pings = client.activeLocalScreenPings(now);
			// Returning on empty also guarantees the last-element lookup for the banner below is
			// valid.
			if (pings.isEmpty()) return;
			class_310 mc = class_310.method_1551();

			// Ping every targeted slot...
			HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.method_25294(x0, y0, x1, y1, argb);
			// Only PING_SLOT events draw slot highlights; any action can still supply the banner.
			for (int i = 0; i < pings.size(); i++) {
				HoloState.Event ev = pings.get(i);
				if (ev.action() != HoloState.Action.PING_SLOT) continue;
				int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
				if (coords == null) continue; // slot not in this container
				// Clamped at zero so a creation time ahead of the local clock starts the animation
				// at its beginning.
				long age = Math.max(0L, now - ev.createdAtMs());
				int accent = accentFor(client, ev.sender(), now);
				HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
			}

			// ...and ensure the newest message has a visible banner.
			HoloState.Event latest = pings.get(pings.size() - 1);
			// The last list element is treated as newest and gets the banner whatever its action.
			class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
			// The banner size comes from the rendered text width; the text is then placed at
			// box[0] + box[2] / 2, 4 units below box[1].
			int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
			long age = Math.max(0L, now - latest.createdAtMs());
			int accent = accentFor(client, latest.sender(), now);
			HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
			// The text colour fades with the same age as the box, so both disappear together.
			graphics.method_27534(mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4,
					HoloCapture.fadeTextColor(0xF6F8FC, age));
		}
	}
}
