// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer, not the real class: holds
// only the model this mod adjusts (official, SRG and MCP getters; the MCP one hands out the MCP model) and, for
// 1.21.2 to 1.21.8, the render state it extracts from a player for one frame.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

public class PlayerRenderer {
    private final PlayerModel<AbstractClientPlayer> model;
    private final net.minecraft.client.renderer.entity.model.PlayerModel<net.minecraft.client.entity.player.ClientPlayerEntity> mcpModel;

    public PlayerRenderer(boolean slim) {
        model = new PlayerModel<>(slim);
        mcpModel = new net.minecraft.client.renderer.entity.model.PlayerModel<>(slim);
    }

    public PlayerModel<AbstractClientPlayer> getModel() { return model; }
    public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }
    public net.minecraft.client.renderer.entity.model.PlayerModel<net.minecraft.client.entity.player.ClientPlayerEntity> func_217764_d() { return mcpModel; }

    public PlayerRenderState createRenderState() { return new PlayerRenderState(); }

    /** Copies what a frame draws from the player into the state; the name tag shows for all but the camera. */
    public void extractRenderState(AbstractClientPlayer player, PlayerRenderState state, float partialTick) {
        state.id = player.getId();
        state.x = player.getX();
        state.y = player.getY();
        state.z = player.getZ();
        state.ageInTicks = player.tickCount + partialTick;
        state.boundingBoxWidth = player.getBbWidth();
        state.boundingBoxHeight = player.getBbHeight();
        state.bodyRot = player.yBodyRot;
        state.pose = player.getPose();
        state.isUsingItem = player.isUsingItem();
        state.isFallFlying = player.isFallFlying();
        state.isAutoSpinAttack = player.isAutoSpinAttack();
        state.isVisuallySwimming = player.isVisuallySwimming();
        state.mainArm = player.getMainArm();
        Minecraft mc = Minecraft.getInstance();
        state.nameTag = Minecraft.renderNames() && (mc == null || mc.getCameraEntity() != player) ? player.getName() : null;
        state.nameTagAttachment = new Vec3(0.0, player.getNameTagOffsetY(), 0.0);
        HumanoidModel.ArmPose held = player.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.rightArmPose = state.mainArm == HumanoidArm.RIGHT ? held : HumanoidModel.ArmPose.EMPTY;
        state.leftArmPose = state.mainArm == HumanoidArm.RIGHT ? HumanoidModel.ArmPose.EMPTY : held;
    }
}
