package com.alvidor.gametest;

import com.alvidor.block.ChoppedCrownDecay;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ChoppedCrownGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Срубили ствол — вечная листва над ним перестаёт быть вечной. Если же рядом с кроной
     * стоит каменный блок (реликт), крона после сруба остаётся вечной.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void choppedLogReleasesCrownButNotRelict(GameTestHelper h) {
        ServerLevel l = h.m_177100_();
        // Leaves with this property set to true are the persistent crown that release is expected
        // to clear.
        BlockState leaf = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        BlockPos log = h.m_177449_(new BlockPos(2, 3, 2));
        // ствол и два блока вечной листвы над ним
        l.m_7731_(log, Blocks.f_49999_.m_49966_(), 3);
        l.m_7731_(log.m_7494_(), leaf, 3);
        l.m_7731_(log.m_6630_(2), leaf, 3);

        // ствол срублен, листва наверху ещё висит
        l.m_7731_(log, Blocks.f_50016_.m_49966_(), 3);
        ChoppedCrownDecay.release(l, log);
        // The leaf two blocks up is checked, so release must reach past the block touching the
        // log.
        h.m_277053_(l.m_8055_(log.m_6630_(2)).m_61143_(LeavesBlock.f_54419_),
                "крона срубленного дерева осталась вечной");

        // второе дерево: рядом с кроной каменный блок — реликт, крона должна остаться вечной
        BlockPos log2 = h.m_177449_(new BlockPos(5, 3, 2));
        l.m_7731_(log2, Blocks.f_49999_.m_49966_(), 3);
        l.m_7731_(log2.m_7494_(), leaf, 3);
        // The block sits beside the leaf, not the log, so the crown's own neighbour keeps it
        // persistent.
        l.m_7731_(log2.m_7494_().m_122029_(), Blocks.f_152497_.m_49966_(), 3);
        l.m_7731_(log2, Blocks.f_50016_.m_49966_(), 3);
        ChoppedCrownDecay.release(l, log2);
        h.m_246336_(l.m_8055_(log2.m_7494_()).m_61143_(LeavesBlock.f_54419_),
                "крона на каменном скелете (реликт) потеряла вечность");

        // уборка после себя
        for (BlockPos p : new BlockPos[]{log.m_7494_(), log.m_6630_(2), log2.m_7494_(), log2.m_7494_().m_122029_()}) {
            l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        h.m_177412_();
    }
}
