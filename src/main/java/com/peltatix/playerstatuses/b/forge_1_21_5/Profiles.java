/*
 * Reads a GameProfile's UUID and name through reflection, choosing each accessor once at class
 * load by trying the short name first and then the get-prefixed one. Callers get null for the id,
 * or an empty string for the name, when the profile is null, when no accessor was found, or when
 * the invocation fails, so reflective errors never reach them.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Accessors for {@link GameProfile}, which exposes either {@code id()}/{@code name()} or
 * {@code getId()}/{@code getName()}. This finds whichever accessor exists at runtime,
 * caching the method.
 */
public final class Profiles {
    /**
     * These are resolved in the static initializer. If neither candidate exists the value is null,
     * and every call to id or name then returns its fallback without trying again.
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
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The result is never null: a missing profile, a missing accessor, a failed call or a null
     * name all give "".
     */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            return name != null ? name : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included. When both names exist, the
     * first argument wins.
     */
    private static Method find(String modern, String legacy) {
        try {
            Method method = GameProfile.class.getMethod(modern);
            return method;
        } catch (NoSuchMethodException ignored) {
            // Continue to legacy-name probe below.
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
