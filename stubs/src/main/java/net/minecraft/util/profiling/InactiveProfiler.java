// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util.profiling;

public class InactiveProfiler {
    public static net.minecraft.util.profiling.ProfilerFiller f_18554_ = null;
    public InactiveProfiler() {}
}
