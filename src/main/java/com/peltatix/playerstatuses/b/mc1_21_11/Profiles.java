/*
 * Finds GameProfile's id and name accessors once by reflection when the class loads, then invokes
 * the cached methods on each call. A missing accessor or a failed call yields null for the id and
 * an empty string for the name, and does not raise a ReflectiveOperationException.
 */
package com.peltatix.playerstatuses.b.mc1_21_11;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/** Reads a {@link GameProfile}'s id and name whether the mapping names them {@code id}/{@code name} (modern) or {@code getId}/{@code getName} (legacy). */
public final class Profiles {

    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        // Returns null when the profile is null, when no accessor was found, or when invoke fails.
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
            return name == null ? "" : name;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * The modern name is tried first, so it wins if both exist. getMethod only sees public
     * methods, including inherited ones.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {}
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException ignored) {}
        return null;
    }
}
