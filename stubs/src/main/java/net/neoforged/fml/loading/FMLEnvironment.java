/* Stand-in for NeoForge's FMLEnvironment, not the real one: holds only what this mod reads. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the loader before any mod is constructed. */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
