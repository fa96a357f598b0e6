// Stand-in for Minecraft's MobEffects (host class; no registry serves Minecraft): the host's status effects, each a distinct effect.
package net.minecraft.world.effect;

public class MobEffects {
    public static java.lang.Object f_19597_ = new MobEffect();
    public static java.lang.Object f_19613_ = new MobEffect();
    public static java.lang.Object f_19611_ = new MobEffect();
    public static java.lang.Object f_19596_ = new MobEffect();
    public static java.lang.Object f_19610_ = new MobEffect();
    public static java.lang.Object f_216964_ = new MobEffect();
    public static java.lang.Object CONFUSION = new MobEffect();
    public static java.lang.Object DAMAGE_BOOST = new MobEffect();
    public static java.lang.Object REGENERATION = new MobEffect();
    public MobEffects() {}
}
