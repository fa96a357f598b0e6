// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.item;

public interface ClampedItemPropertyFunction {
    float m_142187_(net.minecraft.world.item.ItemStack a0, net.minecraft.client.multiplayer.ClientLevel a1, net.minecraft.world.entity.LivingEntity a2, int a3);
}
