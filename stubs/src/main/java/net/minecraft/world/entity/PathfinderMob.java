// Stand-in for Minecraft's PathfinderMob (host class; no registry serves Minecraft): a mob that finds paths; its attribute builder is real.
package net.minecraft.world.entity;

public class PathfinderMob extends net.minecraft.world.entity.Mob {
    /* members written from the mod's callers */
    public int f_21364_;
    public PathfinderMob() {}
    public PathfinderMob(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    // The mob's senses: it sees what is in its line of sight (m_142582_).
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing() {
        @Override public boolean m_148306_(net.minecraft.world.entity.Entity a0) { return m_142582_(a0); }
    };
    /** The mob's senses (getSensing): whether it sees an entity. */
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return sensing; }
    public boolean m_21523_() { return false; }
    public int m_8132_() { return 0; }
    /* end of members written from callers */
    /** A new attribute builder for a mob. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
}
