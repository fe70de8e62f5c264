/*
 * Looks up the GameProfile accessors once, during class initialisation, and reuses them for every
 * read. Both public readers share the cached Method fields. They turn a missing accessor or a
 * failed reflective call into a neutral value instead of throwing.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads the {@link GameProfile} id and name through accessors resolved once by reflection, preferring
 * {@code id/name} and falling back to {@code getId/getName}, so either naming works.
 */
public final class Profiles {

    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    public static UUID id(GameProfile profile) {
        // Returns null instead of throwing when no accessor was found or the call fails, so
        // callers must handle a null UUID.
        if (profile == null || ID_METHOD == null) return null;
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        // Never returns null: a missing accessor, a failed call and a null name all give an empty
        // string.
        if (profile == null || NAME_METHOD == null) return "";
        try {
            String value = (String) NAME_METHOD.invoke(profile);
            return value != null ? value : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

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
