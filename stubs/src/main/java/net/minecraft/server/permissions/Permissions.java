// Stand-in for Minecraft's Permissions (1.21.11+), not the real one: the permissions this mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", 2);

    private Permissions() {}
}
