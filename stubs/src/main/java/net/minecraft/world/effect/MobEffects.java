// Stand-in for Minecraft's MobEffects (host class; no registry serves Minecraft): the host's status effects, each a distinct effect
// made with its category (slowness, weakness, blindness, darkness and nausea harm; night vision, speed, strength and regeneration
// help); speed and slowness change the movement speed (by 20% more, 15% less, per level).
package net.minecraft.world.effect;

public class MobEffects {
    public static java.lang.Object f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0).m_19472_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static java.lang.Object f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static java.lang.Object f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static java.lang.Object f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).m_19472_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, "91AEAA56-376B-4498-935E-2F7F68070635", 0.2, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static java.lang.Object f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static java.lang.Object f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static java.lang.Object CONFUSION = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static java.lang.Object DAMAGE_BOOST = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static java.lang.Object REGENERATION = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public MobEffects() {}
}
