/* Stand-in for Forge's FMLEnvironment, not the real one: holds only what this mod reads. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the loader at launch. */
    public static Dist dist;
}
