/*
 * Each Method is resolved once at class load and reused on every call. A missing method, a null
 * profile or a failed invoke falls back to null for the id and an empty string for the name, so
 * callers never see an exception from here.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Version-safe access to a {@link GameProfile}'s id and name, resolving
 * either the record-style accessor or the older getter by reflection.
 */
public final class Profiles {

    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    /**
     * Returns the player's UUID, or {@code null} if the profile is
     * missing or the id cannot be read.
     */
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

    /**
     * Never returns null: a null profile, an unresolved method, a null result or a failed invoke
     * all give an empty string.
     */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String n = (String) NAME_METHOD.invoke(profile);
            return n != null ? n : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * The modern name is tried first, so when both exist the accessor wins. Null is returned only
     * when neither public method exists, and id and name check for that before they invoke.
     */
    private static Method find(String modernName, String legacyName) {
        try {
            return GameProfile.class.getMethod(modernName);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacyName);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }
}
