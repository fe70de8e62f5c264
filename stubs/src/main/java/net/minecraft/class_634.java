// Stand-in for the Minecraft type class_634 (ClientPlayNetworkHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    public final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    public Collection<class_640> method_2880() {
        return playerList.values();
    }

    public class_640 method_2871(UUID id) {
        return playerList.get(id);
    }
}
