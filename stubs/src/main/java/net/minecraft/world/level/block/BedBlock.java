// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
    public static java.lang.Object f_49440_ = null;
    public static java.lang.Object f_54117_ = null;
    public static java.lang.Object f_49441_ = null;
    public BedBlock() {}
}
