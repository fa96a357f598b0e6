// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public JukeboxBlockEntity() {}
    public void m_272139_(net.minecraft.world.item.ItemStack a0) {}
    public boolean m_272025_() { return false; }
}
