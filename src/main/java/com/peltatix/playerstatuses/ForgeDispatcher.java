/*
 * Acts as the Forge mod class and hands control to BandTable, which picks the band for the running
 * Minecraft and builds its entry object from the loading context. One constructor receives the
 * context from Forge; the other looks it up itself.
 */
package com.peltatix.playerstatuses;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The Forge entry point: creates the entry class that the band table names for Forge.
 */
@Mod(ForgeDispatcher.MOD_ID)
public final class ForgeDispatcher {

	static final String MOD_ID = "playerstatuses";

	/** The created entry object of the band. */
	@SuppressWarnings("unused")
	private final Object band;

	/** Called by Forge with its loading context. */
	public ForgeDispatcher(FMLJavaModLoadingContext context) {
		this.band = BandTable.create("forge", "net.minecraftforge.fml", context);
	}

	/** Fallback for a loader that constructs the mod without arguments. */
	@SuppressWarnings("unused")
	public ForgeDispatcher() {
		this.band = BandTable.create("forge", "net.minecraftforge.fml", staticContext());
	}

	/** Looks the loading context up by reflection, or returns a plain object when that fails. */
	private static Object staticContext() {
		try {
			return Class.forName("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext")
					.getMethod("get").invoke(null);
		} catch (ReflectiveOperationException | LinkageError e) {
			// A plain Object fills only Object-typed parameters, so only a band constructor that
			// takes none or takes Object can then fit.
			return new Object();
		}
	}
}
