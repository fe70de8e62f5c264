/* Stand-in for Mod Menu's ModMenuApi, not the real one: holds only what this mod calls. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
