/*
 * Checks valkyrie rules in three tests: FactionWings.decide on leaders of three factions, judged
 * by ElytraGear.wearsElytra; armour chests filled by CityBuildingsFeature.stockChest for two
 * factions under the same hashes; and relation values from FactionManager. mob() spawns a human,
 * sets its faction and suspends its AI. Each mob made inside a loop is passed to m_146870_ before
 * the next one is made.
 */
package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Валькирии: крылья лидеров, элитры у бронника и отношения с другими фракциями.
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ValkyrieGameTest {

    private static final String PLATFORM = "gametest_platform";

    // Лидер валькирий всегда с крыльями и получает новое имя со знаком лидера;
    // лидеры Святой Нации — никогда; лидеры Объединённых городов — почти всегда.
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void valkyrieLeaderWingedHolyNationLeaderNot(GameTestHelper h) {
        KenshiMobBase valk = mob(h, 1, FactionId.VALKYRIES);
        valk.setLeaderTier(1);
        // The name is set before decide so the check can see that "Bob" was replaced while the
        // leading "★ " was kept.
        valk.m_6593_(Component.m_237113_("★ Bob"));
        FactionWings.decide(valk);
        h.m_246336_(ElytraGear.wearsElytra(valk), "лидер валькирий без крыльев");
        String name = valk.m_7770_().getString();
        h.m_246336_(name.startsWith("★ ") && !name.contains("Bob"),
                "имя не ангельское или потерян знак лидера: " + name);

        // Across all 20 Holy Nation leaders, winged must stay at 0.
        int winged = 0;
        for (int i = 0; i < 20; i++) {
            KenshiMobBase hn = mob(h, 3, FactionId.HOLY_NATION);
            hn.setLeaderTier(1);
            FactionWings.decide(hn);
            if (ElytraGear.wearsElytra(hn)) {
                winged++;
            }
            hn.m_146870_();
        }
        h.m_246336_(winged == 0, "у лидеров Святой Нации крылья: " + winged + " из 20");

        int others = 0;
        // With 40 tries and an accepted band of 30 to 40, up to ten United Cities leaders may be
        // wingless, so at least 75% must be winged.
        for (int i = 0; i < 40; i++) {
            KenshiMobBase uc = mob(h, 5, FactionId.UNITED_CITIES);
            uc.setLeaderTier(1);
            FactionWings.decide(uc);
            if (ElytraGear.wearsElytra(uc)) {
                others++;
            }
            uc.m_146870_();
        }
        h.m_246336_(others >= 30 && others <= 40,
                "лидеры Объединённых городов с крыльями: " + others + " из 40 (ждали ~90%)");

        valk.m_146870_();
        h.m_177412_();
    }

    // Элитры в сундуке бронника появляются у валькирий и не появляются у других фракций.
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void valkyrieArmorerSellsElytra(GameTestHelper h) {
        boolean elytra = false;
        boolean other = false;
        // The same hash stocks both boxes, so faction is the only difference. The loop ends once
        // both flags are set or after hash 199. While the United Cities box never gets elytra, all
        // 199 hashes are tried.
        for (long hash = 1; hash < 200 && (!elytra || !other); hash++) {
            SimpleContainer box = new SimpleContainer(27);
            CityBuildingsFeature.stockChest(box, CityPlan.ShopType.ARMOR, FactionId.VALKYRIES, hash, true, false);
            SimpleContainer box2 = new SimpleContainer(27);
            CityBuildingsFeature.stockChest(box2, CityPlan.ShopType.ARMOR, FactionId.UNITED_CITIES, hash, true, false);
            // All 27 slots of each box are scanned for Items.f_42741_.
            for (int i = 0; i < 27; i++) {
                if (box.m_8020_(i).m_150930_(Items.f_42741_)) elytra = true;
                if (box2.m_8020_(i).m_150930_(Items.f_42741_)) other = true;
            }
        }
        h.m_246336_(elytra, "у бронника валькирий элитры не появились ни разу");
        // This call receives other, the flag for the United Cities box.
        h.m_277053_(other, "элитры продаются у бронника не валькирий");
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void valkyrieRelations(GameTestHelper h) {
        // Relations are read from the FactionManager for this test's level.
        FactionManager fm = FactionManager.get(h.m_177100_());
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.CANNIBALS) <= -60,
                "с каннибалами не вражда");
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.TECH_HUNTERS) >= 40,
                "с Тех-охотниками не дружба");
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.HOLY_NATION) == 0,
                "со Святой Нацией не нейтралитет");
        h.m_177412_();
    }

    private static KenshiMobBase mob(GameTestHelper h, int x, FactionId f) {
        KenshiMobBase m = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        h.m_246336_(m != null, "не удалось создать бойца");
        // Every mob is placed at y 1, z 1, with x chosen by the caller.
        BlockPos p = h.m_177449_(new BlockPos(x, 1, 1));
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
        h.m_177100_().m_7967_(m);
        m.setFactionId(f);
        // ИИ приостановлен, чтобы моб ничего не делал во время проверки.
        m.suspendAi(AiSuspension.Reason.SHOWCASE);
        return m;
    }
}
