/*
 * Spawns a human test fighter at structure-relative coordinates, keeping the fractional part of x
 * and z so callers can stand it mid-block.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;

/** Спавн тестового бойца. */
final class GameTestMobs {

    private GameTestMobs() {}

    /** Спавн по координатам структуры. */
    static KenshiMobBase human(GameTestHelper h, double x, int y, double z) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        // Fails the test before a null entity is used.
        h.m_246336_(mob != null, "не удалось создать бойца — стенд не собрался");
        BlockPos abs = h.m_177449_(new BlockPos((int) Math.floor(x), y, (int) Math.floor(z)));
        // The floored block is converted to absolute, then the fraction is added back; for x 3.5,
        // block 3 is converted and 0.5 is added to its corner.
        mob.m_7678_(abs.m_123341_() + (x - Math.floor(x)), abs.m_123342_(), abs.m_123343_() + (z - Math.floor(z)),
                0.0f, 0.0f);
        mob.m_6518_(level, level.m_6436_(abs), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        return mob;
    }
}
