package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Ровно один житель на слот.
 *
 * Тест сам ставит два тела в один слот: {@link PatrolSim#reconcileSlotBody}
 * обязана лишнее тело убрать, а владельца слота оставить.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SlotDuplicateGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void secondBodyInSlotIsRemoved(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Дом уникален на тест: в имени абсолютная позиция структуры.
        String home = "city:SlotDupeTest" + h.m_177449_(BlockPos.f_121853_).m_121878_();
        int slot = 305;

        // Двое жителей одного дома стоят в одном слоте.
        KenshiMobBase first = resident(h, home, 1);
        // Residents stand at x=1, 3 and 5, so no two bodies overlap and neither can push the
        // other.
        KenshiMobBase second = resident(h, home, 3);

        PatrolSim sim = PatrolSim.get(level);
        // The claim has to come before any reconcile. Otherwise the first body to reconcile could
        // take the slot itself, and the test would not show which body is legitimate.
        sim.claimSlot(home, slot, first.m_20148_());      // законный — первый

        // Владелец слота остаётся на месте.
        h.m_246336_(sim.reconcileSlotBody(level, first),
                "законный житель убран");

        // «второй» — лишний. Он стоит в слоте, которым владеет первый.
        h.m_277053_(sim.reconcileSlotBody(level, second),
                "лишнее тело в занятом слоте осталось");
        // Both halves are needed: removing the owner as well would still satisfy the first half.
        h.m_246336_(second.m_213877_() && first.m_6084_(),
                "убран не тот: первый жив=" + first.m_6084_());

        // Это не «убираем всех двойников»: сам становится владельцем, когда законный исчезнет.
        KenshiMobBase third = resident(h, home, 5);
        // The owner is discarded without dying, so the slot keeps a claim whose owner no longer
        // exists in the world.
        first.m_146870_();
        h.m_246336_(sim.reconcileSlotBody(level, third),
                "единственный живой житель слота убран");
        // Reconcile must hand the slot to the surviving body, not just leave it alone.
        h.m_246336_(third.m_20148_().equals(sim.slotOwner(home, slot)),
                "слот не перешёл к живому жильцу");
        // The test cleans up its own bodies so later tests in this level do not meet them.
        third.m_146870_();
        h.m_177412_();
    }

    private static KenshiMobBase resident(GameTestHelper h, String home, int x) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "не удалось создать жителя");
        var p = h.m_177449_(new BlockPos(x, 1, 1));   // любые свободные клетки
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
        h.m_177100_().m_7967_(m);
        m.setFactionId(FactionId.HOLY_NATION);
        m.brain().setGuardHome(home);
        // This must equal slot in the test (305), or the residents would not share the claimed
        // slot.
        m.brain().setGuardSlot(305);
        // AI выключен на время теста.
        m.suspendAi(AiSuspension.Reason.SHOWCASE);
        return m;
    }
}
