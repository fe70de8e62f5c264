/*
 * Looks up GameProfile's id and name accessors once, when the class loads, and then calls them
 * reflectively. The same code therefore works whichever accessor naming the runtime library
 * provides. When lookup or invocation fails, callers get a null id or an empty name instead of an
 * exception.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflective GameProfile id/name access.
 *
 * <p>Resolves whichever accessor exists at runtime: the record style {@code id}/{@code name}
 * first, falling back to {@code getId}/{@code getName}.
 */
public final class Profiles {

    /**
     * The field is null when neither accessor exists, and in that case id always returns null.
     */
    private static final Method ID_METHOD;
    /**
     * The field is null when neither accessor exists, and in that case name always returns an
     * empty string.
     */
    private static final Method NAME_METHOD;

    static {
        ID_METHOD = find("id", "getId");
        NAME_METHOD = find("name", "getName");
    }

    private Profiles() {}

    /** The profile UUID, or {@code null} if absent. */
    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /** The username, never {@code null} (empty string when unknown). */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String value = (String) NAME_METHOD.invoke(profile);
            return value == null ? "" : value;
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * The record-style name is tried first, so it wins when both exist. getMethod only finds
     * public, no-argument methods, including inherited ones.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException first) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException second) {
                return null;
            }
        }
    }
}
