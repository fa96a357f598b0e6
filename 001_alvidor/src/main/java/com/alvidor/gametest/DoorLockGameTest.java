/*
 * Game tests for the mod's doors and gates. They check that a locked door blocks path planning and
 * cannot be opened by mobs, that a forced-open lock restores normal behaviour, that every door
 * variant is axe-mineable with a sane hardness, and that a fence gate inside a player's territory
 * opens only for that player's mobs. Each test builds its fixture with the shared placeDoor and
 * mobAt helpers, then checks conditions in order. It returns early where a missing block entity or
 * lock makes the later steps meaningless. A finally block removes whatever the test placed or
 * spawned.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.door.DoorInteractions;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.KenshiDoorBlockEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.lock.LockTier;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Двери с замками. Запертая дверь непроходима для планировщика пути и не
 * открывается мобами; выбитый замок возвращает дверь в обычное состояние.
 * Заодно — двери добываются топором.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DoorLockGameTest {

    /**
     * Structure template every test here runs on; the tests place their fixtures in separate
     * columns of it (x = 3, 5, 7).
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Writes both halves of the door explicitly: the lower half at the given position and the
     * upper half one block above it. Returns the lower position, which is where the tests look up
     * the door's block entity and read its state.
     */
    private static BlockPos placeDoor(GameTestHelper helper, BlockPos lower) {
        ServerLevel level = helper.m_177100_();
        KenshiDoorBlock door = KenshiBlocks.KENSHI_DOOR.get();
        level.m_7731_(lower, door.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(lower.m_7494_(), door.m_49966_()
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
        return lower;
    }

    /**
     * Creates a human mob centred on the block: the +0.5 offsets put it in the middle of the
     * block's x and z. It then runs spawn initialisation as a command spawn with no group data and
     * no tag, and adds the mob to the level. The caller owns the mob and must discard it.
     */
    private static KenshiMobBase mobAt(GameTestHelper helper, BlockPos at) {
        ServerLevel level = helper.m_177100_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(at),
                MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        return mob;
    }

    // ---- запертая дверь стоит, как стена ----

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "doors", m_177042_ = 80)
    public static void lockedDoorStopsMobs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos lower = helper.m_177449_(new BlockPos(3, 2, 3));
        // The mob stands two blocks in front of the door (z = 1 against the door's z = 3). It is
        // created before the try, so the finally block can always reach it.
        KenshiMobBase mob = mobAt(helper, helper.m_177449_(new BlockPos(3, 2, 1)));
        try {
            placeDoor(helper, lower);

            // Placing the door must have created its block entity. Without it there is nothing to
            // lock, so the test stops here.
            if (!(level.m_7702_(lower) instanceof KenshiDoorBlockEntity be)) {
                helper.m_177284_("дверь не встала"); return;
            }

            // 1. Без замка закрытая дверь твёрдая, но проходима для планировщика:
            //    мобы открывают её на ходу.
            BlockState closed = level.m_8055_(lower);
            if (closed.m_60812_(level, lower).m_83281_()) {
                helper.m_177284_("у закрытой двери нет коллизии — сквозь неё просто проходят");
            }
            if (!closed.m_60647_(level, lower, PathComputationType.LAND)) {
                helper.m_177284_("незапертая дверь непроходима для планировщика — жители не выйдут из дома");
            }

            // 2. Вешаем замок — и дверь становится непроходимой для планировщика.
            be.lockWith(LockTier.MEDIUM);
            if (!be.isLocked()) { helper.m_177284_("замок не встал"); return; }

            // The state is read again after locking instead of reusing closed, so any change the
            // lock makes to the block state is seen.
            if (level.m_8055_(lower).m_60647_(level, lower, PathComputationType.LAND)) {
                helper.m_177284_("запертая дверь считается проходимой — мобы строят путь сквозь замок");
            }

            // 3. Моб не может открыть запертую дверь.
            KenshiDoorBlock block = KenshiBlocks.KENSHI_DOOR.get();
            // After mobToggle is called with true, the door counts as opened if either the block
            // state's open property or the block entity's own open flag is set.
            block.mobToggle(level, lower, true, mob);
            if (level.m_8055_(lower).m_61143_(BlockStateProperties.f_61446_) || be.isOpen()) {
                helper.m_177284_("моб открыл запертую дверь");
            }

            helper.m_177412_();
        } finally {
            // Runs on every path, including the early returns, so a failed check leaves no door or
            // mob behind.
            level.m_7471_(lower.m_7494_(), false);
            level.m_7471_(lower, false);
            mob.m_146870_();
        }
    }

    // ---- выбитый замок возвращает всё как было ----

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "doors", m_177042_ = 80)
    public static void brokenLockOpensAgain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos lower = helper.m_177449_(new BlockPos(5, 2, 3));
        KenshiMobBase mob = mobAt(helper, helper.m_177449_(new BlockPos(5, 2, 1)));
        try {
            placeDoor(helper, lower);
            if (!(level.m_7702_(lower) instanceof KenshiDoorBlockEntity be)) {
                helper.m_177284_("дверь не встала"); return;
            }

            // Lock and then force-unlock straight away. The check below expects forceUnlock to
            // clear the locked flag completely.
            be.lockWith(LockTier.MEDIUM);
            be.forceUnlock();

            if (be.isLocked()) { helper.m_177284_("взломанный замок всё ещё считается запертым"); }

            // И мобу снова можно открыть — дверь вернулась в обычную жизнь.
            KenshiDoorBlock block = KenshiBlocks.KENSHI_DOOR.get();
            block.mobToggle(level, lower, true, mob);
            // Only the block state's open property is checked here, while the locked-door test
            // also checks the entity flag.
            if (!level.m_8055_(lower).m_61143_(BlockStateProperties.f_61446_)) {
                helper.m_177284_("после взлома дверь так и не открывается мобом");
            }
            helper.m_177412_();
        } finally {
            level.m_7471_(lower.m_7494_(), false);
            level.m_7471_(lower, false);
            mob.m_146870_();
        }
    }

    // ---- двери добываются топором ----

    /**
     * Все двери мода лежат в теге топора и имеют разумную прочность;
     * камень служит контролем для тега.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "doors", m_177042_ = 40)
    public static void doorsAreHarvestable(GameTestHelper helper) {
        // Each door is checked by its default state, because this test places no blocks in the
        // world.
        TagKey<Block> axe = BlockTags.f_144280_;

        // Pairs a readable name for the failure messages with the block under test.
        record D(String name, Block block) {}
        D[] doors = {
            new D("дверь",            KenshiBlocks.KENSHI_DOOR.get()),
            new D("ворота",           KenshiBlocks.KENSHI_BARN_DOOR.get()),
            new D("широкая дверь 3x2", KenshiBlocks.KENSHI_DOOR_3X2.get()),
            new D("широкая дверь 3x3", KenshiBlocks.KENSHI_DOOR_3X3.get()),
            new D("широкая дверь 4x2", KenshiBlocks.KENSHI_DOOR_4X2.get()),
            new D("широкая дверь 4x3", KenshiBlocks.KENSHI_DOOR_4X3.get()),
        };

        for (D d : doors) {
            BlockState state = d.block().m_49966_();
            if (!state.m_204336_(axe)) {
                helper.m_177284_(d.name() + " не в теге топора — рубится как голыми руками");
            }
            // Прочность блока должна быть положительной и не выше 10.
            float speed = state.m_60800_(helper.m_177100_(), BlockPos.f_121853_);
            if (speed <= 0 || speed > 10) {
                helper.m_177284_(d.name() + ": странная прочность " + speed);
            }
        }

        // И контроль: если камень вдруг окажется в теге топора, тест перестанет что-либо
        // различать и начнет говорить «всё хорошо» в любом случае.
        if (Blocks.f_50069_.m_49966_().m_204336_(axe)) {
            helper.m_177284_("контроль: камень оказался в теге топора");
        }
        helper.m_177412_();
    }

    // ---- чужое не для нас ----

    /**
     * Калитка вне чужих владений открыта всем мобам, а во дворе игрока — только
     * его бойцам.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "doors", m_177042_ = 60)
    public static void foreignGateStaysShut(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos gate = helper.m_177449_(new BlockPos(7, 2, 3));
        // A fresh random owner id, so no territory or mob in the level matches it before activate
        // is called.
        UUID owner = UUID.randomUUID();
        TerritoryData td = TerritoryData.get(level);

        // The stranger stands at z = 1 on the gate's outer side. hisOwn stands at z = 5, the same
        // cell as inside (gate z = 3, plus 2).
        KenshiMobBase stranger = mobAt(helper, helper.m_177449_(new BlockPos(7, 2, 1)));
        KenshiMobBase hisOwn   = mobAt(helper, helper.m_177449_(new BlockPos(7, 2, 5)));
        BlockPos inside = gate.m_7918_(0, 0, 2);
        try {
            // The gate is placed with its open property set to false, so each permission check
            // starts from a shut gate.
            level.m_7731_(gate, Blocks.f_50192_.m_49966_()
                    .m_61124_(FenceGateBlock.f_53341_, false), 3);

            // 1. Дикая калитка открыта для всех — иначе мобы никуда не пройдут.
            if (!DoorInteractions.mobMayOpenGate(level, gate, stranger)) {
                helper.m_177284_("дикая калитка закрыта для всех — так мобы вообще никуда не пройдут");
            }

            // 2. Во дворе хозяина калитка его людям открыта, а чужим — нет.
            td.activate(owner, inside);
            hisOwn.setOwnerUUID(owner);

            if (DoorInteractions.mobMayOpenGate(level, gate, stranger)) {
                helper.m_177284_("чужой моб открывает калитку во дворе игрока");
            }
            if (!DoorInteractions.mobMayOpenGate(level, gate, hisOwn)) {
                helper.m_177284_("боец хозяина не может открыть калитку собственного двора");
            }
            helper.m_177412_();
        } finally {
            // The territory is removed by the same position it was activated at, then the gate and
            // both mobs are cleared.
            td.deactivateAt(inside);
            level.m_7471_(gate, false);
            stranger.m_146870_();
            hisOwn.m_146870_();
        }
    }
}
