// Stand-in for Minecraft's net.minecraft.client.util.InputMappings (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client.util;

public class InputMappings {
    public static final Input field_197958_a = new Input(-1);

    public static final class Input {
        private final int code;
        public Input(int code) { this.code = code; }
        public int func_197937_c() { return code; }
    }
}
