/* Stand-in for NeoForge's Dist, not the real one: holds only what this mod calls. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
