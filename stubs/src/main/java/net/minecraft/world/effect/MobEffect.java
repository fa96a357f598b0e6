// Stand-in for Minecraft's MobEffect (host class; no registry serves Minecraft): a status effect, a registry entry.
package net.minecraft.world.effect;

public class MobEffect {
    /* members written from the mod's callers */
    // Its category, as it is made (its colour is not kept).
    private MobEffectCategory category;
    public MobEffect(MobEffectCategory a0, int a1) { category = a0; }
    public boolean m_19486_() { return false; }
    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }
    // The attributes it changes while it is on, each by its modifier's amount per level.
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    /** addAttributeModifier */
    public MobEffect m_19472_(net.minecraft.world.entity.ai.attributes.Attribute a0, String a1, double a2, java.lang.Object a3) {
        modifiers.put(a0, new net.minecraft.world.entity.ai.attributes.AttributeModifier(java.util.UUID.fromString(a1), "effect", a2, a3));
        return this;
    }
    /** getAttributeModifiers */
    public java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_19485_() { return modifiers; }
    /* end of members written from callers */
}
