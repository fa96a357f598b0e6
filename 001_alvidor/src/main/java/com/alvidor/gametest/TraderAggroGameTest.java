/*
 * Checks that a mob with the TRADER role keeps no target until that target has damaged it, using a
 * same-faction mob without the role as a control. mob() spawns three humans and sets their
 * faction. The trader's role is confirmed, then targeting of the bandit is tried before and after
 * the bandit's hit. All three mobs are passed to m_146870_ in finally.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Торговец не берёт цель сам по себе, а отвечает только тому, кто его ударил.
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TraderAggroGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void traderTargetsOnlyWhoHitHim(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Торговец и житель из одной фракции, противник — бандит.
        KenshiMobBase trader = mob(h, new BlockPos(1, 2, 1), FactionId.HOLY_NATION);
        KenshiMobBase citizen = mob(h, new BlockPos(3, 2, 1), FactionId.HOLY_NATION);
        KenshiMobBase foe = mob(h, new BlockPos(2, 2, 3), FactionId.DUST_BANDITS);
        trader.setRole(BehaviorRole.TRADER);
        try {
            // Confirming the role first means a later null target cannot be explained by the role
            // never being applied.
            h.m_246336_(trader.brain().role() == BehaviorRole.TRADER,
                    "роль торговца не встала — стенд не про то");

            // Контроль стенда: обычный житель цель берёт.
            citizen.m_6710_(foe);
            // The citizen gets the same faction and the same target. If it keeps foe, the trader's
            // null at the next step comes from the role.
            h.m_246336_(citizen.m_5448_() == foe,
                    "контроль: обычный житель не взял цель — стенд меряет не торговца");

            // Торговца никто не бил — цель он не берёт.
            trader.m_6710_(foe);
            h.m_246336_(trader.m_5448_() == null,
                    "торговец взял цель, хотя его никто не бил (тревога/союзники)");

            // После удара от противника цель берётся.
            trader.m_6469_(level.m_269111_().m_269333_(foe), 1.0F);
            trader.m_6710_(foe);
            h.m_246336_(trader.m_5448_() == foe,
                    "торговец не ответил тому, кто его ударил");

            h.m_177412_();
        } finally {
            // Runs on every path, including when a check throws.
            trader.m_146870_();
            citizen.m_146870_();
            foe.m_146870_();
        }
    }

    private static KenshiMobBase mob(GameTestHelper h, BlockPos rel, FactionId f) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "моб не создался");
        BlockPos p = h.m_177449_(rel);
        // The +0.5 offsets put the mob at the centre of block p.
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0.0F, 0.0F);
        h.m_177100_().m_7967_(m);
        m.setFactionId(f);
        m.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0);
        return m;
    }
}
