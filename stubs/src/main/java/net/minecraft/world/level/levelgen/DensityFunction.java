// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class DensityFunction {
    public DensityFunction() {}
    public static class SimpleFunction {
        public SimpleFunction() {}
    }
    public static class FunctionContext {
        public FunctionContext() {}
        public int m_207115_() { return 0; }
        public int m_207113_() { return 0; }
    }
}
