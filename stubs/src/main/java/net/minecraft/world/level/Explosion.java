// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class Explosion {
    public Explosion() {}
    public net.minecraft.world.entity.Entity m_252906_() { return null; }
    public net.minecraft.world.entity.Entity getExploder() { return null; }
    public net.minecraft.world.phys.Vec3 getPosition() { return null; }
    public java.lang.Object m_253049_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_46077_() { return null; }
}
