// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageSource {
    public DamageSource() {}
    public net.minecraft.world.entity.Entity m_7639_() { return null; }
    public java.lang.String m_19385_() { return null; }
    public net.minecraft.world.entity.Entity m_7640_() { return null; }
    public net.minecraft.world.phys.Vec3 m_7270_() { return null; }
    public net.minecraft.world.damagesource.DamageType m_269415_() { return null; }
    public boolean m_269533_(java.lang.Object a0) { return false; }
    public boolean m_276093_(java.lang.Object a0) { return false; }
}
