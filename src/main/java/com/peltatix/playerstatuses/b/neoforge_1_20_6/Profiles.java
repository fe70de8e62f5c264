/*
 * Reads a GameProfile's UUID and name through Method objects looked up once when the class loads.
 * The same code then works whether GameProfile offers record-style accessors or get-prefixed
 * getters. Every failure becomes a value instead of an exception: null for the id and an empty
 * string for the name.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * {@link GameProfile} accessors resolved by reflection, trying the record-style
 * accessor names first and the legacy getters second.
 */
public final class Profiles {
    /**
     * Either constant is null when GameProfile has neither method name, and every later call then
     * returns the fallback value.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) return null;
        try {
            // A method that throws arrives as InvocationTargetException, which is a
            // ReflectiveOperationException, so it is caught here too.
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) return "";
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name is normalised to "", so callers never receive null from this method.
            return name != null ? name : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * getMethod finds only public no-argument methods. The record-style name is tried first, so it
     * wins when both exist.
     */
    private static Method find(String modern, String legacy) {
        try {
            return GameProfile.class.getMethod(modern);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return GameProfile.class.getMethod(legacy);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
