// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
    public StructureTemplateManager() {}
    public java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> m_230407_(net.minecraft.resources.ResourceLocation a0) { return java.util.Optional.empty(); }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate m_230404_(net.minecraft.nbt.CompoundTag a0) { return null; }
}
