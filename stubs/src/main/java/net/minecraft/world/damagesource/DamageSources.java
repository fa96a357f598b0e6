// Stand-in for Minecraft's DamageSources (host class; no registry serves Minecraft): the level's damage sources, each of its own type (named where the mod's callers tell what it is); projectile sources are in the projectile tag.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSources() {}
    private static net.minecraft.world.damagesource.DamageSource of(java.lang.String msgId, net.minecraft.world.entity.Entity causing, net.minecraft.world.entity.Entity direct, java.lang.Object... tags) {
        return new net.minecraft.world.damagesource.DamageSource(new net.minecraft.world.damagesource.DamageType(msgId), causing, direct, tags);
    }
    /** Lava. */
    public net.minecraft.world.damagesource.DamageSource m_269233_() { return of("lava", null, null); }
    public net.minecraft.world.damagesource.DamageSource m_269387_() { return of("generic", null, null); }
    /** Burning. */
    public net.minecraft.world.damagesource.DamageSource m_269549_() { return of("onFire", null, null); }
    /** A cactus. */
    public net.minecraft.world.damagesource.DamageSource m_269325_() { return of("cactus", null, null); }
    /** flyIntoWall: a glide into a wall. */
    public net.minecraft.world.damagesource.DamageSource flyIntoWall() { return of("flyIntoWall", null, null); }
    /** A mob's attack. */
    public net.minecraft.world.damagesource.DamageSource m_269333_(net.minecraft.world.entity.Entity a0) { return of("mob", a0, a0); }
    /** A fall, in the is_fall tag. */
    public net.minecraft.world.damagesource.DamageSource m_268989_() { return of("fall", null, null, net.minecraft.tags.DamageTypeTags.f_268549_); }
    /** A kill: an external kill's damage (it passes the mod's own damage models). */
    public net.minecraft.world.damagesource.DamageSource m_287172_() { return of("genericKill", null, null, net.minecraft.tags.DamageTypeTags.f_268738_); }
    /** An explosion set off by {@code a0} for {@code a1}, in the is_explosion tag. */
    public net.minecraft.world.damagesource.DamageSource explosion(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity a1) { return of("explosion", a1, a0, net.minecraft.tags.DamageTypeTags.f_268415_); }
    /** A falling block that lands on the entity. */
    public net.minecraft.world.damagesource.DamageSource fallingBlock(net.minecraft.world.entity.Entity a0) { return of("fallingBlock", a0, a0); }
    /** A player's attack. */
    public net.minecraft.world.damagesource.DamageSource m_269075_(java.lang.Object a0) { net.minecraft.world.entity.Entity p = (net.minecraft.world.entity.Entity) a0; return of("player", p, p); }
    /** A generic damage. */
    public net.minecraft.world.damagesource.DamageSource m_269264_() { return of("generic", null, null); }
    /** A thrown projectile {@code a0}, thrown by {@code a1}. */
    public net.minecraft.world.damagesource.DamageSource m_269390_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity a1) { return of("thrown", a1, a0, net.minecraft.tags.DamageTypeTags.f_268524_); }
    /** The void below the world, which external kills use: it passes the mod's own damage models. */
    public net.minecraft.world.damagesource.DamageSource m_269341_() { return of("outOfWorld", null, null, net.minecraft.tags.DamageTypeTags.f_268738_); }
    /** An arrow {@code a0}, shot by {@code a1}. */
    public net.minecraft.world.damagesource.DamageSource m_269418_(net.minecraft.world.entity.projectile.AbstractArrow a0, net.minecraft.world.entity.Entity a1) { return of("arrow", a1, a0, net.minecraft.tags.DamageTypeTags.f_268524_); }
    /** Starving. */
    public net.minecraft.world.damagesource.DamageSource m_269064_() { return of("starve", null, null); }
    /** Drowning. */
    public net.minecraft.world.damagesource.DamageSource m_269063_() { return of("drown", null, null); }
    /** Cramming. */
    public net.minecraft.world.damagesource.DamageSource m_269354_() { return of("cramming", null, null); }
    public net.minecraft.world.damagesource.DamageSource m_269425_() { return of("generic", null, null); }
}
