// Stand-in for the Minecraft type class_2168 (ServerCommandSource) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int permissionLevel;
    /** What was sent back to this source: feedback lines and error lines ("error: ..."). */
    public final List<String> replies = new ArrayList<>();

    public class_2168(MinecraftServer server, class_1297 entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 ? (class_3222) entity : null;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_12099.PermissionSet method_75037() {
        return permission -> permissionLevel >= permission.level;
    }

    public void method_9226(class_2561 message, boolean broadcastToOps) {
        replies.add(message.getString());
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        replies.add(message.get().getString());
    }

    public void method_9213(class_2561 message) {
        replies.add("error: " + message.getString());
    }
}
