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
 * Сейф отряда и смерть.
 *
 * {@code SquadVault} восстанавливает пропавших бойцов из снимков. Погибший боец
 * пропажей не считается и из снимка возвращаться не должен.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SquadVaultDeathGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Снимок снимается, пока оба бойца живы; затем один погибает, а другой
     * исчезает без смерти. Вернуться должен только второй.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void deadMemberIsNotResurrected(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        UUID owner = UUID.randomUUID();
        Squad squad = new Squad(UUID.randomUUID(), "vault_test");
        squad.setCategory(Squad.Category.CITY);
        PlayerSquadData.get(level).addSquad(owner, squad);

        KenshiMobBase dead = member(h, 2, 2, owner, squad);   // погибнет у нас на глазах
        KenshiMobBase lost = member(h, 5, 2, owner, squad);   // просто пропадёт
        var deadId = dead.m_20148_();
        var lostId = lost.m_20148_();

        // Сейф снимает снимок ещё «живыми» — как при штатной работе.
        SquadVault.tick(level.m_7654_().m_129783_());

        // Погибшего отвязываем от отряда и убиваем; второй исчезает без смерти.
        dead.setSquadId(null);
        dead.m_6074_();
        lost.m_146870_();

        // The 40-tick delay gives the killed body time to leave the world before the vault runs
        // again. The 200-tick timeout covers it.
        h.m_177306_(40L, () -> {
            try {
            h.m_246336_(dead.m_213877_(),
                    "погибший ещё в мире — стенд не дождался смерти");

            // Даём сейфу несколько проходов.
            SquadVault.tick(level.m_7654_().m_129783_());
            SquadVault.tick(level.m_7654_().m_129783_());
            SquadVault.tick(level.m_7654_().m_129783_());

            h.m_277053_(level.m_8791_(deadId) != null,
                    "погибший боец воскрешён из снимка");
            // deadId is still in the list that member() filled. This checks that the squad drops
            // it rather than keeping a dead id.
            h.m_277053_(squad.getMembers().contains(deadId),
                    "погибший остался в списке отряда");

            // А пропавший должен вернуться — иначе непонятно, что это не заглушка.
            h.m_246336_(level.m_8791_(lostId) != null,
                    "контроль: исчезнувший без смерти боец не восстановлен — сейф не работает вовсе");

            } finally {
            Entity back = level.m_8791_(lostId);
            if (back != null) {
                back.m_146870_();
            }
            // Squad data belongs to the level rather than to the test structure, so it is cleared
            // here to keep it out of later tests.
            PlayerSquadData.get(level).getSquads(owner).clear();
            }
            h.m_177412_();
        });
    }

    private static KenshiMobBase member(GameTestHelper h, int x, int z,
                                        UUID owner, Squad squad) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(m != null, "не удалось создать бойца");
        var p = h.m_177449_(new BlockPos(x, 2, z));
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
        m.setOwnerUUID(owner);
        m.setSquadId(squad.getId());
        // The body must be persistent so that a despawn cannot pass for a disappearance.
        m.m_21530_();
        m.setSimEphemeral(false);
        level.m_7967_(m);
        // The list is filled by hand, so both ids are present before the first snapshot.
        squad.getMembers().add(m.m_20148_());
        return m;
    }
}
