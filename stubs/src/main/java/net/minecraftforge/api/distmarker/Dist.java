/* Stand-in for Forge's Dist, not the real one: holds only what this mod uses. */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
