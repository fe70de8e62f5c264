/* Stand-in for Forge's IModInfo, not the real one: holds only what this mod calls. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    Object getVersion();
}
