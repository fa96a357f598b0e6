/*
 * A client host builds a floor and a stone wall along z 3, gives two signs, and aims the use key
 * first at the wall face and then at the floor. The server level then confirms the wall sign's
 * facing and its block entity. Breaking the wall and the floor sign must empty both positions and
 * leave two sign items in the level.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** In single player, the use key hangs a wood sign on a wall, facing out of it and holding the mod's sign block entity, and stands one on a floor; the wall sign drops its item when its wall is cut. */
class SignPlacingTest {

    @Test
    void aSignHangsOnAWallAndStandsOnAFloor() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // Looking at z 3 from inside hits the wall's near face, so the sign goes at z 2. Looking
        // down at 1.5 hits the floor block at 0 -65 1, so the standing sign goes at 0 -64 1.
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "fill -5 -64 3 5 -62 3 minecraft:stone",
                "tp Player 0.5 -64 0.5", "give Player alvidor:dustwood_sign 2", "look 0.5 -62.5 3", "press key.use",
                "look 0.5 -65 1.5", "press key.use");
        ServerLevel level = client.serverPlayer().m_284548_();
        BlockPos wallSign = new BlockPos(0, -63, 2);
        assertEquals(Direction.NORTH, level.m_8055_(wallSign).m_61143_(WallSignBlock.f_58064_));
        assertInstanceOf(KenshiSigns.SignBE.class, level.m_7702_(wallSign));
        // The wall block behind the sign is hit to remove its support, while the standing sign is
        // hit directly. The returned output serves as the failure message.
        String out = TestHost.lines(client, buf, "hit Player 0 -63 3", "hit Player 0 -64 1");
        assertTrue(level.m_8055_(wallSign).m_60795_(), out);
        assertTrue(level.m_8055_(new BlockPos(0, -64, 1)).m_60795_(), out);
        // Adds up the matching dropped stacks across every entity in the level, so the total must
        // reach 2 however the drops are split.
        int signs = 0;
        for (Entity e : level.m_8583_())
            if (e instanceof ItemEntity drop && ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_()).toString().equals("alvidor:dustwood_sign")) signs += drop.m_32055_().m_41613_();
        assertEquals(2, signs, out);
    }
}
