package com.alvidor.item;

import com.alvidor.combat.CombatLog;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.HealReward;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;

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
import net.minecraftforge.network.PacketDistributor;

/**
 * Repair kit: welds mechanical wounds on others by right-click, or the user's own
 * mechanical limbs while held in use. Speed, cost and heal amount scale with Robotics.
 */
public class RepairKitItem extends Item {

    public RepairKitItem(int maxDamage) {
        super(new Item.Properties().m_41503_(maxDamage));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player user, LivingEntity target, net.minecraft.world.InteractionHand hand) {
        // Checked first, so a target with no mechanical parts never reaches the cooldown or cost
        // checks.
        if (!FirstAid.hasMechanicalParts(target)) return InteractionResult.PASS;
        if (user.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(user instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (sp.m_36335_().m_41519_(this)) return InteractionResult.PASS;
        if (!FirstAid.hasMechanicalWounds(target)) return InteractionResult.PASS;
        // The full cost is needed up front. A kit with fewer remaining points refuses rather than
        // doing a partial repair.
        int cost = repairCost(Skills.get(sp, KenshiSkill.ROBOTICS));
        if (stack.m_41776_() - stack.m_41773_() < cost) return InteractionResult.PASS; // can't afford a repair
        // Sampled before repairing so the reward reflects the amount actually healed.
        float w = FirstAid.woundTotal(target);
        // One right-click gives a single repairAmount heal. It does not batch charges like the
        // medical kit.
        FirstAid.healMechanical(target, repairAmount(Skills.get(sp, KenshiSkill.ROBOTICS)));
        FirstAid.fx(sp.m_284548_(), sp, target, true);
        HealReward.award(sp, target, w - FirstAid.woundTotal(target));
        addRoboticsXp(sp, 0.5f);
        stack.m_41622_(cost, sp, p -> p.m_21190_(hand));
        sp.m_36335_().m_41524_(this, 16);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_()) {
            // Self-use is refused without mechanical parts or a wounded mechanical limb.
            if (!FirstAid.hasMechanicalParts(player)) return InteractionResultHolder.m_19100_(stack);
            LimbHealthData limbs = PlayerLimbState.get(player);
            if (MedicalKitItem.findWoundedLimb(limbs, lt -> FirstAid.isMechanicalLimb(player, lt)) == null) return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        // Self-repair needs mechanical parts to work on.
        if (!FirstAid.hasMechanicalParts(player)) {
            player.m_5810_();
            return;
        }

        // Repairs land once per cycle; the cycle shortens with Robotics.
        int lvl = Skills.get(player, KenshiSkill.ROBOTICS);
        int cycle = repairCycleTicks(lvl);
        int usedTicks = m_8105_(stack) - remainingUseDuration;
        // For levels 0–100 the cycle runs from 20 down to 8 ticks. At level 50 the cycle is 14, so
        // repairs land at usedTicks 0, 14, 28.
        if (usedTicks % cycle != 0) return;

        LimbHealthData limbs = PlayerLimbState.get(player);
        if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
            player.m_5810_();
            return;
        }
        LimbType target = MedicalKitItem.findWoundedLimb(limbs, lt -> FirstAid.isMechanicalLimb(player, lt));
        if (target == null) { player.m_5810_(); return; } // all repaired — nothing left to mend

        // Stop when the kit can't afford another cycle.
        int cost = repairCost(lvl);
        if (stack.m_41776_() - stack.m_41773_() < cost) {
            player.m_5810_();
            return;
        }

        // applyWeld's return value is logged, not the requested repairAmount.
        float healed = limbs.applyWeld(target, repairAmount(lvl));
        addRoboticsXp(player, 0.2f);
        com.alvidor.combat.CombatLog.logFak(player.m_7755_().getString(), target.name(), healed, limbs.getCutDamage(target));
        PlayerLimbState.set(player, limbs);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new PlayerLimbSyncPacket(limbs.toNbt(), target.ordinal()));
        // Each cycle charges the full cost, which was checked just above.
        stack.m_41622_(cost, player, p -> p.m_21190_(p.m_7655_()));
    }

    /** Effectively unlimited hold; repairs land once per {@link #repairCycleTicks} cycle. */
    public int m_8105_(ItemStack s) { return 72000; }
    public UseAnim m_6164_(ItemStack s) { return UseAnim.BOW; }

    // Welder drain/heal scaling
    /** Tick-period between repair polls: 20 ticks at lvl 0, 8 ticks at lvl 100. */
    public static int repairCycleTicks(int lvl) {
        // (8 - 20) * lvl is integer maths before the float division. Level 25 gives 17 and level
        // 50 gives 14.
        return Math.round(20f + (8 - 20) * lvl / 100f);
    }

    /**
     * Per-cycle durability cost scales with Robotics: 10 points/cycle at lvl 0,
     * 4 points/cycle at lvl 100, never below 1.
     */
    public static int repairCost(int lvl) {
        float mult = 1f + (0.4f - 1f) * lvl / 100f;  // 1.0 at lvl 0 → 0.4 at lvl 100
        // Level 50 gives a multiplier of 0.7 and cost 7; level 100 gives 4.
        return Math.max(1, Math.round(10f * mult));
    }

    /** Per-cycle heal scales with Robotics: 7.5 at lvl 0, 10× that at lvl 100. */
    public static float repairAmount(int lvl) {
        // Same curve as the medical kit. Level 50 gives 5.5 × 7.5 = 41.25.
        float mult = 1f + 9f * lvl / 100f;
        return 7.5f * mult;
    }

    private static void addRoboticsXp(ServerPlayer player, float amount) {
        SkillXpHandler.award(player, KenshiSkill.ROBOTICS, amount);
    }
}
