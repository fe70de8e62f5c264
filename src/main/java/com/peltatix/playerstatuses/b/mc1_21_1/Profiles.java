/*
 * Reads the id and name from a GameProfile through reflected no-argument methods found once, when
 * the class loads. The public methods never throw a reflective error to the caller and return null
 * for a missing id or an empty string for a missing name.
 */
package com.peltatix.playerstatuses.b.mc1_21_1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile}'s id and name through whichever accessor exists:
 * {@code id()} / {@code name()} or {@code getId()} / {@code getName()}. The accessor is
 * resolved once. All access is reflective and failure-safe -- an unexpected signature
 * degrades to empty values rather than throwing.
 */
public final class Profiles {

    /**
     * Both handles are resolved in static initialisation; a null handle makes the matching getter
     * return its fallback on every call.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {
    }

    /** The profile's UUID, or {@code null} if it can't be determined. */
    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            // An exception thrown inside the accessor arrives as InvocationTargetException, which
            // this catch also covers, so the result is null.
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The profile's name, or an empty string if it can't be determined. */
    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            // A null name from the accessor is turned into an empty string, the same as any other
            // failure.
            String s = (String) NAME_METHOD.invoke(profile);
            return s == null ? "" : s;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * getMethod only finds public methods, inherited ones included; when both names exist, the
     * modern one wins, and when neither does the result is null.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }
}
