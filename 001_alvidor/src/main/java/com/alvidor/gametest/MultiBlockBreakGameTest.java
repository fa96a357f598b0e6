/*
 * Checks two-part blocks and bed occupancy. The door and repair-bed tests place both halves
 * directly and break the secondary half first, expecting the whole structure to vanish with no
 * item on the ground. They then re-place it and break the primary half, expecting exactly one
 * item. Drops are counted by summing stack sizes near the structure and are cleared afterwards.
 * The third test puts two mobs on one vanilla bed and expects only the first to sleep. All checks
 * run synchronously inside the test methods, well within the 40-tick limit.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Дверь и кровать из двух частей: какая бы часть ни сломалась, ломается вся
 * конструкция и выпадает ровно один предмет.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MultiBlockBreakGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void doorDropsOnceWhicheverPartBreaks(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos lower = h.m_177449_(new BlockPos(2, 2, 2));
        placeDoor(level, lower);

        // Breaking the upper half with drops enabled must also clear the lower half and must drop
        // nothing.
        level.m_46961_(lower.m_7494_(), true);
        h.m_246336_(level.m_8055_(lower).m_60795_() && level.m_8055_(lower.m_7494_()).m_60795_(),
                "верх двери сломан, а низ остался — двери по кусочку");
        // This zero check also guarantees that the later count of 1 comes only from breaking the
        // lower half, because items are not cleared in between.
        h.m_246336_(items(level, lower) == 0, "кусок без мастера уронил дверь: " + items(level, lower));

        // Re-placing restores both halves. The ground is still empty because the first break
        // dropped nothing.
        placeDoor(level, lower);
        level.m_46961_(lower, true);
        h.m_246336_(level.m_8055_(lower.m_7494_()).m_60795_(), "низ сломан, а верх остался");
        h.m_246336_(items(level, lower) == 1, "мастер двери уронил не одну дверь: " + items(level, lower));

        // Drops are removed so that they do not linger in the test area after success.
        clearItems(level, lower);
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void repairBedDropsOnceWhicheverHalfBreaks(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos foot = h.m_177449_(new BlockPos(2, 2, 2));
        placeBed(level, foot);

        // Сначала ломается голова кровати.
        level.m_46961_(foot.m_121945_(Direction.NORTH), true);
        h.m_246336_(level.m_8055_(foot).m_60795_(),
                "голова сломана, а нога осталась — кровать по кусочку");
        h.m_246336_(items(level, foot) == 0, "голова уронила кровать: " + items(level, foot));

        placeBed(level, foot);
        level.m_46961_(foot, true);
        h.m_246336_(level.m_8055_(foot.m_121945_(Direction.NORTH)).m_60795_(),
                "нога сломана, а голова осталась");
        h.m_246336_(items(level, foot) == 1, "нога уронила не одну кровать: " + items(level, foot));

        clearItems(level, foot);
        h.m_177412_();
    }

    /**
     * Двое мобов не ложатся на одну и ту же кровать.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void oneBedOneSleeper(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos foot = h.m_177449_(new BlockPos(2, 2, 2));
        BlockPos head = foot.m_121945_(Direction.NORTH);

        // A vanilla bed facing north; the repair bed is covered by the previous test.
        BlockState bed = Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.NORTH);
        level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
        level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);

        KenshiMobBase a = mob(h, foot);
        KenshiMobBase b = mob(h, head);
        // The finally block removes both mobs and both bed blocks even when an assertion throws,
        // so a failed run leaves no sleeper or bed behind.
        try {
            // Mob a is sent to sleep at the foot, yet its sleeping position must be the head
            // block, so occupancy is checked against the head.
            a.m_5802_(foot);
            h.m_246336_(a.m_5803_(), "первый моб не лёг — стенд не про то");
            h.m_246336_(a.m_21257_().map(head::equals).orElse(false),
                    "лёг не на голову кровати");

            // Mob b targets the head that a already holds and must stay awake.
            b.m_5802_(head);
            h.m_277053_(b.m_5803_(), "второй моб лёг на занятую кровать");
            h.m_177412_();
        } finally {
            a.m_146870_();
            b.m_146870_();
            level.m_7731_(foot, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static void placeDoor(ServerLevel level, BlockPos lower) {
        BlockState d = KenshiBlocks.KENSHI_DOOR.get().m_49966_();
        // Flag 3 sends a block update and notifies clients. Setting both halves directly skips
        // normal placement, so the two states must match by hand.
        level.m_7731_(lower, d.m_61124_(KenshiDoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(lower.m_7494_(), d.m_61124_(KenshiDoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
    }

    private static void placeBed(ServerLevel level, BlockPos foot) {
        BlockState b = KenshiBlocks.REPAIR_BED.get().m_49966_()
                .m_61124_(RepairBedBlock.f_54117_, Direction.NORTH);
        level.m_7731_(foot, b.m_61124_(RepairBedBlock.PART, BedPart.FOOT), 3);
        level.m_7731_(foot.m_121945_(Direction.NORTH), b.m_61124_(RepairBedBlock.PART, BedPart.HEAD), 3);
    }

    /** Сумма предметов на земле в радиусе 3 блоков от точки. */
    private static int items(ServerLevel level, BlockPos at) {
        // new AABB(at) is the single block's box, and inflating it by 3 on each side gives a 7x7x7
        // region. Stack sizes are summed, so one entity holding two items counts as 2.
        return level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(3.0)).stream()
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    private static void clearItems(ServerLevel level, BlockPos at) {
        level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(3.0)).forEach(Entity::m_146870_);
    }

    private static KenshiMobBase mob(GameTestHelper h, BlockPos at) {
        // The null check runs before moveTo dereferences the mob; a failed assertion throws and
        // ends the test first.
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "моб не создался");
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
        h.m_177100_().m_7967_(m);
        return m;
    }
}
