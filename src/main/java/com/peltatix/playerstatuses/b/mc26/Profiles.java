/*
 * Reads a GameProfile's id and name through methods looked up once by reflection, preferring the
 * first name given and falling back to the second. Failures return a default instead of throwing.
 * id returns null and name returns an empty string when the profile is null, when neither method
 * exists, when invocation fails, or, for name, when the value itself is null.
 */
package com.peltatix.playerstatuses.b.mc26;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile} id/name across MC versions (methods {@code id()}/
 * {@code getId()}, {@code name()}/{@code getName()}).
 */
public final class Profiles {

    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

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
            String s = (String) NAME_METHOD.invoke(profile);
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * Returns null when neither method exists, and id and name check for that before invoking.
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
