package com.alvidor.combat.player;

import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server-authoritative stamina for players: one meter shared by attacks,
 * block-absorption and guarding.
 *
 * Pool: 75 + 0.75 × Strength, live. Swing cost falls with the matching attack
 * skill; big weapons cost more at low Strength; empty-hand attacks use the
 * MARTIAL ARTS skill. Regeneration scales with Toughness and is far slower in
 * combat.
 */
public final class PlayerStamina {

    /** Pool base plus a per-Strength-point bonus. */
    public static final float POOL_BASE = 75F;
    /**
     * Strength is used unclamped here. Strength 100 gives 150, and values above 100 keep raising
     * the pool.
     */
    public static final float POOL_PER_STRENGTH = 0.75F;

    // Regeneration rates, both scaled by Toughness.
    private static final float REGEN_CALM_MIN = 15F;   // pts/s at Toughness 0
    /**
     * Per-second rates, applied as one twentieth per tick. Example: calm at Toughness 50 gives
     * 32.5/s, 1.625 per tick.
     */
    private static final float REGEN_CALM_MAX = 50F;   // pts/s at Toughness 100
    private static final float REGEN_FIGHT_MIN = 3F;  // pts/s at Toughness 0
    private static final float REGEN_FIGHT_MAX = 12F;  // pts/s at Toughness 100

    /** Swing base cost at full skill; {@link #SWING_COST_MAX} at skill 0. */
    private static final float SWING_COST_MIN = 9F;
    /**
     * Example: skill 50 gives 12 per swing.
     */
    private static final float SWING_COST_MAX = 15F;
    /** Big-weapon cost multiplier: 1.8× at Strength 0, 1.0× at Strength 100. */
    private static final float HEAVY_MULT_WEAK = 1.8F;
    private static final float HEAVY_MULT_STRONG = 1.0F;
    /** Non-weapon swings cost 45% of the base. */
    private static final float FIST_MULT = 0.45F;

    /** Blade guarding drains faster than shield bracing. */
    public static final float BLADE_GUARD_DRAIN = 4F;
    public static final float SHIELD_GUARD_DRAIN = 1.5F;
    /** Each blocked damage point costs this much stamina. */
    public static final float ABSORB_PER_DAMAGE = 2F;

    private PlayerStamina() {}

    /** In-memory cache while a player is online. */
    private static final Map<UUID, Float> VALUE = new ConcurrentHashMap<>();

    /** Current pool maximum — live from Strength. */
    public static float max(Player player) {
        return POOL_BASE
                + POOL_PER_STRENGTH * Skills.get(player, KenshiSkill.STRENGTH);
    }

    public static float get(Player player) {
        // A player with no cached value starts at a full pool. The meter is never saved, so it is
        // full again after eviction.
        return VALUE.computeIfAbsent(player.m_20148_(), id -> max(player));
    }

    public static void set(Player player, float value) {
        // Clamped to [0, current max], so an overshooting regen or spend can never leave the
        // range.
        VALUE.put(player.m_20148_(),
                Math.max(0F, Math.min(max(player), value)));
    }

    public static void evict(UUID id) {
        VALUE.remove(id);
    }

    /** Fills the pool to the cap. */
    public static void refill(Player player) {
        VALUE.put(player.m_20148_(), max(player));
    }

    // Spend model ------------------------------------------------------

    /**
     * Stamina cost of one attack with {@code stack} (empty hand uses the
     * martial arts skill). Scales DOWN with the matching skill: base cost
     * lerped between max/min, × a Strength-dependent factor for big weapons.
     */
    public static float swingCost(Player player, ItemStack stack) {
        // An empty hand uses MARTIAL_ARTS. Any held item, weapon or not, uses MELEE_ATTACK.
        float martial = frac(player, stack.m_41619_()
                ? KenshiSkill.MARTIAL_ARTS : KenshiSkill.MELEE_ATTACK);
        float base = SWING_COST_MAX
                + (SWING_COST_MIN - SWING_COST_MAX) * martial;
        // Non-weapons never get the big-weapon factor. They cost 6.75 at skill 0 and 4.05 at full
        // skill.
        if (!AttackMoves.isMeleeWeapon(stack)) {
            return base * FIST_MULT;
        }
        if (AttackMoves.isBigWeapon(stack)) {
            // Big weapons are draining at low Strength, cheap at high.
            float strength = frac(player, KenshiSkill.STRENGTH);
            // Example: Strength 50 gives ×1.4, so a big weapon at skill 0 costs 21.
            base *= HEAVY_MULT_WEAK
                    + (HEAVY_MULT_STRONG - HEAVY_MULT_WEAK) * strength;
        }
        return base;
    }

    /** Can the player afford another swing right now? */
    public static boolean canSwing(Player player, ItemStack stack) {
        return get(player) >= swingCost(player, stack);
    }

    /** Spend one swing's worth; returns whether it was paid. */
    public static boolean spendSwing(Player player, ItemStack stack) {
        float cost = swingCost(player, stack);
        if (get(player) < cost) return false;
        set(player, get(player) - cost);
        return true;
    }

    /** Flat drain; no-op for non-positive amounts. */
    public static void spend(Player player, float amount) {
        if (amount <= 0F) return;
        set(player, get(player) + -amount);
    }

    /** Gain back; no-op for non-positive amounts. */
    public static void restore(Player player, float amount) {
        if (amount <= 0F) return;
        set(player, get(player) + amount);
    }

    /** True when the meter is empty. */
    public static boolean isSpent(Player player) {
        // Since set clamps at 0, this is true only at exactly 0.
        return get(player) <= 0F;
    }

    // Passive regeneration --------------------------------------------

    /**
     * One tick of regen. {@code inCombat} picks the slower fighting rate;
     * both rates scale with Toughness.
     */
    public static void tick(ServerPlayer player, boolean inCombat) {
        float toughness = frac(player, KenshiSkill.TOUGHNESS);
        float perSecond = inCombat
                ? REGEN_FIGHT_MIN + (REGEN_FIGHT_MAX - REGEN_FIGHT_MIN) * toughness
                : REGEN_CALM_MIN + (REGEN_CALM_MAX - REGEN_CALM_MIN) * toughness;
        float cur = get(player);
        // A lowered Strength pulls the meter down to the new cap at once instead of waiting for
        // the next spend.
        float cap = max(player); // Strength may have changed
        if (cur > cap) {
            set(player, cap);
        } else if (cur < cap) {
            set(player, cur + perSecond / 20F);
        }
    }

    private static float frac(Player player, KenshiSkill skill) {
        // Clamped to 0–1, so skills above 100 add nothing to cost or regen, unlike the pool size.
        return Math.max(0F, Math.min(1F, Skills.get(player, skill) / 100F));
    }
}
