// Stand-in for Minecraft's net.minecraft.client.Options, not the real class: holds only what this mod calls
// (official and SRG names on the same key objects).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    /**
     * This is a separate field from hideGui, so setting one leaves the other unchanged, unlike
     * Minecraft, where both names are one field.
     */
    public boolean f_92062_;
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    public final KeyMapping f_92085_ = keyUp;
    public final KeyMapping f_92086_ = keyLeft;
    public final KeyMapping f_92087_ = keyDown;
    public final KeyMapping f_92088_ = keyRight;
    public final KeyMapping f_92089_ = keyJump;
    public final KeyMapping f_92090_ = keyShift;
    public final KeyMapping f_92095_ = keyUse;
    public final KeyMapping f_92096_ = keyAttack;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
    public CameraType m_92176_() { return cameraType; }
}
