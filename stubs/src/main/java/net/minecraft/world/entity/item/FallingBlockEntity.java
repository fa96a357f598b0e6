// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
    public boolean f_31943_;
    public boolean f_19864_;
    public FallingBlockEntity() {}
    public void m_149656_(float a0, int a1) {}
    public void m_20334_(double a0, double a1, double a2) {}
    public static net.minecraft.world.entity.item.FallingBlockEntity m_201971_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { return null; }
    public void m_6027_(double a0, double a1, double a2) {}
}
