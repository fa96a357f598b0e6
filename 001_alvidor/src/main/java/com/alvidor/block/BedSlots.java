package com.alvidor.block;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * Helpers for bed slots.
 *
 * <p>{@code occupied} reads the {@code OCCUPIED} block state and falls back to a scan for
 * entities sleeping on either half of the bed.
 */
public final class BedSlots {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private BedSlots() {}

    /** Resolves to the head half of the bed containing {@code anyHalf}, or null if it is not a bed. */
    @Nullable
    public static BlockPos head(Level level, BlockPos anyHalf) {
        BlockState st = level.m_8055_(anyHalf);
        // A state lacking either the bed-part or the facing property counts as not a bed. This
        // also keeps the two property reads below from failing on other blocks.
        if (!st.m_61138_(BlockStateProperties.f_61391_) || !st.m_61138_(HorizontalDirectionalBlock.f_54117_)) {
            return null;
        }
        Direction facing = st.m_61143_(HorizontalDirectionalBlock.f_54117_);
        // A head half resolves to itself. A foot half resolves to its neighbour in the facing
        // direction.
        return st.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD
                ? anyHalf
                : anyHalf.m_121945_(facing);
    }

    /**
     * True while the bed is marked occupied by someone other than {@code except}, or while any
     * other living entity sleeps on either half of it.
     */
    public static boolean occupied(Level level, BlockPos anyHalf, @Nullable LivingEntity except) {
        BlockPos head = head(level, anyHalf);
        // Positions that are not a bed count as free.
        if (head == null) {
            return false;
        }
        BlockState st = level.m_8055_(head);
        Direction facing = st.m_61143_(HorizontalDirectionalBlock.f_54117_);
        BlockPos foot = head.m_121945_(facing.m_122424_());
        // The occupied flag is trusted only on a real BedBlock. It is ignored when the position
        // that except reports is this head, so a sleeper's own bed stays free for them.
        if (st.m_60734_() instanceof BedBlock && st.m_61143_(BedBlock.f_49441_)
                && (except == null || !Optional.of(head).equals(except.m_21257_()))) {
            return true;
        }
        // The box only bounds the search. An entity counts only if it is sleeping, is not except,
        // and reports exactly the head or the foot.
        return !level.m_6443_(LivingEntity.class, new AABB(head).m_82367_(new AABB(foot)).m_82400_(1),
            e -> e != except && e.m_5803_()
                && Optional.of(e).flatMap(LivingEntity::m_21257_).filter(p -> p.equals(head) || p.equals(foot)).isPresent()
        ).isEmpty();
    }
}
