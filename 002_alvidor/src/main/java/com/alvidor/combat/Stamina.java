package com.alvidor.combat;

import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerCharacter;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Scalar stamina for humanoid combatants.
 *
 * <ul>
 *   <li>Pool max: {@value #POOL_BASE} plus {@value #POOL_PER_STRENGTH} per STRENGTH point.
 *   <li>Drained by swings: the cost falls with MELEE_ATTACK (MARTIAL_ARTS when bare-handed), big weapons
 *       cost more until STRENGTH reduces it, and hunger scales the result.
 *   <li>Drained by combat sprinting: only once blows have been exchanged recently, so ordinary travel
 *       sprinting stays free here.
 *   <li>Regenerates passively, fast out of combat and slow in combat, both scaled by TOUGHNESS.
 * </ul>
 *
 * Storage: a {@code NaN} stamina value means "pool not initialised" — the pool materialises lazily,
 * full, on first read.
 */
public final class Stamina {
    /**
     * Static helpers only; the pool itself lives on the KenshiCharacter record.
     */
    private Stamina() {
    }

    /** Baseline pool. */
    public static final float POOL_BASE = 75.0F;
    /** Extra pool per STRENGTH point, giving +75 at 100 STRENGTH. */
    public static final float POOL_PER_STRENGTH = 0.75F;

    /** Passive regen per second out of combat, from no TOUGHNESS to full TOUGHNESS. */
    private static final float REGEN_CALM_MIN = 15.0F;
    private static final float REGEN_CALM_MAX = 50.0F;
    /** Passive regen per second in combat, from no TOUGHNESS to full TOUGHNESS. */
    private static final float REGEN_FIGHT_MIN = 2.0F;
    private static final float REGEN_FIGHT_MAX = 6.0F;

    /** Cost range for regular weapon swings. */
    private static final float SWING_COST_MIN = 12.0F;
    private static final float SWING_COST_MAX = 15.0F;
    /** Big weapons cost up to this multiplier until STRENGTH reduces it. */
    private static final float HEAVY_MULT_WEAK = 1.8F;
    private static final float HEAVY_MULT_STRONG = 1.0F;
    /** Unarmed swings are cheaper than blade/blunt swings. */
    private static final float FIST_MULT = 0.45F;
    /** Stamina drained while holding a shield guard. */
    public static final float SHIELD_GUARD_DRAIN = 1.5F;
    /** Stamina paid per point of damage absorbed by a shield's block. */
    public static final float ABSORB_PER_DAMAGE = 2.0F;
    /** Combat-sprinting drains a little each tick only after contact has been exchanged. */
    private static final float SPRINT_FIGHT_COST_PER_TICK = 0.4F;

    /**
     * Fraction of the pool a fighter with full MELEE_DEFENCE keeps in reserve instead of gambling it on a
     * swing — a high-defence fighter therefore disengages to recover before its pool is truly dry.
     */
    private static final float RESERVE_MAX = 0.35F;

    /**
     * Does this entity carry a stamina pool? Only entities with a {@link KenshiCharacter} record do; for
     * all others every consumer below turns into a no-op.
     */
    public static boolean has(LivingEntity e) {
        // Every public consumer gates on this, so an entity without a record never has its stamina
        // read or written.
        return KenshiCharacter.of(e) != null;
    }

    /**
     * The full pool — a {@code POOL_BASE} floor plus {@link #POOL_PER_STRENGTH} per
     * {@link KenshiSkill#STRENGTH} point.
     */
    public static float max(LivingEntity e) {
        // STRENGTH is not clamped here: 40 STRENGTH gives 75 + 30 = 105.
        return POOL_BASE + EntitySkills.get(e, KenshiSkill.STRENGTH) * POOL_PER_STRENGTH;
    }

    /**
     * Read. A stamina-less entity ({@link #has} false) reports {@link Float#MAX_VALUE} so every
     * "is it spent?" guard treats it as always able to act. A record whose stamina is still {@code NaN}
     * ("pool not initialised") materialises lazily to {@link #max} on first read.
     */
    public static float get(LivingEntity e) {
        KenshiCharacter kc = KenshiCharacter.of(e);
        if (kc == null) return Float.MAX_VALUE;
        float s = kc.stamina();
        // The first read stores the full pool, so later reads and writes work on a real number.
        if (Float.isNaN(s)) {
            s = max(e);
            kc.setStamina(s);
        }
        return s;
    }

    /** Write: clamped to {@code [0, max]}. No-op for stamina-less entities. */
    public static void set(LivingEntity e, float value) {
        KenshiCharacter kc = KenshiCharacter.of(e);
        // Clamping on every write means no caller can push the pool below 0 or above the current
        // max.
        if (kc != null) kc.setStamina(Math.max(0, Math.min(max(e), value)));
    }

    /** Drops the stored stamina of the player with this id. */
    public static void evict(UUID id) {
        PlayerCharacter.forgetStamina(id);
    }

    /** Refill an entity to the pool max. Skips stamina-less entities. */
    public static void refill(LivingEntity e) {
        if (has(e)) set(e, max(e));
    }

    /**
     * Cost of a swing with this weapon by this entity. Falls from {@link #SWING_COST_MAX} to
     * {@link #SWING_COST_MIN} with MELEE_ATTACK (MARTIAL_ARTS when bare-handed); stacks that are not melee
     * weapons pay {@link #FIST_MULT} of that. Big weapons cost {@link #HEAVY_MULT_WEAK}x until STRENGTH
     * reduces it toward {@link #HEAVY_MULT_STRONG}, and the result is scaled by the hunger cost multiplier.
     */
    public static float swingCost(LivingEntity p, ItemStack stack) {
        // The skill fraction is clamped to 0..1. MELEE_ATTACK 50 gives 0.5, so base = 15 + (12 -
        // 15) * 0.5 = 13.5.
        float stat = frac(p, stack.m_41619_() ? KenshiSkill.MARTIAL_ARTS : KenshiSkill.MELEE_ATTACK);
        float base = SWING_COST_MAX + (SWING_COST_MIN - SWING_COST_MAX) * stat;
        if (!AttackMoves.isMeleeWeapon(stack)) return base * FIST_MULT;
        if (AttackMoves.isBigWeapon(stack)) {
            float str = frac(p, KenshiSkill.STRENGTH);
            // With STRENGTH 0 this is 1.8x, and with STRENGTH 100 it is 1.0x. Example: 13.5 * 1.8
            // = 24.3, then times the hunger multiplier.
            base *= HEAVY_MULT_WEAK + (HEAVY_MULT_STRONG - HEAVY_MULT_WEAK) * str;
        }
        return base * hungerCostMult(p);
    }

    /**
     * The one hunger→cost curve, shared by swing costs and {@link #spend}: 1.5x at zero hunger, 1.0x at
     * 50, 0.5x at 100. Stamina-less entities read a neutral 1.0, and robots always read 0.5.
     */
    public static float hungerCostMult(LivingEntity p) {
        if (!has(p)) return 1.0F;
        // Robots never get hungry: they pay a steady 0.5x instead of following the hunger curve.
        if (com.alvidor.character.KenshiCharacter.raceOf(p).isRobot()) return 0.5F;
        // Hunger 20 gives 1.3x and hunger 80 gives 0.7x.
        return 1.5F - Hunger.of(p) / 100.0F;
    }

    /** A swing may start if the pool can pay for it; stamina-less entities are never blocked. */
    public static boolean canSwing(LivingEntity p, ItemStack stack) {
        return !has(p) || get(p) >= swingCost(p, stack);
    }

    /**
     * Gate for "may I start a swing with this weapon" — spends {@link #swingCost} and reports false when
     * the pool can't pay.
     */
    public static boolean spendSwing(LivingEntity p, ItemStack stack) {
        // The cost check comes before the write, so a swing never drives the pool below zero.
        if (!has(p)) return true; // stamina-less: never blocked
        float cost = swingCost(p, stack);
        // This read also materialises a NaN pool, so the set below works on a real number.
        if (get(p) < cost) return false;
        set(p, get(p) - cost);
        return true;
    }

    /**
     * Drain the pool by an already-priced amount, scaled by the shared hunger multiplier. Clamped at 0.
     * Ignores non-positive amounts and stamina-less entities.
     */
    public static void spend(LivingEntity p, float amount) {
        // The hunger multiplier is applied here, so callers pass the unscaled price.
        if (amount <= 0 || !has(p)) return;
        set(p, get(p) - amount * hungerCostMult(p));
    }

    /**
     * Refund stamina directly, without the hunger multiplier. Ignores non-positive amounts and
     * stamina-less entities.
     */
    public static void restore(LivingEntity p, float amount) {
        if (amount <= 0 || !has(p)) return;
        set(p, get(p) + amount);
    }

    /** Is the pool empty? Stamina-less entities never report spent. */
    public static boolean isSpent(LivingEntity p) {
        return has(p) && get(p) <= 0.0F;
    }

    /**
     * Regenerate one server tick's worth of stamina (a per-second rate divided by 20), scaled by
     * TOUGHNESS; in combat regen is much slower. A pool above its cap is clamped down instead.
     */
    public static void tick(LivingEntity p, boolean inCombat) {
        float stat = frac(p, KenshiSkill.TOUGHNESS);
        float perSecond = inCombat
                ? REGEN_FIGHT_MIN + (REGEN_FIGHT_MAX - REGEN_FIGHT_MIN) * stat
                : REGEN_CALM_MIN + (REGEN_CALM_MAX - REGEN_CALM_MIN) * stat;
        // get() turns a NaN pool into the full pool, so an untouched pool meets the cap and does
        // not regenerate.
        float cur = get(p);
        float cap = max(p);
        if (cur > cap) {
            set(p, cap);        // a stat shrank the pool — clamp down, do not regenerate
            return;
        }
        // An overshoot past the cap is clamped by set().
        if (cur < cap) set(p, cur + perSecond / 20.0F);
    }

    private static float frac(LivingEntity p, KenshiSkill s) {
        // Skill values are divided by 100 and clamped, so 150 reads as 1 and negatives read as 0.
        return Math.max(0, Math.min(1, EntitySkills.get(p, s) / 100.0F));
    }

    /** Combat sprinting spends stamina each tick once blows have actually been exchanged. */
    public static void tickSprint(LivingEntity e, boolean running) {
        if (running && exchangedBlows(e)) spend(e, SPRINT_FIGHT_COST_PER_TICK);
    }

    /**
     * True when either side has hit the other within the combat recency window. Merely targeting someone,
     * travelling, or being followed does not count.
     */
    public static boolean exchangedBlows(LivingEntity e) {
        return recent(e, e.m_21213_()) || recent(e, e.m_21215_());
    }

    private static boolean recent(LivingEntity e, int stamp) {
        return recentStamp(e.f_19797_, stamp);
    }

    /**
     * True when {@code stamp} is set and lies within the last 600 ticks of {@code tickCount}. Kept apart
     * from {@link #exchangedBlows} so it stays testable without constructing entities.
     */
    public static boolean recentStamp(int tickCount, int stamp) {
        int age = tickCount - stamp;
        // A stamp of 0 or below counts as never set. A negative age means the stamp is ahead of
        // tickCount. 600 ticks is 30 s at 20 ticks per second.
        return stamp > 0 && age >= 0 && age < 600;
    }

    /**
     * Mob-side hook: sprint drain, guard drain while blocking, then passive regen. A mob whose pool is
     * untouched ({@code NaN}) and that is not blocking has nothing to regenerate.
     */
    public static void tickMob(KenshiMobBase m) {
        // Sprint drain runs before the NaN check. spend() reads through get(), which materialises
        // the pool first.
        tickSprint(m, m.m_20142_() || m.locomotion.isRunningNow());
        // An untouched pool on a mob that is not blocking is still full, so regen has nothing to
        // add.
        if (Float.isNaN(m.stamina) && !m.m_21254_()) return; // pool untouched — still full
        // While the guard drain takes a tick, passive regen is skipped for that tick.
        if (m.m_21254_() && BlockDefence.canBlock(m) && BlockDefence.tickGuardDrain(m)) return; // guard drain took this tick
        // Combat for regen: either a non-null m_5448_(), or a positive m_21213_() stamp younger
        // than 600 ticks.
        boolean inCombat = m.m_5448_() != null
                || (m.m_21213_() > 0 && m.f_19797_ - m.m_21213_() < 600);
        tick(m, inCombat);
        // Pool has fully refilled to its (possibly STRENGTH-changed) cap — release the materialised
        // value back to "uninitialised" so the lazy read path re-snaps it if the cap moves again.
        if (m.stamina >= max(m)) m.stamina = Float.NaN;
    }

    // ---- Stamina conservation ------------------------------------------

    /**
     * The attack-now-vs-breathe choice: swing only if the pool left after this swing stays at or above a
     * reserve of {@code RESERVE_MAX * max pool * MELEE_DEFENCE fraction}. A fighter without MELEE_DEFENCE
     * swings whenever it can afford to; a stamina-less entity always swings.
     */
    public static boolean aiWantsSwing(LivingEntity e) {
        // Example: max 150 and MELEE_DEFENCE 100 give a reserve of 0.35 * 150 = 52.5. With 60
        // stamina and a cost of 13.5, 46.5 would be left, so there is no swing.
        if (!has(e)) return true;
        float cost = swingCost(e, e.m_21205_());
        float reserve = RESERVE_MAX * max(e) * frac(e, KenshiSkill.MELEE_DEFENCE);
        return get(e) - cost >= reserve;
    }

    /**
     * Should this fighter break off and breathe? True only when it would not commit to the swing
     * ({@code !aiWantsSwing}) and its MELEE_DEFENCE is at least 30.
     */
    public static boolean aiBacksOffToBreathe(LivingEntity e) {
        // Below 30 MELEE_DEFENCE a fighter keeps pressing, even when it is short of its reserve.
        return has(e) && !aiWantsSwing(e)
                && frac(e, KenshiSkill.MELEE_DEFENCE) >= 0.3F;
    }

    /** Current stamina as a 0..1 fraction of the pool max. */
    public static float fraction(LivingEntity e) {
        // The floor of 1 keeps the divisor positive even if STRENGTH pulls the max down to zero or
        // below.
        return has(e) ? get(e) / Math.max(1.0F, max(e)) : 1.0F;
    }
}
