// Stand-in for Minecraft's Pose under MCP names (1.16.5), not the real one.
package net.minecraft.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
