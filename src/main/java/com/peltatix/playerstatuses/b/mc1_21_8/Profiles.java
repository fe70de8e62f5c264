/*
 * Reads a GameProfile's id and name through reflection. Each accessor is resolved once when the
 * class loads, trying the first given method name and then the second. If neither method exists,
 * or the call fails with a reflective error, id gives null and name gives an empty string.
 */
package com.peltatix.playerstatuses.b.mc1_21_8;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/** Reflection accessors for {@link GameProfile} that work with either accessor naming. */
public final class Profiles {

    private static final Method ID_METHOD = find("id","getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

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
            String v = (String) NAME_METHOD.invoke(profile);
            // A null name also becomes an empty string, the same result as a failed lookup.
            return v != null ? v : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static Method find(String modern, String legacy) {
        try { return GameProfile.class.getMethod(modern); } catch (NoSuchMethodException ignored) { }
        try { return GameProfile.class.getMethod(legacy); } catch (NoSuchMethodException ignored) { }
        return null;
    }
}
