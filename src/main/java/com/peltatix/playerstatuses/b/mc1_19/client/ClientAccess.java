/*
 * Collects one-line accessors and actions on the client instance for the rest of the client code,
 * each reading or calling a single member. Most of them check the parts they touch for null and
 * fall back to a no-op or a default value.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Thin wrappers over client instance members, so call sites need not reach into the
 * client's fields themselves.
 */
public final class ClientAccess {

	private ClientAccess() {}

	/** The open screen, or null. */
	public static class_437 screen(class_310 mc) {
		return mc.field_1755;
	}

	/** Opens a screen (or closes with null). */
	public static void setScreen(class_310 mc, class_437 screen) {
		// A null client makes this a no-op.
		if (mc != null) mc.method_1507(screen);
	}

	/** Whether the HUD is hidden (F1). */
	public static boolean hideGui(class_310 mc) {
		return mc.field_1690.field_1842;
	}

	/** The position rendering is centered on (the camera). */
	public static class_243 cameraPosition(class_310 mc) {
		// Falls back to the constant field_1353 when the client, its renderer or the camera is
		// missing.
		if (mc != null && mc.field_1773 != null && mc.field_1773.method_19418() != null) return mc.field_1773.method_19418().method_19326();
		return class_243.field_1353;
	}

	/** Shows a line just above the hotbar. */
	public static void showOverlayMessage(class_310 mc, class_2561 message) {
		// A null client, missing HUD or null message makes this a no-op.
		if (mc != null && mc.field_1705 != null && message != null) mc.field_1705.method_1758(message, false);
	}

	/** Clears the chat window. */
	public static void clearChat(class_310 mc) {
		// Does nothing when the HUD object is absent.
		if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
	}
}
