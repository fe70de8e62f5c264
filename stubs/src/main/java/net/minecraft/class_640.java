// Stand-in for the Minecraft type class_640 (PlayerListEntry) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private class_2561 displayName;
    public class_268 team;
    public class_1934 gameMode = class_1934.field_9215;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public class_268 method_2955() {
        return team;
    }

    public class_1934 method_2958() {
        return gameMode;
    }

    public class_2561 method_2971() {
        return displayName;
    }

    public void method_2962(class_2561 displayName) {
        this.displayName = displayName;
    }
}
