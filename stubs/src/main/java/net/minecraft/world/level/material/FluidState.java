// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.material;

public class FluidState {
    public FluidState() {}
    public int m_76155_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return 0; }
    public boolean m_76178_() { return false; }
    public boolean m_205070_(java.lang.Object a0) { return false; }
    public boolean m_76170_() { return false; }
    public int m_76182_() { return 0; }
    public net.minecraft.resources.ResourceLocation m_76179_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1) { return null; }
}
