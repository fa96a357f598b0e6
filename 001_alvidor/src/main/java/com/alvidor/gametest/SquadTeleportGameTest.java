package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadTeleport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Постановка бойца телепортом — не в стену, не на крышу и не над лавой;
 * при сомнении {@link SquadTeleport#spotNear} ставит бойца у хозяина.
 *
 * Геометрия — тоннель 9 блоков вдоль X (x=0..8): пол y=1, стены z=3 и z=5
 * на y=2..3, потолок y=4, над потолком воздух. Хозяин стоит в x=1, z=4, y=2.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SquadTeleportGameTest {

    private static final String PLATFORM = "gametest_platform";
    private static final int Z = 4;
    private static final int FLOOR = 1;     // y пола
    private static final int ROOF = 4;      // y потолка

    /** Тоннель вдоль X, пол и потолок на всём пути, стены на z=3 и z=5. */
    private static void tunnel(GameTestHelper h) {
        // x covers 0..8, which is 9 columns. z covers 3..5, where only z=4 is open and z=3 and z=5
        // are solid from the floor up to the roof.
        for (int x = 0; x <= 8; x++) {
            for (int z = 3; z <= 5; z++) {
                h.m_177245_(new BlockPos(x, FLOOR, z), Blocks.f_50069_);
                boolean wall = z != Z;
                h.m_177245_(new BlockPos(x, FLOOR + 1, z),
                        wall ? Blocks.f_50069_ : Blocks.f_50016_);
                h.m_177245_(new BlockPos(x, FLOOR + 2, z),
                        wall ? Blocks.f_50069_ : Blocks.f_50016_);
                h.m_177245_(new BlockPos(x, ROOF, z), Blocks.f_50069_);
                // Air over the roof makes the roof top a standable surface. That is the wrong spot
                // the tests try to lure spotNear into.
                h.m_177245_(new BlockPos(x, ROOF + 1, z), Blocks.f_50016_);
            }
        }
    }

    private static KenshiMobBase mob(GameTestHelper h) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "не удалось создать бойца");
        return m;
    }

    private static Vec3 owner(GameTestHelper h) {
        var p = h.m_177449_(new BlockPos(1, FLOOR + 1, Z));
        // The vector is the block centre with feet on the tunnel floor, at y=FLOOR+1.
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }

    /** Цель под крышей тоннеля — боец встаёт в тоннель, а не на крышу. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "squad_teleport", m_177042_ = 20)
    public static void landsInTunnelNotOnRoof(GameTestHelper h) {
        tunnel(h);

        var shaft = h.m_177449_(new BlockPos(5, FLOOR + 1, Z));
        var level = h.m_177100_();
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, shaft.m_123341_(), shaft.m_123343_());
        // This is a control. The heightmap has to report the air above the roof, not the tunnel.
        // If it pointed into the tunnel, a lookup that only checks the surface would pass too.
        h.m_277053_(top == shaft.m_123342_(),
                "контроль: верхний блок колонки и так в тоннеле (" + top + ") — стенд не мерит");

        double tx = shaft.m_123341_() + 0.5, tz = shaft.m_123343_() + 0.5;
        Vec3 at = SquadTeleport.spotNear(level, mob(h), tx, tz, owner(h));

        // Встал на полу тоннеля под целевой колонкой.
        h.m_246336_((int) at.f_82480_ == shaft.m_123342_()
                        && Math.floor(at.f_82479_) == shaft.m_123341_(),
                "боец поставлен не в тоннель рядом с хозяином, а в " + at);
        h.m_177412_();
    }

    /** Сбросили в колонку из цельного камня — встал у хозяина, не в стену. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "squad_teleport", m_177042_ = 20)
    public static void solidColumnFallsBackToOwner(GameTestHelper h) {
        tunnel(h);

        // z=3 — глухая стена.
        var pos = h.m_177449_(new BlockPos(5, FLOOR + 1, Z - 1));
        Vec3 own = owner(h);
        Vec3 at = SquadTeleport.spotNear(h.m_177100_(), mob(h),
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, own);

        // Exact equality is required: the fallback returns the owner vector unchanged, not a
        // nearby cell.
        h.m_246336_(at.equals(own),
                "боец поставлен в стену/на крышу: " + at + ", хозяин " + own);
        h.m_177412_();
    }

    /** Уступ в 1 блок допустим: боец встаёт на него. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "squad_teleport", m_177042_ = 20)
    public static void stepUpIsAllowed(GameTestHelper h) {
        tunnel(h);

        // Ступенька в x=5: потолок над ней снят, блок поверх пола.
        h.m_177245_(new BlockPos(5, ROOF, Z), Blocks.f_50016_);
        h.m_177245_(new BlockPos(5, ROOF + 1, Z), Blocks.f_50016_);
        h.m_177245_(new BlockPos(5, FLOOR + 1, Z), Blocks.f_50069_);    // сама ступенька

        var step = h.m_177449_(new BlockPos(5, FLOOR + 2, Z));
        Vec3 at = SquadTeleport.spotNear(h.m_177100_(), mob(h),
                step.m_123341_() + 0.5, step.m_123343_() + 0.5, owner(h));

        h.m_246336_((int) at.f_82480_ == step.m_123342_()
                        && Math.floor(at.f_82479_) == step.m_123341_(),
                "ступенька вверх отвергнута, боец поставлен в " + at);
        h.m_177412_();
    }

    /** Над лавой бойца не ставят. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "squad_teleport", m_177042_ = 20)
    public static void notOntoLava(GameTestHelper h) {
        tunnel(h);
        h.m_177245_(new BlockPos(5, FLOOR, Z), Blocks.f_49991_);

        var lava = h.m_177449_(new BlockPos(5, FLOOR + 1, Z));
        Vec3 at = SquadTeleport.spotNear(h.m_177100_(), mob(h),
                lava.m_123341_() + 0.5, lava.m_123343_() + 0.5, owner(h));

        // Both x and z are checked, so landing anywhere in the lava column fails, while landing
        // beside it passes.
        h.m_277053_(Math.floor(at.f_82479_) == lava.m_123341_() && Math.floor(at.f_82481_) == lava.m_123343_(),
                "боец поставлен над лавой: " + at);
        h.m_177412_();
    }
}
