package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Crazy trait ability — hurl a loose block at nearby enemies.
 *
 * AI:
 *   1. Once the cooldown has run out, every 10 ticks (with a 0.65 chance) while a
 *      living target is within 14 blocks, look for a throwable block in the 3×3
 *      area one block below the mob.
 *   2. If one is found, enter a 35-tick windup.
 *   3. After windup, spawn a FallingBlockEntity with a high outward velocity
 *      toward the target, removing the original block.
 */
public class BlockThrowGoal<T extends KenshiMobBase> extends Goal {

    /**
     * Ticks that must pass between uses; counted down only while the start check runs, and
     * restored to this value whenever the goal ends.
     */
    private static final int COOLDOWN = 60;
    private static final int WINDUP   = 35;

    private final T mob;
    private int cooldown = COOLDOWN;
    private int windupTimer = 0;
    private BlockPos targetBlock = null;
    private BlockState storedState = null;

    public BlockThrowGoal(T mob) {
        this.mob = mob;
        // MOVE and LOOK are claimed so other goals using either flag cannot run during the windup.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The countdown runs before the 10-tick gate, so it drains on every call. Once it is at or
        // below zero it keeps decreasing and passes every later check until the goal ends.
        if (--cooldown > 0) return false;
        if (mob.f_19797_ % 10 != 0) return false;

        LivingEntity tgt = mob.m_5448_();
        if (tgt == null || !tgt.m_6084_()) return false;
        if (mob.m_20270_(tgt) > 14.0) return false;

        // A roll above 0.65 skips this check, so about 65% of otherwise eligible checks go ahead.
        if (mob.getRng().m_188501_() > 0.65F) return false;

        targetBlock = findThrowableBlock();
        return targetBlock != null;
    }

    @Override
    public boolean m_8045_() {
        return windupTimer > 0;
    }

    @Override
    public void m_8056_() {
        // The block state is read once, here. The windup throws this stored state even if the
        // block changes during the 35 ticks.
        storedState = mob.m_9236_().m_8055_(targetBlock);
        windupTimer = WINDUP;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null) mob.m_21563_().m_24960_(tgt, 30f, 30f);

        // This is true only before the first decrement, so the windup sound plays once per throw.
        if (windupTimer == WINDUP) {
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12447_, mob.m_5720_(), 1.5F, 0.5F);
        }

        windupTimer--;
        if (windupTimer > 0) return;

        LivingEntity target = mob.m_5448_();
        // If the target is gone at release, nothing is thrown. windupTimer is already 0, so the
        // goal simply ends.
        if (target == null || targetBlock == null || storedState == null) return;

        // Spawn a falling block debris projectile.
        FallingBlockEntity falling = FallingBlockEntity.m_201971_(mob.m_9236_(), targetBlock, storedState);
        falling.f_31943_ = false;
        falling.m_149656_(6.0F, 12);

        // Override position to throw from head height.
        double throwY = mob.m_20186_() + mob.m_20206_() * 0.6;
        falling.m_6027_(mob.m_20185_(), throwY, mob.m_20189_());

        // High arc: direction to target + upward bias.
        Vec3 from = new Vec3(mob.m_20185_(), throwY, mob.m_20189_());
        Vec3 to = target.m_146892_();
        Vec3 dir = to.m_82546_(from).m_82541_();
        double spd = 1.3;
        // Example: a target level with the throw point and due east gives dir (1,0,0), so the
        // velocity is (1.3, 0.5, 0). The extra 0.5 lifts every throw.
        falling.m_20334_(dir.f_82479_ * spd, dir.f_82480_ * spd + 0.5, dir.f_82481_ * spd);
        falling.f_19864_ = true;

        mob.m_9236_().m_7967_(falling);
        mob.m_9236_().m_5594_(null, mob.m_20183_(),
                SoundEvents.f_12442_, mob.m_5720_(), 1.2F, 0.8F);
    }

    @Override
    public void m_8041_() {
        // Every end, including an interrupted windup, clears the chosen block and restarts the
        // full 60-tick cooldown.
        windupTimer = 0; cooldown = COOLDOWN; targetBlock = null; storedState = null;
    }

    // ---- helpers -----------------------------------------------------

    private BlockPos findThrowableBlock() {
        // Scans rows by z on the outside and x on the inside, returning the first match. Ties go
        // to the (-1,-1) corner, and the result is null if none of the nine blocks qualify.
        BlockPos base = mob.m_20183_();
        // Check the 3×3 area at feet-1.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                BlockPos below = base.m_7918_(dx, -1, dz);
                BlockState belowState = mob.m_9236_().m_8055_(below);
                if (isThrowable(below, belowState)) return below;
            }
        }
        return null;
    }

    private boolean isThrowable(BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;
        Block block = state.m_60734_();
        // Don't throw bedrock.
        if (block == Blocks.f_50752_) return false;
        // Negative hardness fails the range check, so blocks that report no breaking hardness are
        // never picked, not just bedrock.
        float hardness = state.m_60800_(mob.m_9236_(), pos);
        // Only throw blocks with hardness in a "light throwable" range (dirt/gravel/wood).
        return hardness >= 0.0F && hardness <= 4.0F; // dirt≈0.5, gravel≈0.6, wood≈2, stone≈1.5
    }
}
