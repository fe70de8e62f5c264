/*
 * Reads a GameProfile's id and name through reflection, resolving each accessor once at class load
 * so either getter naming works. A lookup that fails leaves a null Method, and the public readers
 * then return a fixed default instead of throwing.
 */
package com.peltatix.playerstatuses.b.forge_26;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * GameProfile accessors that work with either accessor naming: prefer the
 * record-style {@code id()}/{@code name()} when present, fall back to the
 * {@code getId()}/{@code getName()} names.
 */
public final class Profiles {

    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    public static UUID id(GameProfile profile) {
        // A null profile, an unresolved accessor or a failed invocation all yield null, so callers
        // must null-check the UUID.
        if (profile == null || ID_METHOD == null) return null;
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        // Unlike id, name never returns null: every failure and a null result become the empty
        // string.
        if (profile == null || NAME_METHOD == null) return "";
        try {
            Object result = NAME_METHOD.invoke(profile);
            return result == null ? "" : (String) result;
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
