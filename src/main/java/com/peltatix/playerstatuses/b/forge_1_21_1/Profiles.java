/*
 * Reads a GameProfile's UUID and name through Method handles that are resolved once when the class
 * initialises. Callers therefore work whichever of the two accessor names the loaded authlib
 * exposes. No failure reaches the caller: id falls back to null and name to an empty string.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

// GameProfile's id/name accessors are looked up once by their newer or older name, via reflection.
public final class Profiles {
    /**
     * Either field is null when neither accessor exists, and every later call then returns its
     * fallback at once.
     */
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
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null result from the accessor also becomes "", so name never returns null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. The modern name is tried
     * first, so it wins when both exist.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
