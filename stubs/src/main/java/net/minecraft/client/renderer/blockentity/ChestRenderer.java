// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public class ChestRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> {
    public ChestRenderer() {}
    public ChestRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context a0) {}
    protected net.minecraft.client.resources.model.Material getMaterial(T a0, net.minecraft.world.level.block.state.properties.ChestType a1) { return null; }
}
