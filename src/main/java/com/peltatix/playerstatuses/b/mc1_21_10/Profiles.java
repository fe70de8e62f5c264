/*
 * Reads a GameProfile's id and name through reflection, so the same code works whether the
 * accessors are named id/name or getId/getName. Each Method is resolved once into a static field.
 * A missing accessor or a failed call yields null for the id and an empty string for the name, and
 * never an exception.
 */
package com.peltatix.playerstatuses.b.mc1_21_10;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

public final class Profiles {

	private static final Method ID_METHOD = find("id", "getId");
	private static final Method NAME_METHOD = find("name", "getName");

	private Profiles() {
	}

	public static UUID id(GameProfile profile) {
		if (profile == null || ID_METHOD == null) {
			return null;
		}
		try {
			return (UUID) ID_METHOD.invoke(profile);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static String name(GameProfile profile) {
		if (profile == null || NAME_METHOD == null) {
			return "";
		}
		try {
			String value = (String) NAME_METHOD.invoke(profile);
			return value != null ? value : "";
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	/**
	 * getMethod sees only public methods, including inherited ones. The modern name is tried
	 * first, the legacy name only if the modern one is absent, and null if both are absent.
	 */
	private static Method find(String modern, String legacy) {
		try {
			return GameProfile.class.getMethod(modern);
		} catch (NoSuchMethodException e) {
			try {
				return GameProfile.class.getMethod(legacy);
			} catch (NoSuchMethodException ex) {
				return null;
			}
		}
	}

}
