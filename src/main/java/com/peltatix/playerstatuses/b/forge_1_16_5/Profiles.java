/*
 * Reads a GameProfile's id and name through reflection, so the same code works whether the profile
 * exposes accessor-style or getter-style methods. Both Method handles are resolved once when the
 * class loads. The public methods then return null for id, or an empty string for name, whenever
 * the profile, the handle or the call is missing or fails.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

public final class Profiles {
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    /**
     * Never throws; callers must handle a null id.
     */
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
            // A null name is normalized to an empty string, so this method never returns null.
            return value == null ? "" : value;
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    // Looks up the accessor by its modern name first, then by its legacy getter name.
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException failed) {
                // Returning null here disables the matching accessor for good, because the final
                // field holding it is set only once.
                return null;
            }
        }
    }
}
