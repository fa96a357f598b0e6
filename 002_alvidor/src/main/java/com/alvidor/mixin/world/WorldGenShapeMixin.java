/*
 * After a successful WorldGenRegion.setBlock during generation, marks the position in its chunk
 * via m_8113_ whenever the placed block is a CrossCollisionBlock, WallBlock, FenceGateBlock or
 * StairBlock. Other blocks and failed placements leave the chunk unmarked.
 */
package com.alvidor.mixin.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * После успешной установки при генерации заборов, стен, калиток и ступеней помечает позицию
 * в чанке для последующей доводки формы по соседям.
 */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenShapeMixin {

    /**
     * Hooking at RETURN lets the placement result decide whether anything is marked.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void alvidor$shapeLater(BlockPos pos, BlockState state, int flags, int recursion,
            CallbackInfoReturnable<Boolean> cir) {
        // A false result means no block was placed, so there is no shape to adjust.
        if (!cir.getReturnValueZ()) return;
        Block b = state.m_60734_();
        // The checks use instanceof, so subclasses of these four block types are marked as well.
        if (!(b instanceof CrossCollisionBlock) && !(b instanceof WallBlock)
                && !(b instanceof FenceGateBlock) && !(b instanceof StairBlock)) return;
        ((WorldGenRegion) (Object) this).m_46865_(pos).m_8113_(pos);
    }
}
