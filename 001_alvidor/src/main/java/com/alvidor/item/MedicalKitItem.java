/*
 * Heals organic wounds through the shared FirstAid helpers in two modes. Used on another entity,
 * it spends up to 8 charges at once, heals healPerTick × charges × the Field Medic multiplier,
 * awards Field Medic XP and a reward based on the actual wound drop, then starts a 16-tick
 * cooldown. Used in the air, it starts a hold. While held, every fourth tick heals the user's
 * highest-priority non-mechanical wounded limb, saves and syncs the limb state to that player and
 * spends one charge. RepairKitItem reuses the static limb search with its own eligibility test.
 */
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

import java.util.function.Predicate;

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
 * Medical kit: heals organic wounds on others by right-click, or the user's own organic
 * limbs while held in use. Healing scales with Field Medic.
 */
public class MedicalKitItem extends Item {
    /**
     * The search order: the first wounded match wins, so a player with a wounded chest and left
     * leg has the chest treated first.
     */
    private static final LimbType[] PRIORITY = {
        LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
        LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
        LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };
    /**
     * Self-healing runs at usedTicks 0, 4, 8 and so on, which is five pulses per second at 20
     * ticks per second.
     */
    private static final int TICK_INTERVAL = 4;

    private final float healPerTick;

    public MedicalKitItem(int maxDamage, float healPerTick) {
        super(new Item.Properties().m_41503_(maxDamage));
        this.healPerTick = healPerTick;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (FirstAid.isRobot(target)) return InteractionResult.PASS;
        // The client returns SUCCESS at once, and all healing, charge use and cooldown happen on
        // the server.
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // While the cooldown set at the end of this method is running, the use passes.
        if (sp.m_36335_().m_41519_(this)) return InteractionResult.PASS;
        if (!FirstAid.hasOrganicWounds(target)) return InteractionResult.PASS;
        // One application spends up to 8 charges.
        int charges = Math.min(8, stack.m_41776_() - stack.m_41773_());
        if (charges <= 0) return InteractionResult.PASS;
        // Taking the total before healing lets the reward use the wound actually removed, not the
        // amount requested.
        float woundBefore = FirstAid.woundTotal(target);
        FirstAid.heal(target, healPerTick * charges * medicMult(sp));
        FirstAid.fx(sp.m_284548_(), sp, target, true);
        addMedXp(sp, 0.5f * charges);
        HealReward.award(sp, target, woundBefore - FirstAid.woundTotal(target));
        stack.m_41622_(charges, sp, p -> p.m_21190_(hand));
        // The 16-tick cooldown is the one checked at the top of this method.
        sp.m_36335_().m_41524_(this, 16);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The server refuses to start the hold for robots or when no non-mechanical limb needs
        // care; the client always starts it.
        if (!level.m_5776_()) {
            if (FirstAid.isRobot(player)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            LimbHealthData limbs = PlayerLimbState.get(player);
            if (findTarget(limbs, lt -> !FirstAid.isMechanicalLimb(player, lt)) == null) {
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        // The remaining count starts at 72000 and counts down, so usedTicks counts up from 0.
        int usedTicks = m_8105_(stack) - remainingUseDuration;
        if (usedTicks % TICK_INTERVAL != 0) return;

        LimbHealthData limbs = PlayerLimbState.get(player);
        // A downed user, judged with their Toughness level, stops using the kit at once.
        if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
            player.m_5810_();
            return;
        }
        LimbType target = findTarget(limbs, lt -> !FirstAid.isMechanicalLimb(player, lt));
        if (target == null) {
            player.m_5810_();
            return;
        }

        // At Field Medic 50 the multiplier is 5.5, so a healPerTick of 2 heals 11 per pulse.
        float amount = healPerTick * medicMult(player);
        limbs.applyFak(target, amount);
        addMedXp(player, 0.2f);
        CombatLog.logFak(player.m_7755_().getString(), target.name(), amount, limbs.getCutDamage(target));
        // The limbs are written back before the full NBT is sent; the packet also carries the
        // treated limb's ordinal.
        PlayerLimbState.set(player, limbs);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlayerLimbSyncPacket(limbs.toNbt(), target.ordinal()));

        // Each pulse costs one charge from the stack.
        stack.m_41622_(1, player, p -> p.m_21190_(p.m_7655_()));
    }

    public int m_8105_(ItemStack stack) {
        // 72000 ticks keeps the hold going until the player releases it or a check above stops it.
        return 72000;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    public float healAmountPerTick() {
        return healPerTick;
    }

    /** Heal multiplier from Field Medic level: 1x at lvl 0, 10x at lvl 100. */
    public static float medicMult(int lvl) {
        // The multiplier rises linearly with level: 0 gives 1, 50 gives 5.5 and 100 gives 10.
        // Nothing clamps it, so a level of 120 would give 11.8.
        return 1f + 9f * lvl / 100f;
    }

    private static float medicMult(Player player) {
        return medicMult(Skills.get(player, KenshiSkill.FIELD_MEDIC));
    }

    private static void addMedXp(ServerPlayer player, float xp) {
        SkillXpHandler.award(player, KenshiSkill.FIELD_MEDIC, xp);
    }

    public static LimbType findWoundedLimb(LimbHealthData limbs) {
        // Every limb type counts as eligible here.
        return findTarget(limbs, lt -> true);
    }

    public static LimbType findWoundedLimb(LimbHealthData limbs, Predicate<LimbType> eligible) {
        return findTarget(limbs, eligible);
    }

    /**
     * Returns the first eligible limb in PRIORITY order that is either not amputated and has cut
     * damage above 0, or amputated with isLimb set and a stump that still needs dressing. It
     * returns null when no limb qualifies, and the callers treat that as nothing left to heal.
     */
    private static LimbType findTarget(LimbHealthData limbs, Predicate<LimbType> eligible) {
        for (LimbType lt : PRIORITY) {
            if (!eligible.test(lt)) continue;
            if (limbs.isAmputated(lt)) {
                // Amputated limbs still count while their stump needs dressing.
                if (lt.isLimb && limbs.needsDressing(lt)) return lt;
            } else if (limbs.getCutDamage(lt) > 0) {
                return lt;
            }
        }
        return null;
    }
}
