// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public interface StringRepresentable {
    default java.lang.String m_7912_() { return null; }
    class EnumCodec<E extends java.lang.Enum<E> & net.minecraft.util.StringRepresentable> {
        private final E[] values;
        public EnumCodec(E[] values) { this.values = values; }
        public E m_262792_(java.lang.String a0, E a1) {
            if (a0 != null) for (E e : values) if (a0.equals(e.m_7912_())) return e;
            return a1;
        }
    }
}
