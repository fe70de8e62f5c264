// Stand-in for the Minecraft type class_3324 (PlayerManager) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    public int method_14574() {
        return players.size();
    }

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }
}
