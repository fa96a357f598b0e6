/*
 * Defines a rubble pile block holding one to four layers, each adding 2/16 of a block to both its
 * outline and collision shape. Each pile carries a DebrisBlockEntity that records which pieces
 * fell on it. A pile needs a sturdy top face beneath it, and it turns to air when that support
 * goes. Setting the pile in place starts a single countdown of LIFETIME ticks. When that countdown
 * ends, or when a player right-clicks the pile on the server, crumble removes the whole pile
 * without drops.
 */
package com.alvidor.ruin;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A heap of rubble, up to {@link #MAX_LAYERS} deep.
 *
 * <p>{@link Debris} sets it when a thrown piece's flight clock has run out; it crumbles by
 * itself after {@link #LIFETIME} ticks.
 */
public class DebrisBlock extends BaseEntityBlock {

    /**
     * Bounds the LAYERS range and the SHAPES table. It is also the limit that Debris.roomInPile
     * and DebrisBlockEntity.addPiece check before adding more.
     */
    public static final int MAX_LAYERS = 4;
    public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, MAX_LAYERS);
    /** 5 minutes, in ticks. */
    public static final int LIFETIME = 6000;

    /**
     * Indexed directly by the layer count, so slot 0 stays null and is never read, since LAYERS
     * starts at 1. For example, 3 layers gives a 16×6×16 box, 6/16 of a block tall.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[MAX_LAYERS + 1];
    static {
        for (int l = 1; l <= MAX_LAYERS; l++)
            SHAPES[l] = SrgSafeVanilla.blockBox(0, 0, 0, 16, 2 * l, 16);
    }

    public DebrisBlock(BlockBehaviour.Properties props) {
        super(props);
        // A new pile starts at one layer. Debris.land sets this default state and then raises
        // LAYERS one step per later piece.
        m_49959_(this.f_49792_.m_61090_().m_61124_(LAYERS, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LAYERS);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DebrisBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline uses the same per-layer box as collision, so what is drawn as selectable
        // matches what stops movement.
        return SHAPES[state.m_61143_(LAYERS)];
    }

    // Collision matches the visible pile: 2/16 of a block per layer.
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.m_61143_(LAYERS)];
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Debris.landing and Debris.land check this before placing a fresh pile, so a pile is only
        // set where it can survive.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState adjacent,
                               LevelAccessor level, BlockPos pos, BlockPos adjacentPos) {
        // Pull the pile off a floor that was cut away.
        return dir == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, dir, adjacent, level, pos, adjacentPos);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // The countdown is scheduled only when the old state was not this block. Adding a layer
        // keeps the first timer, so a pile set at tick 1000 crumbles at 7000 however many pieces
        // land later.
        if (!old.m_60713_(this)) level.m_186460_(pos, this, LIFETIME);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled tick removes every layer at once, not one layer at a time.
        crumble(level, pos);
    }

    // Right-click clears the pile, without drops.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // The client only reports success. The server does the removal and returns CONSUME.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        crumble(level, pos);
        return InteractionResult.CONSUME;
    }

    /** Removes the whole pile, with break particles of its first piece. */
    static void crumble(Level level, BlockPos pos) {
        // Falls back to a fixed state when the block entity is missing or of another type, so the
        // particle event always has a state id.
        BlockState piece = level.m_7702_(pos) instanceof DebrisBlockEntity be
                ? be.firstPiece() : Blocks.f_49994_.m_49966_();
        level.m_46796_(2001, pos, Block.m_49956_(piece)); // block-break particles of the piece
        level.m_7471_(pos, false);                        // no drop
    }
}
