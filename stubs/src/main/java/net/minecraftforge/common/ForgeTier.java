// Stand-in for Forge's ForgeTier (host class; no registry serves Forge): a tier made of its values: level, uses, speed, attack damage bonus, enchantability.
package net.minecraftforge.common;

public class ForgeTier extends net.minecraft.world.item.Tier {
    private final int level, uses;
    private final float attackDamageBonus;
    public ForgeTier() { this(0, 0, 0f, 0f, 0, null, null); }
    public ForgeTier(int a0, int a1, float a2, float a3, int a4, java.lang.Object a5, java.util.function.Supplier a6) { this.level = a0; this.uses = a1; this.attackDamageBonus = a3; }
    /** Uses (durability). */
    public double m_6609_() { return uses; }
    /** Attack damage bonus. */
    public double m_6631_() { return attackDamageBonus; }
    /** Level. */
    public double m_6604_() { return level; }
}
