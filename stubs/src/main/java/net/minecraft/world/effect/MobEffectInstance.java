// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.effect;

public class MobEffectInstance {
    public MobEffectInstance() {}
    public MobEffectInstance(net.minecraft.world.effect.MobEffect a0, int a1, int a2, boolean a3, boolean a4, boolean a5) {}
    public MobEffectInstance(java.lang.Object a0, int a1, int a2, boolean a3, boolean a4) {}
    public MobEffectInstance(java.lang.Object a0, int a1) {}
    public MobEffectInstance(java.lang.Object a0, int a1, int a2) {}
    public boolean m_19575_() { return false; }
    public boolean m_267577_() { return false; }
    public int m_19557_() { return 0; }
    public net.minecraft.world.effect.MobEffect m_19544_() { return null; }
}
