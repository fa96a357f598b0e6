/*
 * Shared fixtures for the siege tests: a Holy Nation raid campaign, the platform's surface point,
 * a pen, a placed onager and an armed faction fighter. Every helper is static and works on the
 * helper's own level.
 */
package com.alvidor.gametest;

import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.factions.FactionId;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;

/** Общие заготовки к испытаниям строя: место, загон, онагр и боец. */
final class WarStands {

    private WarStands() {
    }

    /** Набег Святой Нации на стенд с заданным обозом. */
    static Campaign raid(int ox, int oz, int tx, int ty, int tz, int radius,
            String key, @Nullable UUID player, Cargo cargo) {
        // The origin is placed at the target height ty, at ox and oz, and the campaign is built
        // with a final argument of 1.
        return new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, null,
                "HOLY_NATION", Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE,
                new Campaign.Origin("стенд", ox, ty, oz),
                new Campaign.Target("стенд", key, tx, ty, tz, radius, player, null),
                cargo, 1);
    }

    static BlockPos ground(GameTestHelper h) {
        // Высота поверхности над точкой (4, 1, 4) площадки.
        BlockPos base = h.m_177449_(new BlockPos(4, 1, 4));
        // With the MOTION_BLOCKING_NO_LEAVES heightmap, the returned y is the first position above
        // the highest motion-blocking block in that column, with leaves ignored.
        int y = h.m_177100_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                base.m_123341_(), base.m_123343_());
        return new BlockPos(base.m_123341_(), y, base.m_123343_());
    }

    static BlockPos pen(GameTestHelper h, int size) {
        var level = h.m_177100_();
        BlockPos o = Arenas.aboveGround(level, h.m_177449_(BlockPos.f_121853_),
                size, size);
        Arenas.arena(level, o, size, 0, true);
        return o;
    }

    static void onager(GameTestHelper h, BlockPos pos) {
        // The test fails at once with this message if placement returns false.
        h.m_246336_(SiegeEngineBlock.placeAt(h.m_177100_(), pos, CatapultTier.LIGHT,
                Direction.SOUTH, true), "машина не встала");
    }

    static KenshiMobBase body(ServerLevel level, int x, int y, int z) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        // The position is set before spawn finalisation and adding to the level, so both use the
        // block-centred spot.
        m.m_7678_(x + 0.5, y, z + 0.5, 0, 0);
        m.m_6518_(level, level.m_6436_(new BlockPos(x, y, z)),
                MobSpawnType.COMMAND, null, null);
        level.m_7967_(m);
        m.setFactionId(FactionId.HOLY_NATION);
        m.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(
                FactionId.HOLY_NATION, new Random(x * 31L + z)));
        return m;
    }
}
