// Stand-in for Minecraft's MobEffectInstance (host class; no registry serves Minecraft): an effect with its duration in ticks (-1: no
// end), its amplifier and whether it is ambient, shows particles and shows its icon.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private MobEffect effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;
    public MobEffectInstance() {}
    public MobEffectInstance(net.minecraft.world.effect.MobEffect a0, int a1, int a2, boolean a3, boolean a4, boolean a5) {
        effect = a0; duration = a1; amplifier = a2; ambient = a3; visible = a4; showIcon = a5;
    }
    public MobEffectInstance(java.lang.Object a0, int a1, int a2, boolean a3, boolean a4) { this((MobEffect) a0, a1, a2, a3, a4, a4); }
    public MobEffectInstance(java.lang.Object a0, int a1) { this(a0, a1, 0); }
    public MobEffectInstance(java.lang.Object a0, int a1, int a2) { this(a0, a1, a2, false, true); }
    /** showIcon */
    public boolean m_19575_() { return showIcon; }
    /** isInfiniteDuration */
    public boolean m_267577_() { return duration == -1; }
    /** getDuration */
    public int m_19557_() { return duration; }
    /** getAmplifier */
    public int m_19564_() { return amplifier; }
    /** getEffect */
    public net.minecraft.world.effect.MobEffect m_19544_() { return effect; }
    /** One tick of the effect on its bearer: a tick less to run (unless it has no end); false once it has run out. */
    public boolean tickDown() { return m_267577_() || --duration > 0; }
}
