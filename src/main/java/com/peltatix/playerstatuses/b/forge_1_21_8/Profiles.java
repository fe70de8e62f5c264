/*
 * Reads a GameProfile's UUID and name through reflected accessors, so the same calls work whether
 * the accessors are named id/name or getId/getName. Both methods are resolved once at class load.
 * Any failure gives null for the id or an empty string for the name instead of throwing.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/** Version-tolerant access to a {@link GameProfile}'s id and name. */
public final class Profiles {
    private static final java.lang.reflect.Method ID_METHOD = find("id", "getId");
    private static final java.lang.reflect.Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        // A null here covers both a missing profile and a profile class that has neither accessor.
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
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into an empty string, so this method never returns null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static java.lang.reflect.Method find(String modern, String legacy) {
        // The first name is tried first, so when both accessors exist the first one is always
        // chosen.
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException e) {
            // fall through to the legacy name
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
