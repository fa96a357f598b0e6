// Stand-in for Minecraft's StructurePlaceSettings (host class; no registry serves Minecraft): how a template is placed; its setters return it.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
    public StructurePlaceSettings() {}
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings m_74379_(net.minecraft.world.level.block.Rotation a0) { return this; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings m_74383_(java.lang.Object a0) { return this; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings m_74377_(java.lang.Object a0) { return this; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings m_74392_(boolean a0) { return this; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings m_74381_(net.minecraft.world.level.levelgen.structure.BoundingBox a0) { return this; }
}
