// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class StructureBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public StructureBlockEntity() {}
    public void m_59874_(net.minecraft.resources.ResourceLocation a0) {}
    public void m_59885_(net.minecraft.core.BlockPos a0) {}
    public void m_59898_(boolean a0) {}
    public void m_6596_() {}
    public void m_59860_(java.lang.Object a0) {}
    public void m_155797_(net.minecraft.core.Vec3i a0) {}
}
