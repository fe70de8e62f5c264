// Stand-in for the Minecraft type class_8710 (CustomPayload) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    class class_9154<T extends class_8710> {
        public final class_2960 id;

        public class_9154(class_2960 id) {
            this.id = id;
        }

        public class_2960 comp_2242() {
            return id;
        }
    }
}
