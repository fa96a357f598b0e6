// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
    public SpawnEggItem() {}
    public static java.lang.Object m_43213_(net.minecraft.world.entity.EntityType a0) { return null; }
    public net.minecraft.world.entity.EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag a0) { return null; }
}
