package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadVault;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Сейф смерти: погибшего бойца отрядный снимок не воскрешает, а исчезнувший
 * без смерти боец восстанавливается.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SquadVaultDeathGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * The 200-tick limit has to cover the 80-tick wait before the checks run.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void deadMemberIsNotResurrected(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Отряд со случайным владельцем.
        UUID owner = UUID.randomUUID();
        Squad squad = new Squad(UUID.randomUUID(), "vault_test");
        squad.setCategory(Squad.Category.CITY);
        // The squad is registered under the random owner and is cleared again at the end of the
        // delayed block.
        PlayerSquadData.get(level).addSquad(owner, squad);

        // Два бойца отряда: один погибнет, другой исчезнет без смерти.
        KenshiMobBase dead = member(h, 2, 2, owner, squad);
        KenshiMobBase lost = member(h, 5, 2, owner, squad);
        UUID deadId = dead.m_20148_();
        UUID lostId = lost.m_20148_();

        // Проход сейфа до потерь.
        SquadVault.tick(level.m_7654_().m_129783_());

        dead.setSquadId(null);
        dead.m_6074_();
        // lost is removed without dying and keeps its squad id. The control check expects the
        // vault to restore it.
        lost.m_146870_();

        h.m_177306_(80L, () -> {
            try {
            // Тело ещё лежит в мире и не должно подменяться снимком.
            SquadVault.tick(level.m_7654_().m_129783_());
            h.m_246336_(level.m_8791_(deadId) == dead,
                    "лежащий труп подменён снимком");

            // Тело убрано как убитое.
            dead.m_142687_(Entity.RemovalReason.KILLED);
            // The failure message dumps death state to show why the body was still in the world.
            h.m_246336_(dead.m_213877_(),
                    "погибший ещё в мире — стенд не дождался смерти: умирает "
                            + dead.m_21224_() + ", deathTime " + dead.f_20919_
                            + ", конечности " + (dead.getLimbs().isDead()
                            || dead.getLimbs().isBloodExsanguinated())
                            + ", в мире " + (level.m_8791_(deadId) != null)
                            + ", noAi " + dead.m_21525_());
            // Несколько проходов сейфа после смерти.
            for (int i = 0; i < 3; i++) SquadVault.tick(level.m_7654_().m_129783_());
            // Three vault passes after death must not bring the dead member back from the earlier
            // snapshot.
            h.m_246336_(level.m_8791_(deadId) == null,
                    "погибший боец воскрешён из снимка");
            // The dead member's UUID must also be gone from the squad's member list.
            h.m_277053_(squad.getMembers().contains(deadId),
                    "погибший остался в списке отряда");

            // Контроль: исчезнувший без смерти боец возвращается.
            h.m_246336_(level.m_8791_(lostId) != null,
                    "контроль: исчезнувший без смерти боец не восстановлен"
                            + " — сейф не работает вовсе");
            } finally {
            Entity back = level.m_8791_(lostId);

            // The restored copies (and a body still lying there) are discarded and the squads are
            // cleared, so nothing is left behind for later tests.
            if (back != null) back.m_146870_();
            Entity body = level.m_8791_(deadId);
            if (body != null) body.m_146870_();
            PlayerSquadData.get(level).getSquads(owner).clear();
            }
            h.m_177412_();
        });
    }

    private static KenshiMobBase member(GameTestHelper h, int x, int z,
                                        UUID owner, Squad squad) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "не удалось создать бойца");
        // The position is relative to the test structure. Adding 0.5 centers the mob on the block,
        // for example x 2 becomes 2.5.
        BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
        mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        mob.setOwnerUUID(owner);
        mob.setSquadId(squad.getId());
        mob.m_21530_();
        mob.setSimEphemeral(false);
        level.m_7967_(mob);
        squad.getMembers().add(mob.m_20148_());
        return mob;
    }
}
