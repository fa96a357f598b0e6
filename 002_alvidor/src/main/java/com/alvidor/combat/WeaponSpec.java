package com.alvidor.combat;

import com.alvidor.skills.KenshiSkill;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kenshi weapon stat rows. Everything is data: behaviour reads these fields, never item-specific
 * branches.
 *
 * Columns: the skill, the grip ({@link #twoHanded}), the damage channels ({@link #cut},
 * {@link #blunt}, {@link #bleed}), armour penetration, attack/defence/indoors modifiers, length,
 * weight in kg and value.
 *
 * {@link #tempo} is this mod's pacing knob: at or above 1 it is used as is; below 1, STRENGTH
 * relieves part of the gap to 1 (see {@link #tempoFor}).
 */
public record WeaponSpec(
        String id, KenshiSkill skill, boolean twoHanded,
        float cut, float blunt, float bleed, float armourPen,
        int attackMod, int defenceMod, int indoorsMod,
        int length, float weightKg, int value, float tempo) {

    /** Mounted multiplier for the saber. */
    public static final float SABER_MOUNTED_MULT = 1.15f;

    /** Share of the gap to full tempo that maximum STRENGTH closes. */
    public static final float STRENGTH_TEMPO_RELIEF = 0.4f;

    /** Shop price before the quality factor: base plus a share of the value column. */
    public static final int SHOP_PRICE_BASE = 25;
    /**
     * The value column drives price linearly; see shopPrice for worked numbers.
     */
    public static final float SHOP_PRICE_PER_VALUE = 0.3f;

    /** Mounted multiplier: {@link #SABER_MOUNTED_MULT} for the saber, 1 for everything else. */
    public float mountedMult() {
        // The match is on the row id, so only the "saber" row gets the bonus and the sabre rows do
        // not.
        return id.equals("saber") ? SABER_MOUNTED_MULT : 1.0f;
    }

    /** Tempo for a wielder with this STRENGTH (clamped to 0..100). */
    public float tempoFor(int strength) {
        // Tempos of 1 or more are fixed. STRENGTH only helps the slow weapons.
        if (tempo >= 1.0f) return tempo;
        // Tempo 0.75 at STRENGTH 100: 0.75 + 0.25 * 0.4 = 0.85. At STRENGTH 50 it is 0.8.
        return tempo + (1.0f - tempo) * STRENGTH_TEMPO_RELIEF * Math.max(0, Math.min(100, strength)) / 100f;
    }

    /** Base attack damage from the damage channels and length. */
    public float damage() {
        // Katana (cut 1.35, blunt 0, length 21): 2 + 5.4 + 0 + 0.84 = 8.24.
        return 2.0f + 4.0f * cut + 3.0f * blunt + length / 25f;
    }

    /** Attack speed modifier: heavier and longer weapons swing slower. */
    public float attackSpeed() {
        // Katana (2 kg, length 21): -(1.9 + 0.12 + 0.252) = -2.272.
        return -(1.9f + weightKg * 0.06f + length * 0.012f);
    }

    public boolean isBig() {
        // "Big" is the two-handed grip column, so Stamina's heavy-weapon surcharge follows that
        // flag.
        return twoHanded;
    }

    /**
     * Insertion-ordered, so all() iterates the rows in the order they are declared below.
     */
    private static final Map<String, WeaponSpec> ALL = new LinkedHashMap<>();
    /**
     * Values are wrapped in Optional because ConcurrentHashMap holds no nulls, and computeIfAbsent
     * does not store a null result. Optional.empty() keeps non-weapon items cached as misses.
     */
    private static final Map<Object, Optional<WeaponSpec>> BY_ITEM = new ConcurrentHashMap<>();

    static {
        // Arguments follow the record component order. A repeated id replaces the earlier row but
        // keeps its original position.
        w("katana", KenshiSkill.KATANAS, false, 1.35f, 0.0f, 1.2f, -0.1f, 4, -4, 0, 21, 2.0f, 500, 1.25f);
        w("guardless_katana", KenshiSkill.KATANAS, false, 1.35f, 0.0f, 1.3f, -0.15f, 6, -6, 0, 21, 1.0f, 500, 1.3f);
        w("ninja_blade", KenshiSkill.KATANAS, false, 1.2f, 0.0f, 1.1f, -0.05f, 2, -4, 0, 21, 1.0f, 200, 1.3f);
        w("nodachi", KenshiSkill.KATANAS, true, 1.6f, 0.1f, 1.2f, 0.0f, 4, -4, -4, 25, 8.0f, 600, 1.0f);
        w("desert_sabre", KenshiSkill.SABRES, false, 1.15f, 0.3f, 1.0f, 0.05f, 0, 2, 0, 22, 8.0f, 500, 1.1f);
        w("holed_sabre", KenshiSkill.SABRES, false, 1.1f, 0.3f, 0.9f, 0.05f, -4, 6, 0, 18, 6.0f, 250, 1.1f);
        w("foreign_sabre", KenshiSkill.SABRES, false, 1.2f, 0.25f, 1.0f, 0.05f, -4, 8, 0, 20, 8.0f, 500, 1.05f);
        w("ringed_sabre", KenshiSkill.SABRES, false, 1.15f, 0.3f, 0.9f, 0.05f, -2, 4, 0, 20, 8.0f, 300, 1.05f);
        w("longsword", KenshiSkill.SABRES, false, 1.15f, 0.25f, 0.9f, 0.05f, -2, 2, 0, 20, 4.0f, 250, 1.1f);
        w("jitte", KenshiSkill.BLUNT_WEAPONS, false, 0.0f, 1.1f, 0.1f, 0.1f, 0, 8, 4, 18, 3.0f, 200, 1.2f);
        w("heavy_jitte", KenshiSkill.BLUNT_WEAPONS, true, 0.0f, 1.5f, 0.1f, 0.2f, 0, 8, -2, 21, 6.0f, 300, 0.95f);
        w("iron_club", KenshiSkill.BLUNT_WEAPONS, false, 0.1f, 1.0f, 0.3f, 0.1f, 0, 0, 2, 18, 2.0f, 80, 1.15f);
        w("iron_stick", KenshiSkill.BLUNT_WEAPONS, false, 0.1f, 0.85f, 0.3f, 0.05f, -2, -2, 2, 18, 2.0f, 40, 1.2f);
        w("falling_sun", KenshiSkill.HEAVY_WEAPONS, true, 1.2f, 1.0f, 1.0f, 0.05f, 0, 0, -6, 25, 10.0f, 600, 0.85f);
        w("fragment_axe", KenshiSkill.HEAVY_WEAPONS, true, 0.3f, 1.8f, 1.0f, 0.15f, 0, 0, -6, 32, 18.0f, 550, 0.75f);
        w("long_cleaver", KenshiSkill.HACKERS, true, 0.85f, 0.85f, 0.75f, 0.3f, 0, -2, -4, 25, 13.0f, 350, 0.8f);
        w("short_cleaver", KenshiSkill.HACKERS, false, 0.7f, 0.7f, 1.0f, 0.2f, 0, 0, 0, 17, 6.0f, 250, 0.95f);
        w("flesh_cleaver", KenshiSkill.HACKERS, false, 0.6f, 0.6f, 0.5f, 0.3f, 0, -2, 0, 16, 6.0f, 150, 0.95f);
        w("moon_cleaver", KenshiSkill.HACKERS, false, 0.7f, 0.8f, 0.5f, 0.3f, 0, -2, 0, 18, 6.0f, 350, 0.85f);
        w("paladins_cross", KenshiSkill.HACKERS, false, 0.8f, 0.8f, 0.75f, 0.3f, 0, 2, -2, 23, 8.0f, 400, 0.8f);
        w("plank", KenshiSkill.HEAVY_WEAPONS, true, 0.8f, 1.2f, 1.0f, 0.05f, 0, 0, -6, 30, 10.0f, 500, 0.85f);
        w("club", KenshiSkill.BLUNT_WEAPONS, false, 0.2f, 1.1f, 0.3f, 0.3f, -2, 0, 0, 18, 4.0f, 150, 1.1f);
        w("saber", KenshiSkill.SABRES, false, 1.1f, 0.3f, 0.9f, 0.05f, -4, 4, 0, 18, 6.0f, 200, 1.1f);
        w("cleaver", KenshiSkill.HACKERS, false, 0.75f, 0.7f, 0.75f, 0.3f, 0, 0, 0, 19, 6.0f, 300, 0.9f);
        w("wakizashi", KenshiSkill.KATANAS, false, 1.15f, 0.0f, 1.2f, -0.05f, 2, -2, 4, 16, 1.0f, 250, 1.35f);
        w("topper", KenshiSkill.KATANAS, true, 1.4f, 0.25f, 1.0f, 0.05f, 0, 0, -4, 25, 8.0f, 400, 0.95f);
        w("spiked_club", KenshiSkill.BLUNT_WEAPONS, false, 0.3f, 1.0f, 2.0f, 0.3f, -2, 0, 0, 18, 4.0f, 160, 1.05f);
        w("bull_horn_axe", KenshiSkill.HEAVY_WEAPONS, true, 0.4f, 1.6f, 1.0f, 0.2f, 0, 0, -4, 32, 18.0f, 550, 0.75f);
        w("exile_plank", KenshiSkill.HEAVY_WEAPONS, true, 0.9f, 1.1f, 1.0f, 0.05f, 0, 0, -6, 30, 10.0f, 500, 0.9f);
        w("naginata", KenshiSkill.POLEARMS, true, 1.0f, 0.2f, 1.0f, 0.05f, 6, 0, -8, 28, 3.0f, 350, 1.0f);
        w("naginata_katana", KenshiSkill.POLEARMS, true, 1.0f, 0.2f, 1.0f, 0.0f, 4, 0, -4, 26, 1.0f, 300, 1.05f);
        w("polearm", KenshiSkill.POLEARMS, true, 0.6f, 0.6f, 1.0f, 0.3f, 6, 0, -8, 28, 5.0f, 300, 0.95f);
        w("heavy_polearm", KenshiSkill.POLEARMS, true, 0.75f, 0.45f, 1.0f, 0.3f, 4, 0, -4, 26, 5.0f, 300, 0.95f);
        w("staff", KenshiSkill.POLEARMS, true, 0.05f, 0.9f, 0.1f, 0.0f, 8, 0, -6, 23, 1.0f, 100, 1.15f);
        w("wooden_spear", KenshiSkill.POLEARMS, false, 0.7f, 0.1f, 1.0f, 0.2f, 2, 0, -6, 27, 2.0f, 60, 1.05f);
        w("steel_spear", KenshiSkill.POLEARMS, false, 0.95f, 0.1f, 1.0f, 0.35f, 4, 0, -6, 28, 3.0f, 220, 1.05f);
    }

    private static void w(String id, KenshiSkill skill, boolean two, float cut, float blunt, float bleed, float pen,
            int atk, int def, int indoors, int len, float kg, int value, float tempo) {
        ALL.put(id, new WeaponSpec(id, skill, two, cut, blunt, bleed, pen, atk, def, indoors, len, kg, value, tempo));
    }

    public static Map<String, WeaponSpec> all() {
        // This is the backing map itself, not a copy, so a write through it changes what of()
        // returns.
        return ALL;
    }

    public static WeaponSpec of(String id) {
        // Null for an unknown id.
        return ALL.get(id);
    }

    /** Item → spec by registry path within the alvidor namespace (null for anything else). Cached per
     * item in a thread-safe ConcurrentHashMap; entries persist for the registry lifetime. */
    @Nullable
    public static WeaponSpec of(Item item) {
        return BY_ITEM.computeIfAbsent(item, it -> {
            // A null key or a key outside the alvidor namespace caches as a miss. Otherwise
            // the key's path is looked up as a row id.
            ResourceLocation key = ForgeRegistries.ITEMS.getKey((Item) it);
            return Optional.ofNullable(key == null || !"alvidor".equals(key.m_135827_())
                    ? null : ALL.get(key.m_135815_()));
        }).orElse(null);
    }

    /** Skill of the spec with this id, or null when there is none. */
    public static com.alvidor.skills.KenshiSkill skillOf(String specId) {
        WeaponSpec s = ALL.get(specId);
        return s == null ? null : s.skill();
    }

    // ---- Shop price: value-anchored, scaled by the seller's quality factor q(level), which runs from
    // SHOP_Q_FLOOR at level 0 to SHOP_Q_FLOOR + SHOP_Q_SPAN at level 100. ----

    private static final float SHOP_Q_FLOOR = 0.4f;
    private static final float SHOP_Q_SPAN = 1.2f;

    public int shopPrice(int level) {
        // q is 0.4 at level 0, 1.0 at level 50 and 1.6 at level 100, with the level clamped to
        // 0..100.
        float q = SHOP_Q_FLOOR + SHOP_Q_SPAN * Math.max(0, Math.min(100, level)) / 100f;
        // Katana (value 500) at level 50: (25 + 150) * 1.0 = 175. At level 0 it is 70. The price
        // never falls below 1.
        return Math.max(1, Math.round(
                (SHOP_PRICE_BASE + value * SHOP_PRICE_PER_VALUE) * q));
    }
}
