// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    public static interface SimpleFunction extends net.minecraft.world.level.levelgen.DensityFunction {
        default double m_207402_() { return 0.0; }
        default double m_207401_() { return 0.0; }
        default net.minecraft.util.KeyDispatchDataCodec<? extends net.minecraft.world.level.levelgen.DensityFunction> m_214023_() { return null; }
        default double m_207386_(net.minecraft.world.level.levelgen.DensityFunction.FunctionContext a0) { return 0.0; }
    }
    public static interface FunctionContext {
        default int m_207115_() { return 0; }
        default int m_207113_() { return 0; }
    }
}
