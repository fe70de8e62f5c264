// Stand-in for the Minecraft type class_338 (ChatHud) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    public final List<class_2561> messages = new ArrayList<>();
    public final List<String> sentHistory = new ArrayList<>();

    public void method_1808(boolean clearHistory) {
        messages.clear();
        if (clearHistory) sentHistory.clear();
    }
}
