/*
 * Reflective wrapper that reads a GameProfile's id and name the same way whichever accessor style
 * the profile class exposes. The accessors are looked up when the class loads, and each read
 * returns a fallback value instead of throwing.
 */
package com.peltatix.playerstatuses.b.mc1_20_1;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link GameProfile}'s id and name through whichever accessor exists.
 *
 * <p>The record-style accessors {@code id()} / {@code name()} are tried first, then
 * {@code getId()} / {@code getName()}. Each is resolved once via reflection; when neither is
 * present, a null id or blank name is returned rather than throwing.
 */
public final class Profiles {

    /**
     * These are resolved in static initialisers, so the lookup cost is paid once. If a field is
     * null here, every later call returns the fallback.
     */
    private static final Method ID_METHOD = find("id", "getId");
    private static final Method NAME_METHOD = find("name", "getName");

    private Profiles() {}

    public static UUID id(GameProfile profile) {
        if (profile == null || ID_METHOD == null) {
            return null;
        }
        try {
            // InvocationTargetException and IllegalAccessException are both
            // ReflectiveOperationExceptions, so an accessor that fails yields null rather than an
            // exception.
            return (UUID) ID_METHOD.invoke(profile);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static String name(GameProfile profile) {
        if (profile == null || NAME_METHOD == null) {
            return "";
        }
        try {
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name becomes the empty string, so name() never returns null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. The modern name is tried
     * first, so it wins when both exist.
     */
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
