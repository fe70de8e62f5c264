/* Stand-in for Mod Menu's ConfigScreenFactory, not the real one: holds only what this mod calls. */
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S> {
    S create(class_437 parent);
}
