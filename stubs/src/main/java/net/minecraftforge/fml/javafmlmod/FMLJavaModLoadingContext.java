/* Stand-in for Forge's FMLJavaModLoadingContext, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext extends ModLoadingContext {
    private static FMLJavaModLoadingContext current;

    private final IEventBus modEventBus = new EventBus();
    private final BusGroup modBusGroup = BusGroup.create("mod");

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** The loader's part: the context of the mod being constructed. */
    public static void set(FMLJavaModLoadingContext context) {
        current = context;
        setCurrent(context);
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
