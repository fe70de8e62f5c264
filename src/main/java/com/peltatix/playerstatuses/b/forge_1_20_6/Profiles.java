/*
 * Reads a GameProfile's UUID and name through reflection, so the same code works whether the
 * profile exposes id()/name() or getId()/getName(). Both accessor Methods are looked up once,
 * during class initialization. When an accessor is missing or a reflective call fails, id returns
 * null and name returns an empty string instead of throwing.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflective accessors for {@link GameProfile}: looks up {@code id()}/{@code name()}
 * first and falls back to {@code getId()}/{@code getName()}. Resolved once; used as
 * a single point of safe access.
 */
public final class Profiles {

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
            return name != null ? name : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * Returns the public no-argument method named modern if it exists, else the one named legacy,
     * else null; id and name check for that null before invoking.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException e) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException e2) {
                return null;
            }
        }
    }
}
