/*
 * Reads a GameProfile's UUID and name through reflection, so the same code works whichever of two
 * accessor spellings the loaded GameProfile exposes. Both accessors are looked up once when the
 * class initialises. Each read degrades to a fixed fallback instead of throwing: null for the id
 * and an empty string for the name.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflective access to {@link GameProfile} id/name. The accessors {@code id()} / {@code name()} are
 * tried first, falling back to {@code getId()} / {@code getName()}; the methods are resolved once
 * when the class loads.
 */
public final class Profiles {
    /**
     * Stays null when neither name exists, which makes every id call return null without trying
     * reflection.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    /** The player's UUID, or null if the profile is null/unresolvable. */
    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            // An exception thrown inside the accessor arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it also yields null.
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** The player's name, or empty if the profile is null/unresolvable. */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String value = (String) NAME_METHOD.invoke(profile);
            // Normalising null to an empty string means callers never have to null-check the name.
            return value == null ? "" : value;
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * The argument order sets priority, because the first public no-argument method found,
     * including an inherited one, is returned. For find("id", "getId"), getId is used only when id
     * does not exist.
     */
    private static Method find(String... names) {
        for (String name : names) {
            try {
                return GameProfile.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                // try the next name
            }
        }
        return null;
    }
}
