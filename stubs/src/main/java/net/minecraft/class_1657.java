// Stand-in for the Minecraft type class_1657 (PlayerEntity) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

/**
 * Getters return plain fields set directly, unlike Minecraft, which derives main arm, fall flying
 * and spectator state from tracked data or game mode.
 */
public class class_1657 extends class_1297 {
    public float field_6220;
    public float field_6283;
    public class_1703 field_7512 = new class_1723();
    public class_1306 mainArm = class_1306.field_6183;
    public class_1799 mainHand = class_1799.field_8037;
    public boolean usingItem;
    public boolean fallFlying;
    public boolean usingRiptide;
    public boolean spectator;
    public class_269 scoreboard = new class_269();

    public class_1657(class_1937 world, com.mojang.authlib.GameProfile profile) {
        super(class_1299.field_6097, world);
        this.uuid = profile.getId();
        this.name = class_2561.method_43470(profile.getName());
    }

    public class_1306 method_6068() {
        return mainArm;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public boolean method_6115() {
        return usingItem;
    }

    public boolean method_6128() {
        return fallFlying;
    }

    public boolean method_6123() {
        return usingRiptide;
    }

    public boolean method_7325() {
        return spectator;
    }

    public class_269 method_7327() {
        return scoreboard;
    }

    public class_9066 method_56072() {
        return new class_9066(method_17682());
    }
}
