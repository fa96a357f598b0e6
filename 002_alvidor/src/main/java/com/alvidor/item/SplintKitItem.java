package com.alvidor.item;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Splint kit. Hold to splint: every TICK_INTERVAL ticks the first limb in PRIORITY that is
 * still below the rig cap gets splinted, costing one charge. Refused for robots, for a
 * downed player and for mechanical limbs.
 */
public class SplintKitItem extends Item {

    /**
     * With 2, one limb is splinted and one charge spent every second tick while the kit is held.
     */
    private static final int TICK_INTERVAL = 2;
    /**
     * Order decides which limb is treated first: head and torso before arms, arms before legs.
     */
    private static final LimbType[] PRIORITY = {
            LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG, LimbType.LEFT_LEG};

    private final float splintPerTick;
    private final float rigCap;

    public SplintKitItem(int charges, float splintPerTick, float rigCap) {
        // Charges are the item's max damage; each splint costs one point of it.
        super(new Properties().m_41503_(charges));
        this.splintPerTick = splintPerTick;
        this.rigCap = rigCap;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // These checks run on the server only; the per-tick handler repeats them and stops use
        // when one fails.
        if (!level.m_5776_()) {
            if (FirstAid.isRobot(player)) {
                return InteractionResultHolder.m_19100_(stack); // robots kunnen niet gespalkt worden
            }
            LimbHealthData limbs = KenshiCharacter.of(player).limbs();
            if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
                return InteractionResultHolder.m_19100_(stack); // niet spalken terwijl je neer ligt
            }
            // niets te spalken → weigeren (kost geen charges)
            if (findTarget(limbs, player) == null) {
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_()) {
            return;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (FirstAid.isRobot(player)) {
            player.m_5810_();
            return;
        }

        // Ticks since use began: the use duration minus what remains. Elapsed 0, 2, 4 and so on
        // pass the interval check.
        int elapsed = m_8105_(stack) - remainingUseDuration;
        if (elapsed % TICK_INTERVAL != 0) {
            return;
        }

        LimbHealthData limbs = KenshiCharacter.of(player).limbs();
        // Checked again each step because the player can go down while holding the kit.
        if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) {
            player.m_5810_();
            return;
        }
        LimbType target = findTarget(limbs, player);
        if (target == null) {
            player.m_5810_(); // alles al gespalkt tot aan de cap — niets meer te doen
            return;
        }
        // One charge is taken only after a splint has been applied and saved.
        limbs.applySplint(target, splintPerTick, rigCap);
        KenshiCharacter.of(player).saveLimbs(limbs, target);
        stack.m_41622_(1, player, p -> p.m_21190_(p.m_7655_()));
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    /** Het eerste ledemaat in PRIORITY-volgorde dat nog onder de spalk-cap zit. */
    private LimbType findTarget(LimbHealthData limbs, LivingEntity patient) {
        // Returns null when no non-mechanical limb can still be splinted up to rigCap; callers
        // treat null as nothing to do.
        for (LimbType limb : PRIORITY) {
            if (FirstAid.isMechanicalLimb(patient, limb)) {
                continue; // mechanische ledematen worden niet gespalkt
            }
            if (limbs.canSplint(limb, rigCap)) {
                return limb;
            }
        }
        return null;
    }
}
