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

/**
 * Medical kit: hold right-click to bandage your own wounded limbs, or right-click
 * another entity to treat its organic wounds. The kit's durability is its charges;
 * each treatment step uses some of them.
 */
public class MedicalKitItem extends Item {

    /** Order in which limbs are treated. */
    private static final LimbType[] PRIORITY = {
        LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
        LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
        LimbType.RIGHT_LEG, LimbType.LEFT_LEG };

    /** Ticks between bandaging steps while the kit is held in use. */
    private static final int TICK_INTERVAL = 4;

    /**
     * HP restored per bandaging step before the Field Medic multiplier. Treating another entity
     * spends several charges at once and multiplies this by the number spent.
     */
    private final float healPerTick;

    public MedicalKitItem(int maxDamage, float healAmountPerTick) {
        super(new Item.Properties().m_41503_(maxDamage));
        this.healPerTick = healAmountPerTick;
    }

    /** Right-click on another entity: treat it now, spending up to eight charges. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        if (FirstAid.isRobot(target)) return InteractionResult.PASS; // robots can't be bandaged
        // On the client this only reports success. The treatment itself runs only on the server.
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // The kit is on cooldown after treating someone. The cooldown is set to 16 ticks below.
        if (sp.m_36335_().m_41519_(this)) return InteractionResult.PASS;
        if (!FirstAid.hasOrganicWounds(target)) return InteractionResult.PASS;
        // Charges left are max damage minus damage taken, capped at 8. For example, max 100 with
        // 96 damage allows 4 uses, so the kit is never overspent.
        int uses = Math.min(8, stack.m_41776_() - stack.m_41773_());
        if (uses <= 0) return InteractionResult.PASS;
        // Measured before healing, so the reward gets the wound reduction actually achieved rather
        // than the amount requested.
        float before = FirstAid.woundTotal(target);
        // Example: healPerTick 2, 8 uses and Field Medic 10 give 2 * 8 * 1.9 = 30.4 HP.
        FirstAid.heal(target, healPerTick * uses * medicMult(sp));
        FirstAid.fx(sp.m_284548_(), sp, target, true);
        addMedXp(sp, SkillConfig.MED_XP_PULSE * uses, XpFatigue.of(target));
        HealReward.award(sp, target, before - FirstAid.woundTotal(target));
        stack.m_41622_(uses, sp, pl -> pl.m_21190_(hand));
        sp.m_36335_().m_41524_(this, 16);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_()) {
            if (FirstAid.isRobot(player)) return InteractionResultHolder.m_19100_(stack);
            LimbHealthData data = KenshiCharacter.of(player).limbs();
            // Only flesh takes a bandage: refuse when no organic limb needs treatment.
            if (findTarget(data, lt -> !FirstAid.isMechanicalLimb(player, lt)) == null)
                return InteractionResultHolder.m_19100_(stack);
        }
        // Hold to bandage yourself.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        // The use duration is fixed at 72000, so elapsed counts up from the start of the hold. A
        // step runs whenever elapsed is a multiple of TICK_INTERVAL.
        int elapsed = this.m_8105_(stack) - remainingUseDuration;
        if (elapsed % TICK_INTERVAL != 0) return; // one bandaging step per interval

        LimbHealthData data = KenshiCharacter.of(player).limbs();
        // A downed character can't treat themselves.
        if (data.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
            player.m_5810_();
            return;
        }
        // Re-scanned every step, so treatment moves to the next limb by priority once the current
        // one is done.
        LimbType next = findTarget(data, lt -> !FirstAid.isMechanicalLimb(player, lt));
        // Nothing organic left to treat, so the hold ends here instead of running the full
        // duration.
        if (next == null) { player.m_5810_(); return; }

        float healed = healPerTick * medicMult(player);
        data.applyFak(next, healed);
        addMedXp(player, 0.2F, XpFatigue.of(player)); // XP only after the bandage was applied
        CombatLog.logFak(player.m_7755_().getString(), next.name(), healed, data.getCutDamage(next));
        // Persists the change to the treated limb. Without this the healing would not be kept.
        KenshiCharacter.of(player).saveLimbs(data, next);
        // One charge per step. If the kit breaks, the break is reported for whichever hand is
        // currently in use.
        stack.m_41622_(1, player, pl -> pl.m_21190_(pl.m_7655_()));
    }

    /**
     * 72000 ticks is effectively unlimited. The hold ends early whenever no eligible limb remains
     * or the player is down.
     */
    @Override public int m_8105_(ItemStack stack) { return 72000; } // hold until the job is done
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    public float healAmountPerTick() { return healPerTick; }

    /** Field Medic healing multiplier: +9% per level. */
    public static float medicMult(int fieldMedicLevel) {
        // Level 10 gives 1.9 and level 100 gives 10.0. The integer product is divided as a float,
        // so there is no truncation.
        return 1.0F + 9.0F * fieldMedicLevel / 100.0F;
    }

    private static float medicMult(Player player) {
        return medicMult(BodyRules.skill(player, KenshiSkill.FIELD_MEDIC));
    }

    /** Field Medic XP for the player doing the treatment. */
    private static void addMedXp(ServerPlayer feeder, float xp, String subject) {
        SkillXpHandler.award(feeder, KenshiSkill.FIELD_MEDIC, xp, subject);
    }

    /** First limb in priority order that needs treatment; null if none. */
    public static LimbType findWoundedLimb(LimbHealthData data) {
        // No filter: flesh and mechanical limbs are both eligible.
        return findTarget(data, lt -> true);
    }

    /** Priority scan with an eligibility filter — the bandage targets flesh, the repair kit machinery. */
    public static LimbType findWoundedLimb(LimbHealthData data, Predicate<LimbType> eligible) {
        return findTarget(data, eligible);
    }

    /**
     * Returns null when the filter excludes every limb or none needs treatment.
     */
    private static LimbType findTarget(LimbHealthData data, Predicate<LimbType> eligible) {
        for (LimbType lt : PRIORITY) {
            if (!eligible.test(lt)) continue;
            // A limb that is both amputated and severed counts only as a stump needing dressing.
            // Its cut damage is never considered.
            if (data.isAmputated(lt) && data.isSevered(lt)) {
                if (lt.isLimb && data.needsDressing(lt)) return lt; // stump that still needs dressing
            } else if (data.getCutDamage(lt) > 0) {
                return lt;
            }
        }
        return null;
    }
}
