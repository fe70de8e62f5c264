/*
 * Reads a GameProfile's UUID and name through whichever getter pair the loaded class provides,
 * using Methods resolved once at class load. Failures give null for the id and an empty string for
 * the name instead of throwing.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Version-tolerant {@link GameProfile} accessors. The profile's getters are
 * either {@code id()/name()} or {@code getId()/getName()}; whichever exists is
 * resolved once and invoked reflectively.
 */
public final class Profiles {

    /**
     * These fields are set in the static initializer. If a getter is missing, its field stays null
     * and every call takes the early return.
     */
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
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name becomes an empty string, so this method never returns null.
            return name == null ? "" : name;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * Tries the modern getter first and the legacy one only when the modern one is absent. Returns
     * null when neither exists.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            // fall through to legacy accessor
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
