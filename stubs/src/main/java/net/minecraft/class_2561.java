// Stand-in for the Minecraft type class_2561 (Text) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    String getString();

    List<class_2561> method_10855();

    class_2583 method_10866();

    class_5250 method_27661();

    class_5250 method_27662();

    default class_5481 method_30937() {
        return new class_5481(this);
    }

    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    static class_5250 method_43473() {
        return new class_5250("", null, new Object[0]);
    }
}
