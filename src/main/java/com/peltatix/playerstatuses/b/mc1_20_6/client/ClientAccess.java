/*
 * Gathers small reads and actions on the client instance: the open screen, the GUI-hidden flag,
 * the camera rotation and position, overlay messages and clearing the chat. Most helpers delegate
 * in a single line. cameraPosition is the only one with state: it finds a Field by type on the
 * camera class on the first call and caches it in two volatile statics for every later call.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/** Small client-side queries and actions gathered in one place. */
public final class ClientAccess {

  private ClientAccess() {}

  /** Currently open screen. */
  public static class_437 screen(final class_310 mc) {
    return mc.field_1755;
  }

  /** Replace the open screen. */
  public static void setScreen(final class_310 mc, final class_437 screen) {
    // A null client makes this a no-op.
    if (mc != null) mc.method_1507(screen);
  }

  /** Whether the GUI is hidden. */
  public static boolean hideGui(final class_310 mc) {
    return mc.field_1690.field_1842;
  }

  /** Rotation of the main camera. */
  public static Quaternionf cameraRotation(final class_310 mc) {
    return mc.field_1773.method_19418().method_23767();
  }

  /**
   * Camera world position, read reflectively; the origin when it can't be read.
   */
  public static class_243 cameraPosition(final class_310 mc) {
    // The zero-vector constant is the fallback for every failure path, so callers always receive a
    // non-null position.
    if (mc == null || mc.field_1773 == null) return class_243.field_1353;
    // The position field is found by type: the first class_243 declared on the camera.
    final class_4184 cam = mc.field_1773.method_19418();
    if (cam == null) return class_243.field_1353;
    // cameraPosResolved is set even when no class_243 field matched. A missing field is therefore
    // never searched for again, and every later call returns the origin. Two threads making the
    // first call together may both search, but they store the same result.
    if (!cameraPosResolved) {
      for (final java.lang.reflect.Field f : class_4184.class.getDeclaredFields()) {
        if (f.getType() == class_243.class) {
          f.setAccessible(true);
          cameraPosField = f;
          break;
        }
      }
      cameraPosResolved = true;
    }
    final java.lang.reflect.Field f = cameraPosField;
    if (f != null) {
      try {
        final class_243 pos = (class_243) f.get(cam);
        // A field that holds null also falls through to the origin.
        if (pos != null) return pos;
      } catch (final IllegalAccessException ignored) {
        // fall through to safe default
      }
    }
    return class_243.field_1353;
  }

  /** Cached camera position field, found by type. */
  private static volatile java.lang.reflect.Field cameraPosField;
  private static volatile boolean cameraPosResolved;

  /** Shows a message in the overlay above the hotbar. */
  public static void showOverlayMessage(final class_310 mc, final class_2561 message) {
    // A missing client, a missing HUD or a null message skips the call instead of throwing.
    if (mc == null || mc.field_1705 == null || message == null) return;
    mc.field_1705.method_1758(message, false);
  }

  /** Clears the chat log. */
  public static void clearChat(final class_310 mc) {
    if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
  }
}
