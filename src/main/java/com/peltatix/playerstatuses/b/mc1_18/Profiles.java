/*
 * Reads a GameProfile's id and name through methods that are looked up once by reflection, trying
 * the record-style name before the getter-style one. A missing method or a failed invocation gives
 * null for the id and an empty string for the name.
 */
package com.peltatix.playerstatuses.b.mc1_18;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/** GameProfile accessors that work with both id()/name() and getId()/getName(). Resolved once
 *  via reflection. */
public final class Profiles {

    /**
     * Resolved during static initialization. The value is null when neither method exists, and
     * every call then returns its fallback.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    public static UUID id(final GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (final ReflectiveOperationException exc) {
            return null;
        }
    }

    public static String name(final GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            final String name = (String) NAME_METHOD.invoke(profile);
            return name != null ? name : "";
        } catch (final ReflectiveOperationException exc) {
            return "";
        }
    }

    /**
     * Only public no-argument methods are found. The modern name is tried first, so when both
     * exist the modern one is used.
     */
    private static Method find(final String modern, final String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (final NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (final NoSuchMethodException ignored) {
            return null;
        }
    }
}
