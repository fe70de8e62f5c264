/*
 * Each accessor is resolved once, when the class loads, and cached in a static field, so every
 * later call is a single reflective invoke. id returns null, and name returns an empty string,
 * when the profile is null, when no accessor was found, or when invoking it throws a reflective
 * exception.
 */
package com.peltatix.playerstatuses.b.mc1_19_4;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile}'s identity reflectively, trying the record-style
 * accessors first and the getters second. When neither exists, or the call
 * fails, a safe null/empty value is returned instead of crashing.
 */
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
            // A null name is also turned into "", so this method never returns null.
            return value != null ? value : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * getMethod finds only public no-argument methods, inherited ones included. For example,
     * find("id", "getId") returns id() if it exists, otherwise getId(), otherwise null.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }
}
