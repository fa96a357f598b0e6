package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.XpFatigue;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Однообразие режет опыт. Бьёшь одну цель одним навыком — опыт падает.
 * Другая цель, другой навык — опыт снова полный.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class XpFatigueGameTest {

    /**
     * The test places one mob on the platform and pauses its AI, then calls the scaling directly
     * without any real hits.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 20)
    public static void monotonyFadesXpPerTarget(GameTestHelper h) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "не удалось создать моба");
        BlockPos p = h.m_177449_(new BlockPos(2, 2, 2));
        m.m_6027_(p.m_123341_() + 0.5D, p.m_123342_(), p.m_123343_() + 0.5D);
        h.m_177100_().m_7967_(m);
        m.suspendAi(AiSuspension.Reason.DEBUG);

        // 200 ударов по одной цели одним навыком.
        float total = 0f, last = 0f;
        // All 200 calls use the same skill and target, so fatigue builds up. total sums the first
        // 30 results and last keeps the 200th.
        for (int i = 0; i < 200; i++) {
            float contact = 1f;
            float xp = XpFatigue.scale(m, KenshiSkill.MELEE_ATTACK, "e:dummy", contact);
            if (i < 30) total += xp;        // первые 30 ударов
            last = xp;
        }
        // Thirty uncut results of 1.0 sum to 30. The 0.01 margin only absorbs float rounding, so
        // any early cut fails.
        h.m_246336_(total >= 29.99f, "первые удары по цели уже урезаны: " + total);
        // After 200 repeats, XP must drop below 15% of contact.
        h.m_246336_(last < 0.15f, "после 200 ударов по одной цели опыт не упал: " + last);

        // Новая цель — свежий счёт, опыт снова полный.
        float fresh = XpFatigue.scale(m, KenshiSkill.MELEE_ATTACK, "e:other", 1f);
        // Same skill with a new target string must start fresh.
        h.m_246336_(fresh >= 0.999f, "новая цель — опыт не полный: " + fresh);

        // Другой НАВЫК к той же цели — его однообразие считается отдельно.
        float otherSkill = XpFatigue.scale(m, KenshiSkill.STRENGTH, "e:dummy", 1f);
        // Same target with another skill must not share the first skill's count.
        h.m_246336_(otherSkill >= 0.999f, "однообразие одного навыка задело другой: " + otherSkill);
        h.m_177412_();
    }
}
