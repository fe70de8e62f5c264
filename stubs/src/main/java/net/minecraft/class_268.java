// Stand-in for the Minecraft type class_268 (Team) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_268 extends class_270 {
    private final String name;
    public class_2561 prefix = class_2561.method_43473();
    public class_2561 suffix = class_2561.method_43473();
    public class_272 nameTagVisibility = class_272.field_1442;

    public class_268(String name) {
        this.name = name;
    }

    @Override
    public String method_1197() {
        return name;
    }

    @Override
    public class_272 method_1201() {
        return nameTagVisibility;
    }

    public static class_5250 method_1142(class_270 team, class_2561 name) {
        class_5250 out = class_2561.method_43473();
        if (team instanceof class_268) out.method_10852(((class_268) team).prefix);
        out.method_10852(name);
        if (team instanceof class_268) out.method_10852(((class_268) team).suffix);
        return out;
    }
}
