/*
 * Maps the currently open screen to an Activity. A missing world or player yields LOADING, and no
 * screen yields NONE. Specific vanilla types are checked first, with chat screens classified by
 * their input text. Container screens consult ScreenRules only for classes outside net.minecraft
 * and otherwise classify by menu via MenuActivities. Remaining screens are classified by
 * class-name prefix, and chatText reads the input from child widgets before falling back to field
 * reflection.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_20_4.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3742;
import net.minecraft.class_3872;
import net.minecraft.class_3928;
import net.minecraft.class_408;
import net.minecraft.class_418;
import net.minecraft.class_423;
import net.minecraft.class_433;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_457;
import net.minecraft.class_463;
import net.minecraft.class_465;
import net.minecraft.class_473;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_497;
import net.minecraft.class_7743;

/** Best-effort local activity from the current Minecraft screen. */
public final class ScreenDetector {
	private ScreenDetector() {}

	public static Activity detect(class_310 mc, List<String> ignoredScreens) {
		if (mc.field_1687 == null || mc.field_1724 == null) return Activity.LOADING;
		class_437 screen = ClientAccess.screen(mc);
		if (screen == null) return Activity.NONE;

		// Exact vanilla types first.
		if (screen instanceof class_408) {
			// A leading slash means COMMAND and any non-blank text means TYPING; an empty chat is
			// CHAT, except a class_423 gives NONE.
			String text = chatText(screen);
			if (text.startsWith("/")) return Activity.COMMAND;
			if (!text.trim().isEmpty()) return Activity.TYPING;
			return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
		}
		// These checks come after the chat branch, so a chat screen never reaches them.
		if (screen instanceof class_463 || screen instanceof class_497
				|| screen instanceof class_3742) {
			return Activity.COMMAND;
		}
		if (screen instanceof class_490 || screen instanceof class_481) {
			return Activity.INVENTORY;
		}
		if (screen instanceof class_3872 || screen instanceof class_473) {
			return Activity.BOOK;
		}
		if (screen instanceof class_7743) return Activity.SIGN;
		if (screen instanceof class_457) return Activity.ADVANCEMENTS;
		if (screen instanceof class_433) return Activity.PAUSE;
		if (screen instanceof class_3928 || screen instanceof class_435) return Activity.LOADING;
		if (screen instanceof class_418) return Activity.NONE;

		// Containers: mod screens may be overridden by rules, otherwise classify by menu.
		if (screen instanceof class_465<?> container) {
			// Vanilla container classes skip the rules and go straight to menu classification.
			String className = screen.getClass().getName();
			if (!className.startsWith("net.minecraft.")) {
				Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
				// Only a NONE or MAP result from the rules wins here; any other result falls
				// through to the menu.
				if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
			}
			return MenuActivities.of(container.method_17577(), true);
		}

		// Other screens: own settings, vanilla screens, then mod rules.
		String className = screen.getClass().getName();
		// This mod's own screens count as SETTINGS.
		if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
		if (className.startsWith("net.minecraft.")) {
			// Vanilla non-container screens are SETTINGS when method_25422 returns true and
			// LOADING otherwise.
			return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
		}
		// Anything else is left to the rules, with the ignored-screen list applied.
		return ScreenRules.modScreen(className, ignoredScreens);
	}

	/** Returns the chat input text, or an empty string. */
	public static String chatText(class_437 screen) {
		if (!(screen instanceof class_408)) return "";
		// Prefer child widgets over field scanning.
		for (class_364 child : screen.method_25396()) {
			if (child instanceof class_342 box) {
				String v = box.method_1882();
				return v != null ? v : "";
			}
		}
		// Fall back to scanning fields for an edit box.
		for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!class_342.class.isAssignableFrom(f.getType())) continue;
				try {
					f.setAccessible(true);
					class_342 box = (class_342) f.get(screen);
					// Null boxes, null text and fields that fail to read are skipped, and the scan
					// moves on to the next field.
					if (box == null || box.method_1882() == null) continue;
					return box.method_1882();
				} catch (ReflectiveOperationException | RuntimeException ignored) {
				}
			}
		}
		return "";
	}
}
