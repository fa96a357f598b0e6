// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockIgnoreProcessor {
    public static java.lang.Object f_74046_ = null;
    public BlockIgnoreProcessor() {}
    public BlockIgnoreProcessor(com.google.common.collect.ImmutableList a0) {}
}
