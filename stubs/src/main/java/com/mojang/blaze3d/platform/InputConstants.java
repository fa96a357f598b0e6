// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public InputConstants() {}
    public static boolean m_84830_(long a0, int a1) { return false; }
    public static class Key {
        public Key() {}
        public java.lang.Object m_84868_() { return null; }
        public int m_84873_() { return 0; }
        public int getValue() { return 0; }
    }
    public static class Type {
        public static java.lang.Object KEYSYM = null;
        public static java.lang.Object MOUSE = null;
        public Type() {}
    }
}
