// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class RenderShape {
    public static net.minecraft.world.level.block.RenderShape MODEL = null;
    public static net.minecraft.world.level.block.RenderShape ENTITYBLOCK_ANIMATED = null;
    public static net.minecraft.world.level.block.RenderShape INVISIBLE = null;
    public RenderShape() {}
}
