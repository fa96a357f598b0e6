// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class EntityDimensions {
    public java.lang.Object f_20377_;
    public float f_20378_;
    public EntityDimensions() {}
    public static net.minecraft.world.entity.EntityDimensions m_20398_(float a0, float a1) { return null; }
    public static net.minecraft.world.entity.EntityDimensions m_20395_(java.lang.Object a0, float a1) { return null; }
    public net.minecraft.world.phys.AABB m_20393_(net.minecraft.world.phys.Vec3 a0) { return null; }
}
