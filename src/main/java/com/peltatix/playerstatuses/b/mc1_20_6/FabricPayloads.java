/*
 * Registers the status payload type with Fabric's payload registry once for each play direction,
 * server-bound and client-bound. Both the registry getter and its register method are found by
 * reflection. register is the only entry point: registerDirection gets the getter from findMethod,
 * which tries the first name and then the second, and invokes register with the payload's type and
 * codec. A synchronized flag makes repeat calls, such as from both the client and the server
 * initializers, return at once.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.peltatix.playerstatuses.b.mc1_20_6.network.StatusPayload;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Registers the {@link StatusPayload} packet type. The Fabric API registry getter
 * is named either {@code serverboundPlay()}/{@code clientboundPlay()} or
 * {@code playC2S()}/{@code playS2C()} depending on the version, so the right one
 * is resolved reflectively.
 */
public final class FabricPayloads {

  private static boolean registered;

  private FabricPayloads() {
  }

  public static synchronized void register() {
    if (registered) {
      return;
    }
    // The flag is set before any registration runs, so an attempt that throws is not repeated
    // on a later call.
    registered = true;
    registerDirection("serverboundPlay", "playC2S");
    registerDirection("clientboundPlay", "playS2C");
  }

  private static void registerDirection(String primary, String fallback) {
    try {
      Method getter = findMethod(primary, fallback);
      Object registry = getter.invoke(null);
      Method reg = PayloadTypeRegistry.class.getMethod("register",
          class_8710.class_9154.class, class_9139.class);
      reg.invoke(registry, StatusPayload.TYPE, StatusPayload.CODEC);
    } catch (ReflectiveOperationException e) {
      // Any reflective failure, including neither getter name existing, becomes an unchecked
      // exception that names the direction tried.
      throw new IllegalStateException("Failed to register StatusPayload (" + primary + ")", e);
    }
  }

  private static Method findMethod(String primary, String fallback) throws NoSuchMethodException {
    try {
      return PayloadTypeRegistry.class.getMethod(primary);
    } catch (NoSuchMethodException e) {
      return PayloadTypeRegistry.class.getMethod(fallback);
    }
  }
}
