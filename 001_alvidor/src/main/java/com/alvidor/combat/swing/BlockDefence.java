package com.alvidor.combat.swing;

import com.alvidor.combat.player.PlayerStamina;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Melee defence: blocking with a shield or a melee weapon, and parrying, all driven by
 * the Melee Defence skill.
 *
 * <b>Blocking.</b> A raised guard cuts the damage that gets through, more with higher
 * skill. For players, caught hits and a held guard drain stamina; running dry breaks
 * the guard and staggers the defender.
 *
 * <b>Parrying.</b> A hit that lands within {@link #PARRY_WINDOW_TICKS} of the block
 * starting is parried outright when the parry is armed: the attacker is staggered for
 * {@link #PARRY_STUN_TICKS}, and a player defender gets a swing's stamina back. Mobs
 * parry only on a skill roll.
 */
public final class BlockDefence {

    /**
     * Static helpers only. All bookkeeping lives in the static maps below.
     */
    private BlockDefence() {}

    // ── Tunables ────────────────────────────────────────────────────────────────

    /** Parry window, in ticks, measured from when the block starts. */
    public static final int PARRY_WINDOW_TICKS = 6;

    /** How long a parry or a broken guard staggers the entity, in ticks. */
    public static final int PARRY_STUN_TICKS = 40;

    /** Fraction of a blocked hit's damage that is cut at skill 0 / 100. */
    private static final float BLOCK_MIN = 0.15f;
    private static final float BLOCK_MAX = 0.80f;

    /** P(a mob raises its guard) at defence skill 0 / 100. */
    private static final float MOB_BLOCK_CHANCE_MIN = 0.05f;
    private static final float MOB_BLOCK_CHANCE_MAX = 0.85f;

    /** Chance of a mob's parry succeeding, at skill 100. */
    private static final float MOB_PARRY_CHANCE_MAX = 0.45f;

    // ── Defence skill ───────────────────────────────────────────────────────────

    /** Melee Defence skill normalised to 0..1. */
    public static float defenceFactor(LivingEntity e) {
        int lvl = EntitySkills.get(e, KenshiSkill.MELEE_DEFENCE);
        // Levels outside 0..100 are clamped: 45 gives 0.45, 150 gives 1, and a negative level
        // gives 0.
        return Math.max(0f, Math.min(1f, lvl / 100f));
    }

    // ── What you can block with ─────────────────────────────────────────────────

    public enum Guard {
        /** Nothing to block with, or a player's shield on cooldown. */
        NONE,
        /** A shield. */
        SHIELD,
        /** A melee weapon in the main hand. */
        BLADE;

    }

    /** What {@code e} will put up against a hit, without actually putting it up. */
    public static Guard guardOf(LivingEntity e) {
        // The shield is checked first, so a usable shield always outranks a melee weapon as the
        // guard.
        ItemStack shield = shieldStack(e);
        if (!shield.m_41619_()) {
            // On cooldown for the shield you're actually holding.
            return e instanceof Player p && p.m_36335_().m_41519_(shield.m_41720_())
                    ? Guard.NONE : Guard.SHIELD;
        }
        // No shield, so a melee weapon in the main hand is the guard.
        return AttackMoves.isMeleeWeapon(e.m_21205_()) ? Guard.BLADE : Guard.NONE;
    }

    /**
     * Never returns null. Falls back to f_41583_ when no shield qualifies.
     */
    private static ItemStack shieldStack(LivingEntity e) {
        // The shield being used wins, unless it is used from a locked off hand.
        if (e.m_6117_() && e.m_21211_().m_41720_() instanceof ShieldItem
                && (e.m_7655_() == InteractionHand.MAIN_HAND || !AttackMoves.offhandLocked(e))) {
            return e.m_21211_();
        }
        // Otherwise a shield in the main hand, then one in an unlocked off hand.
        if (e.m_21205_().m_41720_() instanceof ShieldItem) return e.m_21205_();
        // A locked off hand never supplies a guard, even with a shield in it.
        if (!AttackMoves.offhandLocked(e)
                && e.m_21206_().m_41720_() instanceof ShieldItem) return e.m_21206_();
        return ItemStack.f_41583_;
    }

    /** True if {@code e} has something they can put up against a hit at all. */
    public static boolean canBlock(LivingEntity e) {
        return guardOf(e) != Guard.NONE;
    }

    /** True if the guard is a weapon rather than a shield. */
    public static boolean parriesWithBlade(LivingEntity e) {
        return guardOf(e) == Guard.BLADE;
    }

    // ── Parry bookkeeping (server-side) ─────────────────────────────────────────

    /** entity id -> tick the block was raised. */
    private static final Map<UUID, Long> BLOCK_SINCE = new HashMap<>();
    /** entity id -> tick until which they are staggered. */
    private static final Map<UUID, Long> STUNNED_UNTIL = new HashMap<>();
    private static long lastPurge;
    private static final long PURGE_EVERY_TICKS = 600L;

    /**
     * Drop bookkeeping that has run down, so the maps don't grow without bound across a
     * long session. Runs at most once per {@link #PURGE_EVERY_TICKS}.
     */
    private static void purge(LivingEntity e) {
        long now = now(e);
        // At most one sweep per 600 ticks, shared by every entity because lastPurge is static. It
        // starts at 0, so nothing is swept before game time 600.
        if (now - lastPurge < PURGE_EVERY_TICKS) return;
        lastPurge = now;
        STUNNED_UNTIL.entrySet().removeIf(en -> en.getValue() <= now);
        // Dropping a block's start tick also stops a player counting as blocking through
        // BLOCK_SINCE in isBlocking.
        BLOCK_SINCE.entrySet().removeIf(en -> now - en.getValue() > 1200L);
        PARRY_ARMED.keySet().removeIf(id -> !BLOCK_SINCE.containsKey(id));
        // Only cooldowns that ran out over 1200 ticks ago are dropped. A missing entry already
        // means armed, so this changes nothing.
        PARRY_CD_UNTIL.entrySet().removeIf(en -> en.getValue() < now - 1200L);
    }

    /** entity id -> tick the parry re-arms. */
    private static final Map<UUID, Long> PARRY_CD_UNTIL = new HashMap<>();

    /** entity id -> whether the current block is allowed to parry. */
    private static final Map<UUID, Boolean> PARRY_ARMED = new HashMap<>();

    /** Parry cooldown in ticks at full / no defence skill. */
    private static final int PARRY_CD_MIN = 15;
    private static final int PARRY_CD_MAX = 60;

    /** Ticks before you may parry again - shorter the more practised you are. */
    public static int parryCooldownTicks(LivingEntity e) {
        // Linear from 60 ticks at skill 0 to 15 at skill 1. Skill 0.5 gives 60 - 45 * 0.5 = 37.5,
        // which rounds to 38.
        return Math.round(PARRY_CD_MAX + (PARRY_CD_MIN - PARRY_CD_MAX) * defenceFactor(e));
    }

    /** A block has started: open the parry window. */
    public static void onBlockStart(LivingEntity e) {
        purge(e);
        long t = now(e);
        BLOCK_SINCE.put(e.m_20148_(), t);
        // The parry is armed only once the previous cooldown has run out; every block
        // start restarts the cooldown.
        Long cd = PARRY_CD_UNTIL.get(e.m_20148_());
        // No recorded cooldown means armed. That covers a first block, or one whose cooldown was
        // cleared by a parry or a purge.
        PARRY_ARMED.put(e.m_20148_(), cd == null || t >= cd);
        // Restarting here means a guard re-raised before the cooldown ends is unarmed. Tapping the
        // block cannot keep parries available.
        PARRY_CD_UNTIL.put(e.m_20148_(), t + parryCooldownTicks(e));
    }

    /** The block was released. */
    public static void onBlockEnd(LivingEntity e) {
        // PARRY_CD_UNTIL is kept, so the cooldown outlives the block.
        BLOCK_SINCE.remove(e.m_20148_());
        PARRY_ARMED.remove(e.m_20148_());
    }

    /** True while this entity is staggered and cannot swing. */
    public static boolean isStunned(LivingEntity e) {
        Long until = STUNNED_UNTIL.get(e.m_20148_());
        // The comparison is strict, so the stagger is over on the stored tick itself.
        return until != null && now(e) < until;
    }

    /** Stagger an entity. {@link SwingRegistry#start} consults this. */
    public static void stun(LivingEntity e) {
        purge(e);
        // A new stun replaces any running one rather than extending it. It always ends 40 ticks
        // from now.
        STUNNED_UNTIL.put(e.m_20148_(), now(e) + PARRY_STUN_TICKS);
    }

    private static long now(LivingEntity e) {
        return e.m_9236_().m_46467_();
    }

    // ── Resolving a hit against the defender ────────────────────────────────────

    public enum Result {
        /** Not blocking - damage untouched. */
        NONE,
        /** Blocked - damage reduced. */
        BLOCKED,
        /** Parried - attacker staggered. */
        PARRIED
    }

    /**
     * Resolve {@code victim}'s defence against {@code attacker} for one incoming hit.
     * Call this BEFORE applying damage; act on the result.
     */
    public static Result resolve(LivingEntity victim, LivingEntity attacker) {
        // No defence unless both hold: the guard is up, and there is something to block with.
        if (!isBlocking(victim) || !canBlock(victim)) return Result.NONE;

        float skill = defenceFactor(victim);
        Long since = BLOCK_SINCE.get(victim.m_20148_());
        // The window is inclusive. A block raised at tick 100 can parry hits up to tick 106.
        boolean inWindow = since != null && now(victim) - since <= PARRY_WINDOW_TICKS;
        // A missing entry counts as armed. Only an explicit false disarms.
        boolean armed = !Boolean.FALSE.equals(PARRY_ARMED.get(victim.m_20148_()));

        // A parry needs a block that started just before the blow, an armed parry, and
        // (for mobs) a successful skill roll.
        if (inWindow && armed && parryAllowed(victim, skill)) {
            // Clearing the cooldown makes the next block start armed at once, so successful
            // parries can chain.
            PARRY_CD_UNTIL.remove(victim.m_20148_());
            rewardParry(victim);
            // The attacker is staggered, not the victim. isStunned then refuses the attacker's
            // next swing.
            stun(attacker);
            return Result.PARRIED;
        }
        // Any hit on a raised guard that isn't parried is blocked. The damage cut comes from
        // damageThrough.
        return Result.BLOCKED;
    }

    /** A player's parry refunds the stamina cost of a swing with the held weapon. */
    private static void rewardParry(LivingEntity victim) {
        if (victim instanceof Player p) PlayerStamina.restore(p, PlayerStamina.swingCost(p, p.m_21205_()));
    }

    /**
     * Apply a blocked hit's stamina cost to a player. Returns true if this blow BROKE the
     * guard - checked against the stamina left after the cost.
     */
    public static boolean onDamageAbsorbed(LivingEntity victim, float damage) {
        if (victim instanceof Player p) {
            // A caught hit costs twice its damage in stamina.
            PlayerStamina.spend(p, damage * 2.0f);
            // Checked after spending, so the blow that empties the bar is the one that breaks the
            // guard. A 5-damage hit costs 10 stamina.
            if (!PlayerStamina.isSpent(p)) return false;
            guardBreak(p);
            return true;
        }
        // Mobs pay no stamina, and their guard never breaks here.
        return false;
    }

    /** Your guard collapses: the block ends, the item is lowered, and you are staggered. */
    public static void guardBreak(LivingEntity e) {
        // The bookkeeping is cleared first, so the broken guard stops counting as a recorded
        // block.
        onBlockEnd(e);
        e.m_5810_();
        stun(e);
    }

    /**
     * Blocking is not free. Holding a guard drains stamina - a shield slower than a
     * blade - and when it runs dry the guard breaks.
     */
    public static void tickGuardDrain(Player p) {
        Guard g = guardOf(p);
        // Nothing to raise, nothing spent.
        if (g == Guard.NONE) return;
        // Per second; spent in per-tick slices.
        float perSecond = g == Guard.SHIELD ? 1.5f : 4.0f;
        // At 20 ticks a second, a shield costs 0.075 stamina a tick and a blade 0.2.
        PlayerStamina.spend(p, perSecond / 20.0f);
        if (PlayerStamina.isSpent(p)) guardBreak(p);
    }

    /**
     * Fraction of a blocked hit's damage that still lands. Lower skill leaks more.
     * A raw 0-1 value, so it composes with other multipliers.
     */
    public static float damageThrough(LivingEntity victim) {
        float cut = BLOCK_MIN + (BLOCK_MAX - BLOCK_MIN) * defenceFactor(victim);
        // Skill 0 lets 0.85 of the damage through, skill 1 lets 0.20 through, and skill 0.5 (cut
        // 0.475) lets 0.525 through.
        return 1f - cut;
    }

    /** Whether a parry succeeds. Players always do; mobs roll against their defence skill. */
    private static boolean parryAllowed(LivingEntity victim, float skill) {
        if (victim instanceof Player) return true;
        // Starts at 0, so a mob with skill 0 never parries. Skill 0.5 gives 0.225.
        float parryChance = MOB_PARRY_CHANCE_MAX * skill;
        return victim.m_217043_().m_188501_() < parryChance;
    }

    // ── Mob AI hooks ────────────────────────────────────────────────────────────

    /**
     * AI: does {@code mob} raise its guard? Rolled on each call against its Melee
     * Defence skill.
     */
    public static boolean mobShouldBlock(LivingEntity mob) {
        if (!canBlock(mob)) return false;
        float skill = defenceFactor(mob);
        // Skill 0.5 gives 0.05 + 0.80 * 0.5 = 0.45.
        float chance = MOB_BLOCK_CHANCE_MIN + (MOB_BLOCK_CHANCE_MAX - MOB_BLOCK_CHANCE_MIN) * skill;
        // A fresh roll on each call, so how often this is asked sets how often mobs guard.
        return mob.m_217043_().m_188501_() < chance;
    }

    /** Whether {@code e} currently has anything raised to put between a hit and them. */
    public static boolean isBlocking(LivingEntity e) {
        // Combat mobs decide for themselves; players also count while a block is recorded.
        if (e instanceof CombatMobEntity cme) return cme.m_21254_();
        // A player also counts as blocking while BLOCK_SINCE holds a start tick for them.
        return e.m_21254_() || (e instanceof Player p && BLOCK_SINCE.containsKey(p.m_20148_()));
    }

    /** Clear block and stagger bookkeeping for an entity (death, despawn). */
    public static void forget(LivingEntity e) {
        // The block start, its parry arming and the stagger are cleared here.
        BLOCK_SINCE.remove(e.m_20148_());
        PARRY_ARMED.remove(e.m_20148_());
        STUNNED_UNTIL.remove(e.m_20148_());
    }
}
