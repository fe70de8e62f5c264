/*
 * Reads a GameProfile's id and name through whichever accessor pair the loaded GameProfile class
 * exposes, either id()/name() or getId()/getName(). The pair is resolved once when the class
 * initialises. Callers get null or an empty string, rather than an exception, when neither
 * accessor exists or the call fails.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Uniform access to {@link GameProfile} id/name.
 *
 * <p>Both accessor shapes ({@code id()} / {@code name()} and {@code getId()} /
 * {@code getName()}) are probed reflectively.
 */
public final class Profiles {

    /**
     * Resolved in the static initialiser; when neither name exists the field stays null and id()
     * returns null on every call.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) return null;
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        // Unlike id(), this never returns null: a missing profile, a missing method or a failed
        // call all give "".
        if (profile == null || NAME_METHOD == null) return "";
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            return name != null ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Tries the first name before the second, so when a class has both it uses the first;
     * getMethod sees only public methods, including inherited ones.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException ignored2) {
                return null;
            }
        }
    }
}
