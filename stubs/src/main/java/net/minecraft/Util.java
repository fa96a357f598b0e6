// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft;

public class Util {
    public Util() {}
    public static net.minecraft.Util.OS m_137581_() { return null; }
    public static long m_137550_() { return 0L; }
    public static <T, R> java.util.function.Function<T, R> m_143827_(java.util.function.Function<T, R> a0) { return null; }
    public static long m_137569_() { return 0L; }
    public static net.minecraft.server.MinecraftServer m_183992_() { return null; }
    public static class OS {
        public OS() {}
        public void m_137646_(java.lang.String a0) {}
    }
}
