// Stand-in for the Minecraft type class_1007 (PlayerEntityRenderer) (Fabric intermediary name), not the real one;
// it holds only what this mod calls. Its render methods fire the injection points the mod's mixins
// name (standin.fabric.Injections), as the mixed class would run them.
package net.minecraft;

import standin.fabric.Injections;

public class class_1007 extends class_897 {
    private final class_591<class_742> model = new class_591<>();

    public class_591<class_742> method_4038() {
        return model;
    }

    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 buffers, int light) {
        method_4218(player);
        Injections.fire(this, "net/minecraft/class_1007", "method_4215", "AFTER method_4218", player, yaw, tickDelta, matrices, buffers, light);
        // Logs a line in place of drawing the model.
        class_332.log.add("player model " + player.method_5477().getString() + " arms right=" + model.field_3395 + " left=" + model.field_3399);
        Injections.fire(this, "net/minecraft/class_1007", "method_4215", "TAIL", player, yaw, tickDelta, matrices, buffers, light);
    }

    private void method_4218(class_742 player) {
        // Right arm pose rests only on an empty main hand and the left arm is fixed, unlike the
        // real renderer, which weighs main arm, item and off hand.
        model.field_3395 = player.method_6047().method_7960() ? class_572.class_573.field_3409 : class_572.class_573.field_3410;
        model.field_3399 = class_572.class_573.field_3409;
    }

    public void method_62604(class_742 player, class_10055 state, float tickDelta) {
        state.field_53528 = player.method_5628();
        state.field_53328 = player.field_6012 + tickDelta;
        state.field_53330 = player.method_17682();
        state.field_53337 = player.method_5733() ? player.method_5477() : null;
        state.field_53446 = player.field_6283;
        state.field_53465 = player.method_18376();
        state.field_53459 = player.method_20232();
        state.field_53411 = player.method_6128();
        state.field_53412 = player.method_6123();
        state.field_53414 = player.method_6115();
        state.field_55303 = player.method_6068();
        state.field_55304 = player.method_6047().method_7960() ? class_572.class_573.field_3409 : class_572.class_573.field_3410;
        state.field_55306 = class_572.class_573.field_3409;
        Injections.fire(this, "net/minecraft/class_1007", "method_62604", "TAIL", player, state, tickDelta);
    }
}
