/*
 * Hold-to-use medical kit that splints the holder's limbs one step at a time, working through
 * PRIORITY and skipping mechanical limbs and limbs that cannot be splinted further under rigCap.
 * The use handler refuses to start on the server for robots, for players who are down (judged with
 * their toughness skill), or when no limb can be splinted. While the hold lasts, the tick handler
 * rechecks those same conditions on every TICK_INTERVAL-th tick and ends the hold if any fails.
 * Otherwise it splints the chosen limb, stores the limb data back, syncs it to that player and
 * uses one charge of the stack. Both handlers pick the limb through findTarget, so the start check
 * and each step choose it the same way.
 */
package com.alvidor.item;

import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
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
import net.minecraftforge.network.PacketDistributor;

/**
 * Hold-use to splint the first limb in priority order that the kit can still splint
 * up to its rig cap. Each splint step costs one charge.
 */
public class SplintKitItem extends Item {

    /**
     * A splint step runs only when the elapsed hold time is a multiple of this; with 2, steps land
     * on every other tick.
     */
    private static final int TICK_INTERVAL = 2;
    /** Splint order, most vital limb first. */
    private static final LimbType[] PRIORITY = {
            LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };

    /**
     * Amount of splinting added per step.
     */
    private final float splintPerTick;
    /**
     * The same limit is passed to both canSplint and applySplint, so the target check and the step
     * agree on when a limb is full.
     */
    private final float rigCap;

    public SplintKitItem(int charges, float splintPerTick, float rigCap) {
        // The charge count becomes the stack's damage budget, and each step below spends one point
        // of it.
        super(new Item.Properties().m_41503_(charges));
        this.splintPerTick = splintPerTick;
        this.rigCap = rigCap;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server checks these conditions; the client always starts the hold, and the
        // server's tick checks end it when there is nothing to do.
        if (!level.m_5776_()) {
            if (FirstAid.isRobot(player)) return InteractionResultHolder.m_19100_(stack);
            LimbHealthData limbs = PlayerLimbState.get(player);
            if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) return InteractionResultHolder.m_19100_(stack);
            if (findTarget(limbs, player) == null) return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (FirstAid.isRobot(player)) { player.m_5810_(); return; }
        // The use duration is constant, so this counts up from the start of the hold; for example,
        // remaining 71998 gives elapsed 2, and 2 % 2 == 0 runs a step.
        int elapsed = m_8105_(stack) - remainingUseDuration;
        if (elapsed % TICK_INTERVAL != 0) return;

        LimbHealthData limbs = PlayerLimbState.get(player);
        // These checks are repeated on every step because the limb state can change during the
        // hold; once no limb is left under the cap, the hold stops.
        if (limbs.isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) { player.m_5810_(); return; }
        LimbType target = findTarget(limbs, player);
        if (target == null) { player.m_5810_(); return; }

        limbs.applySplint(target, splintPerTick, rigCap);
        PlayerLimbState.set(player, limbs);
        // The packet carries the treated limb's ordinal, whereas PlayerRaceState.apply sends -1
        // with its limb sync.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PlayerLimbSyncPacket(limbs.toNbt(), target.ordinal()));
        stack.m_41622_(1, player, p -> p.m_21190_(p.m_7655_()));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * Returns the first PRIORITY limb that is not mechanical and can still take a splint, or null
     * if none can. For example, a full head and a splintable chest give CHEST. Both callers treat
     * null as the reason to fail or to stop.
     */
    private LimbType findTarget(LimbHealthData limbs, LivingEntity patient) {
        for (LimbType lt : PRIORITY) {
            if (!FirstAid.isMechanicalLimb(patient, lt) && limbs.canSplint(lt, rigCap)) return lt;
        }
        return null;
    }
}
