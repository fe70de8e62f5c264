/*
 * Finds the GameProfile id and name accessors once, when the class loads, trying the short
 * record-style name first and the getter name second. The accessors then invoke the cached Method.
 * A missing method or a reflective failure becomes null for the id and an empty string for the
 * name, not an exception.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Single reflection shim for the {@code GameProfile} id/name accessors, which exist either as
 * {@code id}/{@code name} or as {@code getId}/{@code getName}. Both names are tried at class load and the
 * one found is invoked at runtime.
 */
public final class Profiles {
    /**
     * Resolved once in static init. If neither name exists, the field stays null and id() returns
     * null for every profile.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    /** The player's UUID, or {@code null} if unavailable. */
    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /** The player's name, or an empty string if unavailable. */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name from the profile is turned into an empty string, so callers always get a
            // non-null String.
            return name != null ? name : "";
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones. When both names
     * exist, the first argument wins.
     */
    private static Method find(String modernName, String legacyName) {
        try {
            return GameProfile.class.getMethod(modernName);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacyName);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
    }
}
