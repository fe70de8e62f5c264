/* Stand-in for Forge's ChannelBuilder (1.20.2+), not the real one: holds only what this mod calls. */
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public class ChannelBuilder {
    private final Object name;
    private boolean optional;

    private ChannelBuilder(Object name) {
        this.name = name;
    }

    public static ChannelBuilder named(ResourceLocation name) {
        return new ChannelBuilder(name);
    }

    /** 1.21.11 on: Minecraft's id class is Identifier. */
    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder optional() {
        optional = true;
        return this;
    }

    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.create(name, optional);
    }
}
