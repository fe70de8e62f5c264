/*
 * Reads a GameProfile's id and name through reflected accessors that are resolved once at class
 * load, preferring the short name and falling back to the get-prefixed one. Callers get null for
 * an id and an empty string for a name that can't be read, never an exception.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Version-tolerant access to {@link GameProfile}'s id and name. Resolves either the terse accessors
 * ({@code id()} / {@code name()}) or the older {@code getId()} / {@code getName()}, whichever exists.
 */
public final class Profiles {

    /**
     * These are resolved during static initialization. If neither accessor exists the field stays
     * null, and id then always returns null.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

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

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String s = (String) NAME_METHOD.invoke(profile);
            // A null name from the profile is normalized to "", so name never returns null.
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * getMethod sees only public methods, including inherited ones. The short name is tried first,
     * so it wins when both accessors exist.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException e) {
            // fall through to the legacy accessor
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
