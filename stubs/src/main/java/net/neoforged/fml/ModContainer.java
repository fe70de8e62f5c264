/* Stand-in for NeoForge's ModContainer, not the real one: holds only what this mod calls. */
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String id, String version) {
        this.info = new IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        };
    }

    public IModInfo getModInfo() {
        return info;
    }
}
