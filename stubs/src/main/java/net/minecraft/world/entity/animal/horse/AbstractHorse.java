// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    public boolean f_19862_;
    public AbstractHorse() {}
    protected AbstractHorse(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public void m_21463_(net.minecraft.world.entity.decoration.LeashFenceKnotEntity a0, boolean a1) {}

    public float m_30663_(float a0) { return 0.0F; }
    public float m_30667_(float a0) { return 0.0F; }
    public boolean m_6254_() { return false; }
    public java.lang.Object m_30617_() { return null; }
    public boolean m_30622_() { return false; }
    public float m_30626_() { return 0.0F; }
    public void m_247525_() {}
    public void m_30651_(boolean a0) {}
    public void m_5853_(java.lang.Object a0) {}
    public double m_274421_() { return 0.0; }
    public float m_285755_() { return 0.0F; }
    public void m_30655_(boolean a0) {}
    public void m_30586_(java.util.UUID a0) {}
}
