// Stand-in for the Minecraft type class_3222 (ServerPlayerEntity) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    public class_2561 playerListName;
    private String field_13993 = "en_us";

    public class_3222(net.minecraft.server.MinecraftServer server, class_3218 world, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
        this.field_13987 = new class_3244(server, this);
    }

    public class_2561 method_14206() {
        return playerListName;
    }

    public class_3218 method_14220() {
        return (class_3218) field_6002;
    }

    public class_3218 method_51469() {
        return (class_3218) field_6002;
    }

    public class_8791 method_53823() {
        return new class_8791(field_13993);
    }
}
