// Stand-in for the Minecraft type class_408 (ChatScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382;
    private final String originalChatText;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1852(originalChatText);
        field_22786.add(field_2382);
    }

    /** What typing into the chat field does. */
    public void type(String text) {
        field_2382.method_1852(text);
    }
}
