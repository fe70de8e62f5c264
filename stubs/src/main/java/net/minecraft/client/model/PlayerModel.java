// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel, not the real class: a humanoid model; what the
// mod touches lives on HumanoidModel. Generic as in older versions (newer bands use it raw).
package net.minecraft.client.model;

public class PlayerModel<T> extends HumanoidModel<T> {
    public final boolean slim;

    public PlayerModel(boolean slim) { this.slim = slim; }
}
