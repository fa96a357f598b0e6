/*
 * Two tests share one server that is started once. The first scripts a claim, TNT the owner places
 * on the claim and a stranger lights, and the stranger's own TNT lit on open stone far away, then
 * ticks until the open blast clears its block. The second demolishes a column of stone in the race
 * limbo dimension and ticks until debris lands round it.
 */
package com.alvidor.ruin;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.limbo.RaceLimbo;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TNT a stranger lights on a beacon's land takes none of its blocks and wrecks them into phantoms; off claimed land it leaves a hole. */
class TntBlastTest {

    /**
     * Both tests use this server, and each works in its own area, so their order does not change
     * the results.
     */
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
    }

    @Test
    void tntWrecksClaimedLandAndHolesOpenLand() throws Exception {
        // The stranger selects 2 to place his TNT at 64, -65, 0 and 1 to light it one block above.
        // Before that, he lights the owner's TNT on the claim in the same script.
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Owner", "join Stranger",
                "fill -2 -65 -2 16 -65 16 minecraft:stone", "fill 60 -65 -4 68 -65 4 minecraft:stone",
                "give Owner alvidor:city_beacon", "select Owner 1", "use Owner 0 -65 0",
                "give Owner minecraft:tnt", "use Owner 12 -65 12", "give Stranger minecraft:flint_and_steel", "use Stranger 12 -64 12",
                "give Stranger minecraft:tnt", "select Stranger 2", "use Stranger 64 -65 0", "select Stranger 1", "use Stranger 64 -64 0"))));
        ServerLevel level = h.server().m_129783_();
        BlockPos claimed = new BlockPos(12, -65, 12), open = new BlockPos(64, -65, 0);
        // The test waits only on the open blast, for at most a minute of real time.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!level.m_8055_(open).m_60795_() && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(level.m_8055_(open).m_60795_(), "a hole off claimed land");
        // On claimed land the stone under the TNT ends as a phantom rather than air.
        assertSame(RuinBlocks.PHANTOM.get(), level.m_8055_(claimed).m_60734_());
    }

    /** Rubble blown out of a blast in another dimension lands in that dimension, round the crater. */
    @Test
    void debrisLandsInTheBlastsOwnLevel() throws Exception {
        ServerLevel limbo = h.server().m_129880_(RaceLimbo.DIMENSION);
        BlockPos at = new BlockPos(400, 64, 400);
        // The floor round the point gives debris somewhere to land, and the rubble check scans the
        // same 14-block reach at the floor's height.
        TestHost.floor(limbo, at, 14);
        // Each of eight stacked stone blocks is set and then demolished at once, the blast centred
        // on that block.
        for (int i = 0; i < 8; i++) {
            BlockPos p = at.m_7918_(0, i, 0);
            limbo.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            Ruin.demolish(limbo, p, Vec3.m_82512_(p));
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (!rubble(limbo, at) && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(rubble(limbo, at), "rubble round the crater in the blast's own level");
    }

    /**
     * Scans a 29 by 29 square, from -14 to 14 on x and z, at the given height for any DebrisBlock,
     * and returns on the first one found.
     */
    private static boolean rubble(ServerLevel level, BlockPos at) {
        for (int x = -14; x <= 14; x++)
            for (int z = -14; z <= 14; z++)
                if (level.m_8055_(at.m_7918_(x, 0, z)).m_60734_() instanceof DebrisBlock) return true;
        return false;
    }
}
