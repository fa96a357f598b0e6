// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext extends net.minecraft.world.phys.shapes.CollisionContext {
    public EntityCollisionContext() {}
    public java.lang.Object m_193113_() { return null; }
}
