// Stand-in for the Minecraft type class_2583 (Style) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    public final class_5251 color;
    public final String insertion;

    public class_2583(class_5251 color, String insertion) {
        this.color = color;
        this.insertion = insertion;
    }

    public class_2583 method_27703(class_5251 newColor) {
        return new class_2583(newColor, insertion);
    }

    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(class_5251.method_27717(formatting.rgb), insertion);
    }

    public class_2583 method_10975(String newInsertion) {
        return new class_2583(color, newInsertion);
    }

    public String method_10955() {
        return insertion;
    }
}
