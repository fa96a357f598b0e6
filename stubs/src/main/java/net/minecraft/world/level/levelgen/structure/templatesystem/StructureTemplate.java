// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/**
 * Queries give null and placing or filling does nothing, unlike Minecraft's templates, which hold
 * and place real blocks.
 */
public class StructureTemplate {
    public StructureTemplate() {}
    public net.minecraft.core.Vec3i m_163801_() { return null; }
    public void m_230328_(java.lang.Object a0, net.minecraft.core.BlockPos a1, net.minecraft.core.BlockPos a2, java.lang.Object a3, java.lang.Object a4, int a5) {}
    public java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo> m_74603_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings a1, java.lang.Object a2) { return null; }
    public net.minecraft.nbt.CompoundTag m_74618_(net.minecraft.nbt.CompoundTag a0) { return null; }
    public net.minecraft.core.Vec3i m_163808_(net.minecraft.world.level.block.Rotation a0) { return null; }
    public net.minecraft.world.level.levelgen.structure.BoundingBox m_74633_(net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings a0, net.minecraft.core.BlockPos a1) { return null; }
    public void m_163802_(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.core.Vec3i a2, boolean a3, java.lang.Object a4) {}
    public static class StructureBlockInfo {
        public StructureBlockInfo() {}
        /**
         * The arguments are dropped, so each accessor below gives null, unlike Minecraft's record.
         */
        public StructureBlockInfo(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1, java.lang.Object a2) {}
        public net.minecraft.core.BlockPos f_74675_() { return null; }
        public net.minecraft.world.level.block.state.BlockState f_74676_() { return null; }
        public java.lang.Object f_74677_() { return null; }
    }
}
