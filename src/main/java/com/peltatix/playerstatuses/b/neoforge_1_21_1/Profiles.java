/*
 * Finds GameProfile's id and name accessors once by reflection when the class loads, then calls
 * them on each read. Reads never throw when a method is missing or a reflective call fails.
 * Instead id falls back to null and name falls back to an empty string.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads {@link GameProfile}'s id and name through whichever accessor is present:
 * {@code id()} / {@code name()} first, then {@code getId()} / {@code getName()}.
 */
public final class Profiles {

    /**
     * These fields are set once during static initialization and hold null when neither accessor
     * exists.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException err) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name from the profile also comes back as "", so callers get the same result
            // for a missing name and a failed lookup.
            return name != null ? name : "";
        } catch (ReflectiveOperationException err) {
            return "";
        }
    }

    /**
     * The modern name is tried first, so it wins when both exist. getMethod finds only public
     * methods, including inherited ones.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException inner) {
                return null;
            }
        }
    }
}
