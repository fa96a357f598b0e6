// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void m_7242_() {}
    default void m_7241_() {}
    default void m_6180_(java.lang.String a0) {}
    default void m_6521_(java.util.function.Supplier<java.lang.String> a0) {}
    default void m_7238_() {}
    default void m_6182_(java.lang.String a0) {}
    default void m_6523_(java.util.function.Supplier<java.lang.String> a0) {}
    default void m_142259_(net.minecraft.util.profiling.metrics.MetricCategory a0) {}
    default void m_183275_(java.lang.String a0, int a1) {}
    default void m_183536_(java.util.function.Supplier<java.lang.String> a0, int a1) {}
}
