/*
 * Gives the rest of the client code plain accessors for fields and calls on class_310. Most
 * methods are direct pass-throughs. cameraPosition instead finds the camera's class_243 field by
 * reflection once, caches it in volatile statics, and returns class_243.field_1353 whenever a step
 * along the way is missing.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/**
 * Keeps version-sensitive client access in one class.
 */
public final class ClientAccess {

	/**
	 * Holds the field cameraPosition found, and stays null if class_4184 declares no class_243
	 * field.
	 */
	private static volatile Field cameraPosField;
	/**
	 * Set after the first search even if it found nothing, so the scan is not repeated on later
	 * calls.
	 */
	private static volatile boolean cameraPosResolved;

	private ClientAccess() {
	}

	/**
	 * The currently open screen, or null.
	 */
	public static class_437 screen(class_310 mc) {
		// There is no null check here, unlike setScreen, so a null mc throws NullPointerException.
		// The same applies to hideGui and cameraRotation.
		return mc.field_1755;
	}

	/** Sets the open screen. */
	public static void setScreen(class_310 mc, class_437 screen) {
		if (mc != null) {
			mc.method_1507(screen);
		}
	}

	/**
	 * Whether the HUD is hidden.
	 */
	public static boolean hideGui(class_310 mc) {
		return mc.field_1690.field_1842;
	}

	/**
	 * The camera rotation.
	 */
	public static Quaternionf cameraRotation(class_310 mc) {
		return mc.field_1773.method_19418().method_23767();
	}

	/**
	 * The camera position. Returns {@link class_243#field_1353} when it can't be read
	 * or isn't set yet.
	 */
	public static class_243 cameraPosition(class_310 mc) {
		if (mc == null || mc.field_1773 == null) {
			return class_243.field_1353;
		}
		class_4184 cam = mc.field_1773.method_19418();
		if (cam == null) {
			return class_243.field_1353;
		}

		if (!cameraPosResolved) {
			// Find the camera's position field by its type, once.
			for (Field f : class_4184.class.getDeclaredFields()) {
				if (f.getType() == class_243.class) {
					f.setAccessible(true);
					cameraPosField = f;
					break;
				}
			}
			cameraPosResolved = true;
		}
		Field f = cameraPosField;
		if (f != null) {
			try {
				class_243 pos = (class_243) f.get(cam);
				if (pos != null) {
					return pos;
				}
			} catch (IllegalAccessException ignored) {
			}
		}
		return class_243.field_1353;
	}

	/**
	 * Shows a message in the overlay slot above the hotbar.
	 */
	public static void showOverlayMessage(class_310 mc, class_2561 message) {
		if (mc != null && mc.field_1705 != null && message != null) {
			mc.field_1705.method_1758(message, false);
		}
	}

	/**
	 * Clears the chat.
	 */
	public static void clearChat(class_310 mc) {
		// Only field_1705 is checked, so mc itself must be non-null.
		if (mc.field_1705 != null) {
			mc.field_1705.method_1743().method_1808(true);
		}
	}

}
