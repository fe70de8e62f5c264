/*
 * Reads a GameProfile's id and name through reflection, resolving each accessor once when the
 * class loads. Each accessor is tried under two method names, so the same code works whichever one
 * the library provides. A missing accessor or a failed call gives null for the id and an empty
 * string for the name.
 */
package com.peltatix.playerstatuses.b.forge_1_18;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

public final class Profiles {

    /**
     * Each field stays null when neither name exists. Both readers check for that before invoking.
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
            String name = (String) NAME_METHOD.invoke(profile);
            // A null name is turned into "", so callers of name never receive null.
            return name != null ? name : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    // Looks up the accessor under its newer name first, then the older getter name
    private static Method find(String current, String legacy) {
        try {
            return GameProfile.class.getMethod(current);
        } catch (NoSuchMethodException e) {
            try {
                return GameProfile.class.getMethod(legacy);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
    }
}
