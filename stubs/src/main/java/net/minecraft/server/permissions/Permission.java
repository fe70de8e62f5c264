// Stand-in for Minecraft's Permission (1.21.11+), not the real one: a permission needing an op level.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {}
