// Stand-in for Blaze3D's com.mojang.blaze3d.platform.InputConstants, not the real class: holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key UNKNOWN = new Key(-1);
    public static final Key f_84822_ = UNKNOWN;

    public static final class Key {
        private final int value;
        public Key(int value) { this.value = value; }
        public int getValue() { return value; }
        public int m_84873_() { return value; }
    }
}
