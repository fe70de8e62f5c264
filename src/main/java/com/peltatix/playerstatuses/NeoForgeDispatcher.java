/*
 * NeoForge mod entry point: the loader constructs it with the mod bus, container and dist, which
 * it hands, with "neoforge" and "net.neoforged.fml", to BandTable.create, keeping the result.
 */
package com.peltatix.playerstatuses;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("playerstatuses")
public final class NeoForgeDispatcher {

    private final Object band;

    public NeoForgeDispatcher(final IEventBus modBus, final ModContainer container, final Dist dist) {
        this.band = BandTable.create("neoforge", "net.neoforged.fml", modBus, container, dist);
    }
}
