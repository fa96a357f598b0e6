// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends net.minecraft.world.item.Item {
    public ProjectileWeaponItem() {}
    public ProjectileWeaponItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    /** getAllSupportedProjectiles: the ammo it takes from the inventory (each weapon names its own). */
    public java.util.function.Predicate<net.minecraft.world.item.ItemStack> m_6437_() { return s -> false; }
    /** getSupportedHeldProjectiles: the ammo it takes from a hand. */
    public java.util.function.Predicate<net.minecraft.world.item.ItemStack> m_6442_() { return m_6437_(); }
}
