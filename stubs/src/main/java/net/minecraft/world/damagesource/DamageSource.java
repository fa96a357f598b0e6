// Stand-in for Minecraft's DamageSource (host class; no registry serves Minecraft): what dealt a damage: its type, the causing and the direct entity, and the damage-type tags the type is in.
package net.minecraft.world.damagesource;

public class DamageSource {
    private net.minecraft.world.entity.Entity causing, direct;
    private final net.minecraft.world.damagesource.DamageType type;
    private final java.util.List<java.lang.Object> tags;
    public DamageSource() { this(new net.minecraft.world.damagesource.DamageType(), null, null); }
    /** A damage caused by {@code causing}, dealt through {@code direct}. */
    public DamageSource(net.minecraft.world.entity.Entity causing, net.minecraft.world.entity.Entity direct) { this(new net.minecraft.world.damagesource.DamageType(), causing, direct); }
    /** A damage of that type, caused by {@code causing}, dealt through {@code direct}, its type in those tags. */
    public DamageSource(net.minecraft.world.damagesource.DamageType type, net.minecraft.world.entity.Entity causing, net.minecraft.world.entity.Entity direct, java.lang.Object... tags) {
        this.type = type; this.causing = causing; this.direct = direct; this.tags = java.util.Arrays.asList(tags);
    }
    public net.minecraft.world.entity.Entity m_7639_() { return causing; }
    /** The message id: the type's. */
    public java.lang.String m_19385_() { return (java.lang.String) type.f_268677_(); }
    public net.minecraft.world.entity.Entity m_7640_() { return direct; }
    /** Where the damage came from: the direct entity's position, none without one. */
    public net.minecraft.world.phys.Vec3 m_7270_() { return direct == null ? null : direct.m_20182_(); }
    /** The damage type. */
    public net.minecraft.world.damagesource.DamageType m_269415_() { return type; }
    /** Whether the type is in that tag. */
    public boolean m_269533_(java.lang.Object a0) { return a0 != null && tags.contains(a0); }
    /** Whether the damage is of that type (one of {@link DamageTypes}). */
    public boolean m_276093_(java.lang.Object a0) { return a0 != null && a0.equals(type.f_268677_()); }
}
