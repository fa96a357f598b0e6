// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common;

/** A spawn egg whose kind is given late, by a supplier (a registry entry). */
public class ForgeSpawnEggItem extends net.minecraft.world.item.SpawnEggItem {
    private java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<?>> type;
    public ForgeSpawnEggItem() {}
    @SuppressWarnings("unchecked")
    public ForgeSpawnEggItem(java.util.function.Supplier a0, int a1, int a2, net.minecraft.world.item.Item.Properties a3) { super(a3); type = a0; }
    @Override public net.minecraft.world.entity.EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag a0) { return type.get(); }
}
