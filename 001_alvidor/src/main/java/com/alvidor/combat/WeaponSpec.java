/*
 * Holds the fixed weapon table. Each WeaponSpec pairs an id with its skill, two-handed flag,
 * damage mix, combat modifiers, length, weight and base value, and derives damage, attack speed
 * and shop price from them. The static block registers every entry through w into one
 * insertion-ordered map, which all, of and skillOf read.
 */
package com.alvidor.combat;

import com.alvidor.skills.KenshiSkill;

import java.util.LinkedHashMap;
import java.util.Map;

public record WeaponSpec(String id, KenshiSkill skill, boolean twoHanded,
                         float cut, float blunt, float bleed, float armourPen,
                         int attackMod, int defenceMod, int indoorsMod,
                         int length, float weightKg, int value) {

    /**
     * Price before quality is SHOP_PRICE_BASE plus value times SHOP_PRICE_PER_VALUE, so a value of
     * 500 gives 25 + 150 = 175.
     */
    public static final int SHOP_PRICE_BASE = 25;

    public static final float SHOP_PRICE_PER_VALUE = 0.3F;

    /**
     * Cut weighs 4, blunt 3, and every 25 length units add 1, so a katana gives 2 + 4 + 0 + 21/25
     * = 6.84. Bleed, armourPen and the modifiers play no part.
     */
    public float damage() {
        return 2.0F + 4.0F * cut + 3.0F * blunt + (float) length / 25.0F;
    }

    /**
     * The result is always negative, and more so for heavier or longer weapons. A katana gives
     * −(1.9 + 2 × 0.06 + 21 × 0.012) = −2.272, and a fragment axe gives −(1.9 + 1.08 + 0.384) =
     * −3.364.
     */
    public float attackSpeed() {
        return -(1.9F + weightKg * 0.06F + (float) length * 0.012F);
    }

    public boolean isBig() {
        return twoHanded;
    }

    /**
     * Each quality point moves the multiplier by one per cent, clamped to 0.6..1.6, and the result
     * is never below 1. For value 500, quality 0 gives 175, quality 100 gives 280 and quality −50
     * gives 105.
     */
    public int shopPrice(int quality) {
        float q = Math.max(0.6F, Math.min(1.6F, 1.0F + quality / 100.0F));
        return Math.max(1, Math.round((SHOP_PRICE_BASE + value * SHOP_PRICE_PER_VALUE) * q));
    }

    /**
     * This must stay declared above the static block, since static initialisers run in source
     * order and w would otherwise meet a null map.
     */
    private static final Map<String, WeaponSpec> ALL = new LinkedHashMap<>();

    static {
        // Arguments follow the record's component order: id, skill, two-handed, cut, blunt, bleed,
        // armour pen, attack, defence, indoors, length, weight in kg, value.
        w("katana",            KenshiSkill.KATANAS,       false, 1.0F, 0.0F,  1.2F, -0.3F,  4, -4,   0, 21, 2F, 500);
        w("guardless_katana",  KenshiSkill.KATANAS,       false, 1.0F, 0.0F,  1.3F, -0.3F,  6, -6,   0, 21, 1F, 500);
        w("ninja_blade",       KenshiSkill.KATANAS,       false, 0.8F, 0.0F,  1.1F, -0.2F,  2, -4,   0, 21, 1F, 200);
        w("nodachi",           KenshiSkill.KATANAS,       true,  1.2F, 0.0F,  1.2F, -0.2F,  4, -4,  -4, 25, 8F, 600);

        w("desert_sabre",      KenshiSkill.SABRES,        false, 1.1F, 0.25F, 1.0F,  0.0F,  0,  2,   0, 22, 8F, 500);
        w("holed_sabre",       KenshiSkill.SABRES,        false, 1.0F, 0.25F, 0.9F,  0.0F, -4,  6,   0, 18, 6F, 250);
        w("foreign_sabre",     KenshiSkill.SABRES,        false, 1.2F, 0.15F, 1.0F,  0.0F, -4,  8,   0, 20, 8F, 500);
        w("ringed_sabre",      KenshiSkill.SABRES,        false, 1.2F, 0.25F, 0.9F,  0.0F, -2,  4,   0, 20, 8F, 300);
        w("longsword",         KenshiSkill.SABRES,        false, 1.0F, 0.15F, 0.9F, -0.15F, -2, 2,   0, 20, 4F, 250);

        w("jitte",             KenshiSkill.BLUNT_WEAPONS, false, 0.0F, 0.9F,  0.1F,  0.0F,  0,  8,  4, 18, 3F, 200);
        w("heavy_jitte",       KenshiSkill.BLUNT_WEAPONS, true,  0.0F, 1.3F,  0.1F,  0.1F,  0,  8, -2, 21, 6F, 300);
        w("iron_club",         KenshiSkill.BLUNT_WEAPONS, false, 0.1F, 0.85F, 0.3F,  0.0F,  0,  0,  2, 18, 2F, 80);
        w("iron_stick",        KenshiSkill.BLUNT_WEAPONS, false, 0.1F, 0.7F,  0.3F,  0.0F, -2, -2,  2, 18, 2F, 40);

        w("falling_sun",       KenshiSkill.HEAVY_WEAPONS, true,  1.2F, 1.0F,  1.0F,  0.0F,  0,  0, -6, 25, 10F, 600);
        w("fragment_axe",      KenshiSkill.HEAVY_WEAPONS, true,  0.3F, 1.8F,  1.0F,  0.0F,  0,  0, -6, 32, 18F, 550);

        w("long_cleaver",      KenshiSkill.HACKERS,       true,  0.8F, 0.8F,  0.75F, 0.3F,  0, -2, -4, 25, 13F, 350);
        w("short_cleaver",     KenshiSkill.HACKERS,       false, 0.7F, 0.7F,  1.0F,  0.1F,  0,  0,  0, 17, 6F, 250);
        w("flesh_cleaver",     KenshiSkill.HACKERS,       false, 0.6F, 0.6F,  0.5F,  0.3F,  0, -2,  0, 16, 6F, 150);
        w("moon_cleaver",      KenshiSkill.HACKERS,       false, 0.7F, 0.8F,  0.5F,  0.3F,  0, -2,  0, 18, 6F, 350);
        w("paladins_cross",    KenshiSkill.HACKERS,       false, 0.8F, 0.8F,  0.75F, 0.3F,  0,  2, -2, 23, 8F, 400);
        w("plank",             KenshiSkill.HEAVY_WEAPONS, true,  0.8F, 1.2F,  1.0F,  0.0F,  0,  0, -6, 30, 10F, 500);
        w("club",              KenshiSkill.BLUNT_WEAPONS, false, 0.2F, 1.0F,  0.3F,  0.3F, -2,  0,  0, 18, 4F, 150);
        w("saber",             KenshiSkill.SABRES,        false, 1.0F, 0.25F, 0.9F,  0.0F, -4,  4,  0, 18, 6F, 200);
        w("cleaver",           KenshiSkill.HACKERS,       false, 0.75F, 0.7F, 0.75F, 0.3F,  0,  0,  0, 19, 6F, 300);

        w("naginata",          KenshiSkill.POLEARMS,      true,  0.8F, 0.2F,  1.0F,  0.0F,  6,  0, -8, 28, 3F, 350);
        w("naginata_katana",   KenshiSkill.POLEARMS,      true,  0.85F, 0.2F, 1.0F, -0.15F, 4,  0, -4, 26, 1F, 300);
        w("polearm",           KenshiSkill.POLEARMS,      true,  0.5F, 0.5F,  1.0F,  0.3F,  6,  0, -8, 28, 5F, 300);
        w("heavy_polearm",     KenshiSkill.POLEARMS,      true,  0.7F, 0.4F,  1.0F,  0.3F,  4,  0, -4, 26, 5F, 300);
        w("staff",             KenshiSkill.POLEARMS,      true,  0.05F, 0.8F, 0.1F,  0.0F,  8,  0, -6, 23, 1F, 100);
    }

    private static void w(String id, KenshiSkill skill, boolean two,
                          float cut, float blunt, float bleed, float pen,
                          int atk, int def, int indoors, int len, float kg, int value) {
        // A repeated id replaces the earlier spec but keeps the earlier position in iteration
        // order.
        ALL.put(id, new WeaponSpec(id, skill, two, cut, blunt, bleed, pen, atk, def, indoors, len, kg, value));
    }

    /**
     * Returns the backing map itself, so a change made by a caller alters every later of and
     * skillOf lookup.
     */
    public static Map<String, WeaponSpec> all() {
        return ALL;
    }

    public static WeaponSpec of(String id) {
        return ALL.get(id);
    }

    public static KenshiSkill skillOf(String id) {
        WeaponSpec s = ALL.get(id);
        return s == null ? null : s.skill();
    }
}
