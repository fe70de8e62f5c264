/*
 * Resolves the two GameProfile accessors once, into static fields, and offers id and name lookups
 * that never throw reflective errors. A missing accessor or a failed call yields null for the id
 * and an empty string for the name.
 */
package com.peltatix.playerstatuses.b.mc1_19;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile}'s id and name through whichever accessor exists,
 * {@code id()}/{@code name()} or the older {@code getId()}/{@code getName()}. The
 * accessors are found once by name, then invoked reflectively.
 */
public final class Profiles {

	/**
	 * Resolved at class load. If neither name exists the field stays null, and every id() call
	 * then returns null.
	 */
	private static final Method ID_METHOD = find("id", "getId");
	private static final Method NAME_METHOD = find("name", "getName");

	private Profiles() {}

	public static UUID id(GameProfile profile) {
		if (profile == null || ID_METHOD == null) return null;
		try {
			return (UUID) ID_METHOD.invoke(profile);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static String name(GameProfile profile) {
		if (profile == null || NAME_METHOD == null) return "";
		try {
			String name = (String) NAME_METHOD.invoke(profile);
			// A null name becomes "", so callers never receive null from this method.
			return name != null ? name : "";
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	private static Method find(String modern, String legacy) {
		try {
			// getMethod finds only public, no-argument methods; the modern name is tried first.
			return GameProfile.class.getMethod(modern);
		} catch (NoSuchMethodException ignored) {
			// Not present; try the older name.
		}
		try {
			return GameProfile.class.getMethod(legacy);
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}
}
