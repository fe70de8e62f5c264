/*
 * Reads a GameProfile's UUID and name through whichever accessor names exist at runtime. The two
 * Method handles are looked up once, when the class loads. id and name invoke them and return null
 * or an empty string, instead of throwing, for a null profile, a missing method or a failed call.
 */
package com.peltatix.playerstatuses.b.mc1_17;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * {@link GameProfile} accessors are named either {@code id/name} or
 * {@code getId()/getName()}. This resolves whichever exists on the
 * running classes once, via reflection.
 */
public final class Profiles {
    /**
     * A field is null when neither name exists, and the matching accessor then always returns its
     * fallback.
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
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into an empty string, so callers never receive null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException ex) {
            return "";
        }
    }

    /**
     * The modern name is tried first, so a class that has both uses it. getMethod finds only
     * public methods.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
