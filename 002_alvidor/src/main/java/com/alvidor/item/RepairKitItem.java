package com.alvidor.item;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.HealReward;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.skills.XpFatigue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Robotics repair kit: the mechanical counterpart of {@link MedicalKitItem}.
 * It repairs mechanical parts only, targeting the most serious mechanical wound.
 * Cycle time, charge cost and amount repaired all improve with Robotics.
 */
public class RepairKitItem extends Item {

    public RepairKitItem(int maxDamage) {
        super(new Item.Properties().m_41503_(maxDamage));
    }

    /** Use on another entity with mechanical parts. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        // Checked before the side test, so entities without mechanical parts pass on both client
        // and server.
        if (!FirstAid.hasMechanicalParts(target)) return InteractionResult.PASS; // nothing to repair on flesh
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (sp.m_36335_().m_41519_(this)) return InteractionResult.PASS;
        if (!FirstAid.hasMechanicalWounds(target)) return InteractionResult.PASS; // nothing broken
        int cost = repairCost(BodyRules.skill(sp, KenshiSkill.ROBOTICS));
        // The full cost must be available, so the repair does not happen. The medical kit instead
        // spends whatever charges remain, up to 8.
        if (stack.m_41776_() - stack.m_41773_() < cost) return InteractionResult.PASS; // not enough charges left
        float before = FirstAid.woundTotal(target);
        // At Robotics 50 this restores 7.5 * 5.5 = 41.25 HP.
        FirstAid.healMechanical(target, repairAmount(BodyRules.skill(sp, KenshiSkill.ROBOTICS)));
        FirstAid.fx(sp.m_284548_(), sp, target, true);
        HealReward.award(sp, target, before - FirstAid.woundTotal(target));
        addRoboticsXp(sp, SkillConfig.ROBOTICS_XP_PULSE, XpFatigue.of(target));
        stack.m_41622_(cost, sp, pl -> pl.m_21190_(hand));
        sp.m_36335_().m_41524_(this, 16);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_()) {
            if (!FirstAid.hasMechanicalParts(player)) return InteractionResultHolder.m_19100_(stack);
            LimbHealthData data = KenshiCharacter.of(player).limbs();
            // Same priority scan as the medical kit, with the filter inverted to mechanical limbs
            // only.
            if (MedicalKitItem.findWoundedLimb(data, lt -> FirstAid.isMechanicalLimb(player, lt)) == null)
                return InteractionResultHolder.m_19100_(stack); // no damaged mechanical limb
        }
        player.m_6672_(hand); // hold to work
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_() || !(entity instanceof ServerPlayer player)) return;
        if (!FirstAid.hasMechanicalParts(player)) {
            player.m_5810_();
            return;
        }
        // Repair pace depends on the player's Robotics skill.
        int lvl = BodyRules.skill(player, KenshiSkill.ROBOTICS);
        // The cycle length is recomputed every tick from the current skill.
        int cycle = repairCycleTicks(lvl);
        int elapsed = this.m_8105_(stack) - remainingUseDuration;
        // Example: Robotics 50 gives a 14-tick cycle and Robotics 25 gives 17.
        if (elapsed % cycle != 0) return; // one repair per cycle
        LimbHealthData data = KenshiCharacter.of(player).limbs();
        // A downed character can't repair themselves.
        if (data.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
            player.m_5810_();
            return;
        }
        LimbType next = MedicalKitItem.findWoundedLimb(data,
            lt -> FirstAid.isMechanicalLimb(player, lt));
        if (next == null) { player.m_5810_(); return; } // done
        int cost = repairCost(lvl);
        // Ends the hold when the remaining charges cannot pay for a whole repair.
        if (stack.m_41776_() - stack.m_41773_() < cost) { player.m_5810_(); return; } // kit empty mid-job
        // applyWeld returns the amount actually applied, which is what gets logged.
        float healed = data.applyWeld(next, repairAmount(lvl));
        addRoboticsXp(player, 0.2F, XpFatigue.of(player)); // only after the repair was applied
        CombatLog.logFak(player.m_7755_().getString(), next.name(), healed, data.getCutDamage(next));
        KenshiCharacter.of(player).saveLimbs(data, next);
        // The cost is charged only after a repair has been applied and saved.
        stack.m_41622_(cost, player, pl -> pl.m_21190_(pl.m_7655_()));
    }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    /** Ticks per repair cycle: 20 at Robotics 0, down to 8 at 100. */
    public static int repairCycleTicks(int roboticsLevel) {
        // Example: level 50 gives round(20 - 6) = 14 ticks.
        return Math.round(SkillConfig.REPAIR_CYCLE_TICKS_LVL0 + (SkillConfig.REPAIR_CYCLE_TICKS_LVL100 - SkillConfig.REPAIR_CYCLE_TICKS_LVL0) * roboticsLevel / 100.0F);
    }

    /** Kit charges one repair costs: 10 at Robotics 0, down to 4 at 100. */
    public static int repairCost(int roboticsLevel) {
        float mult = 1.0F - SkillConfig.REPAIR_COST_DISCOUNT_MAX * roboticsLevel / 100.0F;
        // Level 50 gives a factor of 0.7, costing 7 charges, and level 100 costs 4. The floor of 1
        // only applies above level 158.
        return Math.max(1, Math.round(SkillConfig.REPAIR_BASE_COST * mult));
    }

    /** HP restored per repair: 7.5 at Robotics 0, up to tenfold at 100. */
    public static float repairAmount(int roboticsLevel) {
        float mult = 1.0F + 9.0F * roboticsLevel / 100.0F;
        // Level 100 gives 7.5 * 10 = 75 HP.
        return SkillConfig.REPAIR_HEAL_PER_CYCLE * mult;
    }

    private static void addRoboticsXp(ServerPlayer player, float xp, String subject) {
        SkillXpHandler.award(player, KenshiSkill.ROBOTICS, xp, subject);
    }
}
