// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: the host's armour materials, each with the game's defence per piece, durability, enchantability, toughness and knockback resistance.
package net.minecraft.world.item;

/**
 * The equip sound (m_7344_) and repair ingredient (m_6230_) are not overridden here, so the
 * interface defaults give null in this stub, unlike Minecraft, where each armour material has its
 * own equip sound and repair ingredient.
 */
public enum ArmorMaterials implements net.minecraft.world.item.ArmorMaterial {
    LEATHER("leather", 5, 1, 3, 2, 1, 15, 0.0F, 0.0F),
    CHAIN("chainmail", 15, 2, 5, 4, 1, 12, 0.0F, 0.0F),
    IRON("iron", 15, 2, 6, 5, 2, 9, 0.0F, 0.0F),
    GOLD("gold", 7, 2, 5, 3, 1, 25, 0.0F, 0.0F),
    TURTLE("turtle", 25, 2, 6, 5, 2, 9, 0.0F, 0.0F),
    DIAMOND("diamond", 33, 3, 8, 6, 3, 10, 2.0F, 0.0F),
    NETHERITE("netherite", 37, 3, 8, 6, 3, 15, 3.0F, 0.1F);

    private final String name;
    private final int durabilityMultiplier;
    private final int helmet, chestplate, leggings, boots;
    private final int enchantability;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int helmet, int chestplate, int leggings, int boots,
                   int enchantability, float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.boots = boots;
        this.enchantability = enchantability;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /** getDurabilityForType: the piece's base durability times the material's multiplier. */
    public int m_266425_(net.minecraft.world.item.ArmorItem.Type a0) {
        int base = switch (a0) { case HELMET -> 11; case CHESTPLATE -> 16; case LEGGINGS -> 15; case BOOTS -> 13; };
        return base * durabilityMultiplier;
    }
    /** getDefenseForType */
    public int m_7366_(net.minecraft.world.item.ArmorItem.Type a0) {
        return switch (a0) { case HELMET -> helmet; case CHESTPLATE -> chestplate; case LEGGINGS -> leggings; case BOOTS -> boots; };
    }
    /** getEnchantmentValue */
    public int m_6646_() { return enchantability; }
    /** getName */
    public java.lang.String m_6082_() { return name; }
    /** getToughness */
    public float m_6651_() { return toughness; }
    /** getKnockbackResistance */
    public float m_6649_() { return knockbackResistance; }
}
