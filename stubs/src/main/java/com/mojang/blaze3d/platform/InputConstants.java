// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; keys are kept one per type and code.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public InputConstants() {}
    /** The keyboard keys the window has down (the host's client puts them down and up). */
    public static final java.util.Set<Integer> DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** isKeyDown: whether the window has that keyboard key down. */
    public static boolean m_84830_(long a0, int a1) { return DOWN.contains(a1); }
    public static class Key {
        private final Type type;
        private final int value;
        private Key(Type type, int value) { this.type = type; this.value = value; }
        /** The key's type (keyboard key or mouse button). */
        public Type m_84868_() { return type; }
        /** The key code or mouse button. */
        public int m_84873_() { return value; }
    }
    public enum Type {
        KEYSYM, MOUSE;
        private final java.util.Map<Integer, Key> keys = new java.util.concurrent.ConcurrentHashMap<>();
        /** The key of this type with that code (one instance per code). */
        public Key m_84895_(int a0) { return keys.computeIfAbsent(a0, v -> new Key(this, v)); }
    }
}
