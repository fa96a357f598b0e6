package com.alvidor.block.turret;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Turrets: a turret placed near a player ticks with the level: an NPC faction's automated turret hands over to its manned twin. */
class TurretTickTest {

    @Test
    void placedTurretTicksWithTheLevel() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos pos = h.join("Alice").m_20183_().m_7918_(3, 0, 0);
        level.m_46597_(pos, KenshiBlocks.turret(TurretType.HARPOON_AUTO).m_49966_());
        ((TurretBlockEntity) level.m_7702_(pos)).setOwnerFaction(FactionId.HOLY_NATION);
        h.tick();
        assertSame(KenshiBlocks.turret(TurretType.HARPOON), level.m_8055_(pos).m_60734_());
    }
}
