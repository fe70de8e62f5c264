// Stand-in for Minecraft's PermissionSet (1.21.11+), not the real one: what a source's op level allows.
package net.minecraft.server.permissions;

public class PermissionSet {
    private final int level;

    public PermissionSet(int level) { this.level = level; }

    public boolean hasPermission(Permission permission) { return level >= permission.level(); }
}
