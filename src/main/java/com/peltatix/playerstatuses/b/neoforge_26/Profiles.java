/*
 * Reads a GameProfile's id and name through methods that are looked up once by reflection. The
 * record-style name is tried first and the getter-style name second. Any lookup or call failure
 * becomes null for the id or an empty string for the name.
 */
package com.peltatix.playerstatuses.b.neoforge_26;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * {@link GameProfile} accessors resolved reflectively so the mod tolerates the
 * record-style accessor rename without a compile dependency on either spelling.
 */
public final class Profiles {
    /**
     * Resolved once at class initialisation; null when neither spelling exists, so every later
     * call returns its fallback.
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
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name from the profile becomes an empty string, so this method never returns
            // null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private static Method find(String primary, String fallback) {
        try {
            return GameProfile.class.getMethod(primary);
        } catch (NoSuchMethodException e) {
            try {
                return GameProfile.class.getMethod(fallback);
            } catch (NoSuchMethodException e2) {
                return null;
            }
        }
    }
}
