// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
    public boolean f_119578_;
    public int f_119579_;
    public boolean f_119582_;
    public net.minecraft.client.resources.sounds.SoundInstance.Attenuation f_119580_;
    public float f_119573_;
    public net.minecraft.util.RandomSource f_235066_;
    public double f_119575_;
    public double f_119576_;
    public double f_119577_;
    public float f_119574_;
    public AbstractTickableSoundInstance() {}
    public AbstractTickableSoundInstance(net.minecraft.sounds.SoundEvent a0, net.minecraft.sounds.SoundSource a1, net.minecraft.util.RandomSource a2) {}
    public void m_7788_() {}
    public void m_119609_() {}
    public boolean m_7801_() { return false; }
}
