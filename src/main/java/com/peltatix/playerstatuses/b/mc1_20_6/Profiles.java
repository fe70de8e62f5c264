/*
 * Reads a GameProfile's id and name through reflection. The accessors are resolved once when the
 * class loads, and the id/name form is preferred over getId/getName. When neither form exists or a
 * call fails, id returns null and name returns an empty string, so callers never see a reflection
 * exception.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads a {@link com.mojang.authlib.GameProfile}'s id and name reflectively,
 * accepting either the {@code id}/{@code name} accessors or the older
 * {@code getId}/{@code getName} getters.
 */
public final class Profiles {

  private static final Method ID_METHOD = find("id", "getId");
  private static final Method NAME_METHOD = find("name", "getName");

  private Profiles() {}

  public static UUID id(final GameProfile profile) {
    if (profile == null || ID_METHOD == null) return null;
    try {
      return (UUID) ID_METHOD.invoke(profile);
    } catch (final ReflectiveOperationException ignored) {
      return null;
    }
  }

  public static String name(final GameProfile profile) {
    if (profile == null || NAME_METHOD == null) return "";
    try {
      final String name = (String) NAME_METHOD.invoke(profile);
      return name != null ? name : "";
    } catch (final ReflectiveOperationException ignored) {
      return "";
    }
  }

  /**
   * This returns null when neither public no-argument method exists. Every later id or name call
   * then short-circuits to its default without trying reflection again.
   */
  private static Method find(final String modern, final String legacy) {
    try {
      return GameProfile.class.getMethod(modern);
    } catch (final NoSuchMethodException ignored) {
      // Fall back to the legacy getter.
    }
    try {
      return GameProfile.class.getMethod(legacy);
    } catch (final NoSuchMethodException ignored) {
      return null;
    }
  }
}
