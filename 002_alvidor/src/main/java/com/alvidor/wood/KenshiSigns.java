/*
 * Sign block and block entity classes shared by every wood kind. Standing and wall signs create
 * SignBE, which is built with the block entity type KenshiBlockEntities.SIGN. Ceiling and wall
 * hanging signs create HangingBE, which reports KenshiBlockEntities.HANGING_SIGN as its type. Each
 * block receives its WoodType from its KWood kind, so one class serves all five kinds.
 */
package com.alvidor.wood;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;

public final class KenshiSigns {
    /**
     * Holds only nested classes and is never instantiated.
     */
    private KenshiSigns() {}

    /**
     * Both Standing and Wall create this, so the SIGN block entity type must accept every standing
     * and wall sign block.
     */
    public static class SignBE extends SignBlockEntity {
        public SignBE(BlockPos pos, BlockState state) {
            super(KenshiBlockEntities.SIGN.get(), pos, state);
        }
    }

    /**
     * Built through the two-argument superclass constructor, so the mod's type is returned by
     * overriding m_58903_ instead of being passed in.
     */
    public static class HangingBE extends HangingSignBlockEntity {
        public HangingBE(BlockPos pos, BlockState state) { super(pos, state); }
        @Override
        public BlockEntityType<?> m_58903_() { return KenshiBlockEntities.HANGING_SIGN.get(); }
    }

    public static class Standing extends StandingSignBlock {
        public Standing(BlockBehaviour.Properties p, WoodType t) { super(p, t); }
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBE(pos, state); }
    }

    public static class Wall extends WallSignBlock {
        public Wall(BlockBehaviour.Properties p, WoodType t) { super(p, t); }
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBE(pos, state); }
    }

    public static class Hanging extends CeilingHangingSignBlock {
        public Hanging(BlockBehaviour.Properties p, WoodType t) { super(p, t); }
        /**
         * Hanging and WallHanging share HangingBE, just as Standing and Wall share SignBE.
         */
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new HangingBE(pos, state); }
    }

    public static class WallHanging extends WallHangingSignBlock {
        public WallHanging(BlockBehaviour.Properties p, WoodType t) { super(p, t); }
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new HangingBE(pos, state); }
    }
}
