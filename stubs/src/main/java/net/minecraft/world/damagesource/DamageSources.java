// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSources() {}
    public net.minecraft.world.damagesource.DamageSource m_269233_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269387_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269549_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269325_() { return null; }
    /** A mob's attack. */
    public net.minecraft.world.damagesource.DamageSource m_269333_(net.minecraft.world.entity.Entity a0) { return new DamageSource(a0, a0); }
    public net.minecraft.world.damagesource.DamageSource m_268989_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_287172_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269075_(java.lang.Object a0) { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269264_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269390_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity a1) { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269341_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269418_(net.minecraft.world.entity.projectile.AbstractArrow a0, net.minecraft.world.entity.Entity a1) { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269064_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269354_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_269425_() { return null; }
}
