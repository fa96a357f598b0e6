// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class OwnableEntity extends net.minecraft.world.entity.LivingEntity {
    public OwnableEntity() {}
    public java.util.UUID m_21805_() { return null; }
}
