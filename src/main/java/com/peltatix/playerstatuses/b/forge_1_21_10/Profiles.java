/*
 * Reads a GameProfile's id and name through Method handles resolved once at class load, so the
 * same code works whether the profile exposes record-style accessors or getters. Both reads return
 * a neutral value instead of throwing.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflective {@link GameProfile} accessors. Each one tries the record-style accessor
 * ({@code id()}/{@code name()}) first and falls back to the getter
 * ({@code getId()}/{@code getName()}).
 */
public final class Profiles {

    /**
     * Null when neither accessor exists, and id and name then always return their fallback.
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
            String value = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into the empty string, so callers never receive null from
            // name.
            return value != null ? value : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Returns the public no-argument method with the first name, else the one with the second,
     * else null.
     */
    private static Method find(String firstChoice, String fallback) {
        try {
            return GameProfile.class.getMethod(firstChoice);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(fallback);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }
}
