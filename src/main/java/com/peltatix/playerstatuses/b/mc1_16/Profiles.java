/*
 * Resolves the two GameProfile accessors once, when the class loads, and calls them reflectively.
 * When neither form exists or a call fails, id yields null and name yields an empty string.
 */
package com.peltatix.playerstatuses.b.mc1_16;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile}'s id and name by reflection, trying the
 * {@code id()}/{@code name()} accessors first and {@code getId()}/{@code getName()}
 * after, so the same code works whichever of them the running game has.
 */
public final class Profiles {

    /**
     * Null when GameProfile has neither id() nor getId(), which makes every id call return null.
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

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String s = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into an empty string, so callers never receive null from this
            // method.
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static Method find(String modern, String legacy) {
        try {
            // getMethod finds only public methods, including inherited ones.
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException e) {
            // fall through
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
