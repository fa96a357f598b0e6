// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand() {}
    public ArmorStand(java.lang.Object a0, net.minecraft.server.level.ServerLevel a1) { super((net.minecraft.world.entity.EntityType) a0, a1); }
    public void m_20340_(boolean a0) {}
}
