// Stand-in for Minecraft's DamageSource (host class; no registry serves Minecraft): what dealt a damage: the causing and the direct entity.
package net.minecraft.world.damagesource;

public class DamageSource {
    private net.minecraft.world.entity.Entity causing, direct;
    public DamageSource() {}
    /** A damage caused by {@code causing}, dealt through {@code direct}. */
    public DamageSource(net.minecraft.world.entity.Entity causing, net.minecraft.world.entity.Entity direct) { this.causing = causing; this.direct = direct; }
    public net.minecraft.world.entity.Entity m_7639_() { return causing; }
    public java.lang.String m_19385_() { return null; }
    public net.minecraft.world.entity.Entity m_7640_() { return direct; }
    public net.minecraft.world.phys.Vec3 m_7270_() { return null; }
    private final net.minecraft.world.damagesource.DamageType type = new net.minecraft.world.damagesource.DamageType();
    /** The damage type: a plain one. */
    public net.minecraft.world.damagesource.DamageType m_269415_() { return type; }
    public boolean m_269533_(java.lang.Object a0) { return false; }
    public boolean m_276093_(java.lang.Object a0) { return false; }
}
