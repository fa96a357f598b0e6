package com.alvidor.ruin;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Job 52: TNT a stranger lights on a beacon's land takes none of its blocks and wrecks them into phantoms; off claimed land it leaves a hole. */
class TntBlastTest {

    @Test
    void tntWrecksClaimedLandAndHolesOpenLand() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Owner", "join Stranger",
                "fill -2 -65 -2 16 -65 16 minecraft:stone", "fill 60 -65 -4 68 -65 4 minecraft:stone",
                "give Owner alvidor:city_beacon", "select Owner 1", "use Owner 0 -65 0",
                "give Owner minecraft:tnt", "use Owner 12 -65 12", "give Stranger minecraft:flint_and_steel", "use Stranger 12 -64 12",
                "give Stranger minecraft:tnt", "select Stranger 2", "use Stranger 64 -65 0", "select Stranger 1", "use Stranger 64 -64 0"))));
        ServerLevel level = h.server().m_129783_();
        BlockPos claimed = new BlockPos(12, -65, 12), open = new BlockPos(64, -65, 0);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!level.m_8055_(open).m_60795_() && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(level.m_8055_(open).m_60795_(), "a hole off claimed land");
        assertSame(RuinBlocks.PHANTOM.get(), level.m_8055_(claimed).m_60734_());
    }
}
