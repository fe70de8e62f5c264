/*
 * Reads the language string of a ServerPlayer without compile-time access to it. The first call
 * with a non-null player resolves, under a lock, either a Method or a Field and caches it in
 * volatile statics. Every later call only invokes or reads that cached member. Resolution is
 * attempted once for the whole process, and every failure along the way ends in an empty string.
 */
package com.peltatix.playerstatuses.b.forge_1_17.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;

//Reads a player's client language reflectively. Three resolution strategies,
//in order:
//  1. a public parameterless getLanguage() method returning String;
//  2. a non-static String field with one of the known names;
//  3. last resort: the first non-static String field whose value looks like
//     a locale.
//Every failure is caught; an unknown language yields "".
public final class PlayerLanguage {

    //Known field names of the language field across mappings.
    private static final String[] KNOWN_FIELD_NAMES = {"language", "field_13993", "f_8940_",
            "field_71148_cg"};

    /**
     * At most one of getter and localeField is set; of() tries getter first.
     */
    private static volatile Method getter;
    private static volatile Field localeField;
    /**
     * Written after getter or localeField, so a thread that sees true also sees the chosen member.
     * It is also set when nothing matched, so the lookup is never retried and of() then always
     * returns "".
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {
    }

    public static String of(ServerPlayer player) {
        if (player == null) return "";
        // Unlocked check here; resolve re-checks inside its synchronized body, so only one thread
        // resolves.
        if (!resolved) resolve(player);
        try {
            if (getter != null) {
                Object value = getter.invoke(player);
                return value == null ? "" : value.toString();
            }
            if (localeField == null) return "";
            Object value = localeField.get(player);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static synchronized void resolve(ServerPlayer sample) {
        if (resolved) return;
        try {
            // getMethod sees only public methods, inherited ones included, on the runtime class of
            // the sample.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // Only fields declared on ServerPlayer itself are searched, not those of its superclasses
        // or a subclass.
        Field[] declared = ServerPlayer.class.getDeclaredFields();
        // Names form the outer loop, so an earlier entry in KNOWN_FIELD_NAMES wins over a later
        // one.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                if (!name.equals(f.getName())) continue;
                try {
                    f.setAccessible(true);
                    localeField = f;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        // Picks a field by the first player's current values, and the field then holds for every
        // player.
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                if (v instanceof String s && looksLikeLocale(s)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        resolved = true;
    }

    private static boolean looksLikeLocale(String s) {
        // "en_us": length 5, underscore at 2, and 2 < 4, so true. "e_us": underscore at 1, so
        // false. "eng_": underscore 3 is not below 3, so false.
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
