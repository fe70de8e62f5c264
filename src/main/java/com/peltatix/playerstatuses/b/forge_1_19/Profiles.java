/*
 * Reads a GameProfile's id and name through whichever accessor pair the loaded authlib provides.
 * find chooses each Method once, when the class initialises, trying the record-style name first.
 * id and name then invoke that method, returning null or "" when the profile is null, neither
 * accessor exists, or the call fails.
 */
package com.peltatix.playerstatuses.b.forge_1_19;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Bridges the GameProfile accessor rename (record-style {@code id()}/{@code name()}
 * vs {@code getId()}/{@code getName()}) so the same jar works with either.
 * Resolved reflectively once.
 */
public final class Profiles {

    /**
     * If neither accessor exists, this stays null and id always returns null; NAME_METHOD behaves
     * the same way, with name returning "".
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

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
            String s = (String) NAME_METHOD.invoke(profile);
            // A null name from the profile is normalised to "", so callers never receive null.
            return s != null ? s : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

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
