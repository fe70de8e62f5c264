/* Stand-in for Forge's ModContainer, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String id, String version) {
        this.info = new IModInfo() {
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
