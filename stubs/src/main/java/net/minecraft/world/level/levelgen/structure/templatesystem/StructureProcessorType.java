// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorType<T> {
    public static net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType<?> f_74461_ = null;
    public StructureProcessorType() {}
}
