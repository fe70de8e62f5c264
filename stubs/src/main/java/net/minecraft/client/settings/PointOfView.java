// Stand-in for Minecraft's net.minecraft.client.settings.PointOfView (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client.settings;

public enum PointOfView {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean func_243192_a() { return this == FIRST_PERSON; }
}
