// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class LiquidBlockContainer extends net.minecraft.world.level.block.Block {
    public LiquidBlockContainer() {}
    public void mobToggle(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, boolean a2, net.minecraft.world.entity.monster.Monster a3) {}
}
