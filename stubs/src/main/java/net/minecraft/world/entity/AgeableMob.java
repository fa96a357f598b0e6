// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
    public AgeableMob() {}
    protected AgeableMob(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    // Its age: below 0 while young, growing up a tick at a time; above 0 while it rests after breeding.
    private int age;
    /** getAge */
    public int m_146764_() { return age; }
    /** setAge */
    public void m_146762_(int a0) { age = a0; }
    /** isBaby: while its age is below 0. */
    public boolean m_6162_() { return age < 0; }
    /** addAdditionalSaveData: then its age. */
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) { super.m_7380_(a0); a0.m_128405_("Age", age); }
    /** readAdditionalSaveData: then its age saved. */
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) { super.m_7378_(a0); age = a0.m_128451_("Age"); }
    /** aiStep: then, on the server, its age runs a tick toward 0. */
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_() != null && !m_9236_().m_5776_() && m_6084_()) age += age < 0 ? 1 : age > 0 ? -1 : 0;
    }
}
