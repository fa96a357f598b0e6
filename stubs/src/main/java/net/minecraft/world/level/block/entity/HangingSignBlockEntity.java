// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class HangingSignBlockEntity extends net.minecraft.world.level.block.entity.SignBlockEntity {
    public HangingSignBlockEntity() {}
    public HangingSignBlockEntity(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { super(null, a0, a1); }
}
