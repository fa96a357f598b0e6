// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    public boolean f_19862_;
    public AbstractHorse() {}
    public net.minecraft.world.entity.ai.navigation.GroundPathNavigation m_21573_() { return null; }
    public void m_6858_(boolean a0) {}
    public void m_21463_(net.minecraft.world.entity.decoration.LeashFenceKnotEntity a0, boolean a1) {}
    public net.minecraft.world.entity.Entity m_21524_() { return null; }

    public void m_21455_(boolean a0, boolean a1) {}
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() { return java.util.List.of(); }
    public boolean m_6084_() { return false; }
    public boolean m_21224_() { return false; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public boolean m_20160_() { return false; }
    public void m_20153_() {}
    public double m_20185_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public float m_146908_() { return 0.0F; }
    public float m_30663_(float a0) { return 0.0F; }
    public boolean m_20096_() { return false; }
    public boolean m_20069_() { return false; }
    public boolean m_20159_() { return false; }
    public double m_20186_() { return 0.0; }
    public float m_30667_(float a0) { return 0.0F; }
    public boolean m_6254_() { return false; }
    public void m_146870_() {}
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return null; }
    public java.lang.Object m_30617_() { return null; }
    public boolean m_30622_() { return false; }
    public boolean m_213877_() { return false; }
    public int m_19879_() { return 0; }
    public boolean m_21525_() { return false; }
    public net.minecraft.world.entity.LivingEntity m_6688_() { return null; }
    public float m_146909_() { return 0.0F; }
    public boolean m_6109_() { return false; }
    public float m_30626_() { return 0.0F; }
    public void m_247525_() {}
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public java.util.UUID m_20148_() { return null; }
    public void m_30651_(boolean a0) {}
    public void m_5853_(java.lang.Object a0) {}
    public void m_21530_() {}
    public boolean m_21523_() { return false; }
    public void m_146922_(float a0) {}
    public int m_146904_() { return 0; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public double m_274421_() { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public float m_285755_() { return 0.0F; }
    public void m_30655_(boolean a0) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public double m_21133_(java.lang.Object a0) { return 0.0; }
    public void m_30586_(java.util.UUID a0) {}
}
