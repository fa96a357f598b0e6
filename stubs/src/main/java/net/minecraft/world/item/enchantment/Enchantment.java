// Stand-in for Minecraft's Enchantment (host class; no registry serves Minecraft): an enchantment, a registry entry.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
    /* members written from the mod's callers */
    /** getDescriptionId: enchantment.<namespace>.<path> of its registry id. */
    public java.lang.String m_44704_() { return "enchantment." + net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(this).toString().replace(':', '.'); }
    /* end of members written from callers */
}
