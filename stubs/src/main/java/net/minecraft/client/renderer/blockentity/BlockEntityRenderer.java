// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    default void m_6922_(T a0, float a1, com.mojang.blaze3d.vertex.PoseStack a2, net.minecraft.client.renderer.MultiBufferSource a3, int a4, int a5) {}
    default boolean m_5932_(T a0) { return false; }
    default int m_142163_() { return 0; }
}
