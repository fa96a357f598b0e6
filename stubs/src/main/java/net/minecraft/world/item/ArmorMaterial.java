// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public interface ArmorMaterial {
    default float m_6651_() { return 0.0F; }
    default float m_6649_() { return 0.0F; }
    default int m_7366_(net.minecraft.world.item.ArmorItem.Type a0) { return 0; }
    default java.lang.String m_6082_() { return null; }
    default int m_266425_(net.minecraft.world.item.ArmorItem.Type a0) { return 0; }
    default int m_6646_() { return 0; }
    default net.minecraft.sounds.SoundEvent m_7344_() { return null; }
    default net.minecraft.world.item.crafting.Ingredient m_6230_() { return null; }
}
