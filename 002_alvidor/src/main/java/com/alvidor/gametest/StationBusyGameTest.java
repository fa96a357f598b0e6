/*
 * Game tests for station claims, frame placement and cages. Each test builds its own station or
 * cage at a position relative to the test structure, then sets up a claim or an entity. It checks
 * the result through StationOperators, MultiblockFrameBlock.fits or CageBlockEntity.imprison and
 * either fails with a message or succeeds. The tests share no state, and the station helper is
 * used only by the two claim tests.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MountFrame;
import com.alvidor.block.MultiblockFrameBlock;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationOperators;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Бронь станка: живой приручённый не бронирует станок вечно, призрак — не бронирует вовсе. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class StationBusyGameTest {

    /**
     * Structure template named in every test annotation of this class.
     */
    private static final String PLATFORM = "gametest_platform";

    /** Инженерный стол лицом на север; во входные слоты положено сырьё его первого рецепта. */
    private static StationBlockEntity station(ServerLevel level, BlockPos pos) {
        // The station is placed facing north because the recipe inputs and the claim tests rely on
        // a fresh block entity created by this placement.
        level.m_7731_(pos, KenshiBlocks.STATIONS.get(StationType.ENGINEERING_BENCH).get()
                .m_49966_().m_61124_(StationBlock.FACING, Direction.NORTH), 3);
        // The cast assumes the placed block created a StationBlockEntity, and it throws
        // ClassCastException if it did not.
        var be = (StationBlockEntity) level.m_7702_(pos);
        StationRecipe r = be.type().recipes().get(0);
        int s = 0;
        // The slot index s grows by one per input entry, so inputs fill slots 0, 1, … in recipe
        // order; a two-input recipe fills slots 0 and 1 with the required counts.
        for (var in : r.in()) be.m_6836_(s++, new ItemStack(in.first(), in.count()));
        return be;
    }

    /** Бронь призрака (UUID, которого нет в мире) не мешает игроку встать за станок. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void staleClaimDoesNotBlockPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        // The relative position is turned into an absolute one inside the test structure before
        // the station is built.
        var be = station(level, helper.m_177449_(new BlockPos(1, 2, 1)));
        be.claim(UUID.randomUUID()); // призрак: сущности с таким UUID в мире нет

        // toggle is the player-side action, and operating then reports whether the player actually
        // ended up at the station's position.
        StationOperators.toggle(player, be);
        if (!StationOperators.operating(player, be.m_58899_()))
            helper.m_177284_("бронь призрака держит станок: игрок не встал за него");
        else helper.m_177412_();
    }

    /** Бронь живого, но не работающего за станком существа истекает: через 1300 тиков
     *  игрок может встать за станок. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 1500)
    public static void idleLiveClaimExpires(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        var be = station(level, helper.m_177449_(new BlockPos(1, 2, 1)));
        // A pig is spawned near the station and its UUID is claimed, so the claim belongs to an
        // entity that is alive but never works at the station.
        Pig pig = EntityType.f_20510_.m_20615_(level);
        pig.m_20219_(helper.m_177227_(new Vec3(3.0, 2.0, 3.0)));
        level.m_7967_(pig);
        be.claim(pig.m_20148_());

        // The check is deferred by 1300 ticks, inside the 1500-tick timeout, so the claim has time
        // to lapse before the player tries to toggle.
        helper.m_177306_(1300L, () -> {
            StationOperators.toggle(player, be);
            if (!StationOperators.operating(player, be.m_58899_()))
                helper.m_177284_("бронь живого, но не работающего за станком держится вечно");
            else helper.m_177412_();
        });
    }

    /** Живое существо в клетке каркаса не даёт поставить станок; пустые клетки подходят. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void entityInCellBlocksPlacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        BlockPos origin = helper.m_177449_(new BlockPos(2, 2, 2));
        StationType t = StationType.ENGINEERING_BENCH;
        // The second cell of the bench's frame is chosen, and MountFrame.cell turns its three
        // offsets into a world position from origin facing north.
        int[] c = t.cells[1];
        BlockPos cell = MountFrame.cell(origin, Direction.NORTH, c[0], c[1], c[2]);

        // The context simulates the player using the station item from the main hand at origin,
        // which is what fits checks against.
        var ctx = new BlockPlaceContext(player,
                InteractionHand.MAIN_HAND,
                new ItemStack(KenshiBlocks.STATIONS.get(t).get()),
                new BlockHitResult(origin.m_252807_(),
                        Direction.UP, origin.m_7495_(), false));
        // This first call is a control: with no entity present the cells must fit, so a later
        // refusal can only come from the pig.
        if (!MultiblockFrameBlock.fits(ctx, origin, t.cells, Direction.NORTH)) {
            helper.m_177284_("пустые клетки не подошли"); return;
        }
        Pig pig = EntityType.f_20510_.m_20615_(level);
        // The pig is centred horizontally in the cell (+0.5 on x and z) at the cell's floor
        // height, so it lies fully inside a frame cell.
        pig.m_6027_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5);
        level.m_7967_(pig);

        if (MultiblockFrameBlock.fits(ctx, origin, t.cells, Direction.NORTH))
            helper.m_177284_("станок встал бы на существо в клетке " + cell + ": оно замуровано в каркасе");
        else helper.m_177412_();
    }

    /** Клетка в воздухе: посаженный в неё получает опору под клеткой и сброшенную
     *  дальность падения. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void cageWithoutFloorGetsFloor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        BlockPos p = helper.m_177449_(new BlockPos(2, 6, 2)); // воздух, без опоры
        // Both halves are placed, lower at p and upper above it, so the cage is complete before
        // its block entity is read.
        level.m_7731_(p, KenshiBlocks.CAGE.get().m_49966_(), 3);
        level.m_7731_(p.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER), 3);
        var cage = (CageBlockEntity) level.m_7702_(p);

        // Fall distance is set to 40 beforehand so a reset by imprison is observable, since a
        // value already at zero would pass trivially.
        player.f_19789_ = 40.0F;
        cage.imprison(player);
        // The first branch fails when the block under the cage gives no support, the second when
        // fall distance stays above zero after imprisoning.
        if (level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_())
            helper.m_177284_("посаженный над пустотой: под клеткой нет опоры, он будет падать");
        else if (player.f_19789_ > 0.0F)
            helper.m_177284_("дальность падения не сброшена: " + player.f_19789_);
        else helper.m_177412_();
    }
}
