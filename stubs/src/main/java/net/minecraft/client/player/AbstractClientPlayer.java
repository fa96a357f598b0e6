// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class AbstractClientPlayer extends net.minecraft.world.entity.LivingEntity {
    public java.lang.Object f_20884_;
    public java.lang.Object f_20883_;
    public float f_19797_;
    public AbstractClientPlayer() {}
    public java.util.UUID m_20148_() { return null; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public com.mojang.authlib.GameProfile m_36316_() { return null; }
    public boolean m_6084_() { return false; }
    public boolean m_5833_() { return false; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public boolean m_20145_() { return false; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public int m_19879_() { return 0; }
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return null; }
}
