// Stand-in for Minecraft's Enchantment (host class; no registry serves Minecraft): an enchantment, a registry entry.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
    /* members written from the mod's callers */
    public java.lang.Object m_44704_() { return null; }
    /* end of members written from callers */
}
