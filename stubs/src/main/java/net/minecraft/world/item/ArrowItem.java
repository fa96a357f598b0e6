// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ArrowItem extends net.minecraft.world.item.Item {
    public ArrowItem() {}
    public ArrowItem(net.minecraft.world.item.Item.Properties a0) {}
    public net.minecraft.world.entity.projectile.AbstractArrow m_6394_(net.minecraft.world.level.Level a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.LivingEntity a2) { return null; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public boolean isInfinite(net.minecraft.world.item.ItemStack a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.player.Player a2) { return false; }
}
