/*
 * Reads a GameProfile's id and name through accessors that are looked up by reflection once, when
 * the class loads. Whichever accessor naming exists is used. Both readers swallow reflection
 * failures: id falls back to null and name falls back to an empty string.
 */
package com.peltatix.playerstatuses.b.mc1_20_4;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a possibly-null {@link GameProfile}'s id and name without a hard reference to either
 * accessor pair: id is {@code id()} or {@code getId()}, name is {@code name()} or
 * {@code getName()}. Both are resolved once by reflection and cached.
 */
public final class Profiles {

    /**
     * Both lookups run in the static initialiser; if neither name matches, the field stays null
     * and every later id call returns null without trying reflection again.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    /** The player's UUID, or {@code null} if the profile or accessor is missing. */
    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) return null;
        try {
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The player's name, or "" if the profile or accessor is missing (never null). */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) return "";
        try {
            String s = (String) NAME_METHOD.invoke(profile);
            // An accessor that returns null is normalised to "" as well, which keeps the
            // never-null rule.
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    // Looks up the newer accessor first, then the older one; null if neither exists.
    private static Method find(String newName, String oldName) {
        try {
            // getMethod only sees public methods, including inherited ones, and takes no
            // parameters here, so only no-argument accessors match.
            return GameProfile.class.getMethod(newName);
        } catch (NoSuchMethodException e) {
            try {
                return GameProfile.class.getMethod(oldName);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
    }
}
