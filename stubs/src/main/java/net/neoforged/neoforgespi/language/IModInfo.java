/* Stand-in for NeoForge's IModInfo, not the real one: holds only what this mod calls. */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    Object getVersion();
}
