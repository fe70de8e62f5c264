/* Stand-in for Forge's FMLJavaModLoadingContext, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** The loader's part: the context of the mod being constructed. */
    public static void set(FMLJavaModLoadingContext context) {
        current = context;
    }
}
