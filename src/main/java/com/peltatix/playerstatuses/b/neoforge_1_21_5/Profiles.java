/*
 * Reads a GameProfile's UUID and name through accessor methods that are looked up by reflection
 * once, during class initialization. The id()/name() form is tried before getId()/getName(). If
 * neither form exists, the cached Method stays null and the matching reader returns its fallback
 * on every call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * GameProfile UUID/name accessor compat. The accessor may be named id()/name() or
 * getId()/getName() depending on the authlib version, so whichever exists is resolved
 * once via reflection and cached.
 */
public final class Profiles {
    /**
     * Null when neither name exists; id() and name() check for this before invoking.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    /** The profile's UUID, or null if it cannot be read. */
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

    /** The profile's name, or "" if it cannot be read. */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String s = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into the empty string, so callers never receive null from this
            // method.
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * Looks up only public no-argument methods. The modern name wins when both forms exist.
     */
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
