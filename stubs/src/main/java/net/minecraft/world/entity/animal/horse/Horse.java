// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class Horse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public Horse() {}
    public Horse(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public void m_28464_(net.minecraft.world.entity.animal.horse.Variant a0) {}
    public java.lang.Object m_30724_() { return null; }
    public net.minecraft.world.item.ItemStack m_30722_() { return null; }
    /** tameWithName: tamed, with the player as its owner. */
    public void m_30637_(net.minecraft.world.entity.player.Player a0) { m_30651_(true); m_30586_(a0.m_20148_()); }
    public void m_6863_(boolean a0) {}
    public java.lang.Object m_28554_() { return null; }
}
