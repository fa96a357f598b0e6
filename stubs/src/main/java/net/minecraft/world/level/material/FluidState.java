// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; a state of a fluid, in the fluid tags its fluid is in, and its height.
package net.minecraft.world.level.material;

public class FluidState {
    private net.minecraft.world.level.material.Fluid type;
    public FluidState() {}
    /** A state of the fluid. */
    FluidState(net.minecraft.world.level.material.Fluid a0) { type = a0; }
    /** getType: the fluid (none: the empty fluid). */
    public net.minecraft.world.level.material.Fluid m_76152_() { return type == null ? Fluids.f_76191_ : type; }
    /** getHeight: 1 under the same fluid, else its own height (every state here is a source: 8/9; none: 0). */
    public float m_76155_(java.lang.Object a0, net.minecraft.core.BlockPos a1) {
        if (m_76152_() == Fluids.f_76191_) return 0.0F;
        return ((net.minecraft.world.level.BlockGetter) a0).m_6425_(a1.m_7494_()).m_76152_() == m_76152_() ? 1.0F : 8.0F / 9.0F;
    }
    public boolean m_76178_() { return false; }
    /** is: whether the fluid tag holds the state's fluid. */
    public boolean m_205070_(java.lang.Object a0) { return a0 instanceof net.minecraft.tags.TagKey<?> t && t.contains(m_76152_().id()); }
    public boolean m_76170_() { return false; }
    public int m_76182_() { return 0; }
    public net.minecraft.resources.ResourceLocation m_76179_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1) { return null; }
}
