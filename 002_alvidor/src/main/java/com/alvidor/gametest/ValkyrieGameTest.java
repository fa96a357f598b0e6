/*
 * Checks the Valkyrie faction's flight, trade and relation rules in game tests. Wings go only to
 * Valkyrie leaders, army flyers appear at a bounded rate for the United Cities and never for the
 * Holy Nation, elytra stock only at the Valkyrie armorer, and three relation values are fixed. The
 * mob helper spawns frozen human fighters; FactionWings, the shop stocker and FactionManager are
 * then called directly, and outcomes are counted over repeated trials with each trial's mob
 * discarded.
 */
package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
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

/**
 * Игровые тесты Валькирий: крылья у лидеров и в армиях, элитры у бронника,
 * отношения с другими фракциями.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ValkyrieGameTest {

    /**
     * Structure template used by every test here; with the prefix flag off, this name is used
     * without the class name in front.
     */
    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void valkyrieLeaderWingedOthersOnlyInArmies(GameTestHelper h) {
        // Лидер валькирий получает крылья и новое имя, знак лидера сохраняется
        KenshiMobBase valk = mob(h, 1, FactionId.VALKYRIES);
        // Tier and the LEADER mark are set before decide because the wing choice reads them; the
        // plain name lets the check below see whether decide replaced it.
        valk.setLeaderTier(1);
        valk.setMark(Mark.LEADER);
        valk.m_6593_(Component.m_237113_("Bob"));
        FactionWings.decide(valk);
        h.m_246336_(ElytraGear.wearsElytra(valk), "лидер валькирий без крыльев");
        // The name is read after decide, so it must differ from the one set above while the LEADER
        // mark survives.
        String name = valk.m_7770_().getString();
        h.m_246336_(!name.contains("Bob") && valk.mark() == Mark.LEADER,
                "имя не ангельское или потерян знак лидера: " + name);

        // У лидеров Святой Нации крыльев нет ни у кого
        int winged = 0;
        // Twenty leaders repeat the trial so that any chance-based grant would likely show; each
        // mob is discarded right after counting so the trials do not pile up on the platform.
        for (int i = 0; i < 20; i++) {
            KenshiMobBase hn = mob(h, 3, FactionId.HOLY_NATION);
            hn.setLeaderTier(1);
            FactionWings.decide(hn);
            if (ElytraGear.wearsElytra(hn)) winged++;
            hn.m_146870_();
        }
        h.m_246336_(winged == 0, "у лидеров Святой Нации крылья: " + winged + " из 20");

        // У лидеров Объединённых городов тоже: крылья у лидеров только у валькирий
        int others = 0;
        // Forty trials here, under the same rule: a single winged United Cities leader fails the
        // test.
        for (int i = 0; i < 40; i++) {
            KenshiMobBase uc = mob(h, 5, FactionId.UNITED_CITIES);
            uc.setLeaderTier(1);
            FactionWings.decide(uc);
            if (ElytraGear.wearsElytra(uc)) others++;
            uc.m_146870_();
        }
        h.m_246336_(others == 0, "у лидеров Объединённых городов крылья: " + others
                + " из 40 (крылья — только валькириям)");

        // Летуны в армиях: у ОГ от 30 до 130 на 1000, у Святой Нации ни одного,
        // а с последним флагом — ни одного и у ОГ
        int flyers = 0, hnFlyers = 0;
        // A fixed seed with indices 0..999 makes the counts repeatable; the 30..130 window accepts
        // 3% to 13%, wider than the 5-10% in the message. Passing true as the last argument must
        // turn off even index 0.
        for (int i = 0; i < 1000; i++) {
            if (FactionWings.armyFlyer(FactionId.UNITED_CITIES, 12345L, i, false)) flyers++;
            if (FactionWings.armyFlyer(FactionId.HOLY_NATION, 12345L, i, false)) hnFlyers++;
        }
        h.m_246336_(flyers >= 30 && flyers <= 130 && hnFlyers == 0
                        && !FactionWings.armyFlyer(FactionId.UNITED_CITIES, 12345L, 0, true),
                "летуны армии ОГ " + flyers + "/1000 (ждали 5-10%), Святой Нации " + hnFlyers);

        valk.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void valkyrieArmorerSellsElytra(GameTestHelper h) {
        // Перебираем хэши лавки: элитры должны хоть раз появиться у бронника
        // валькирий и ни разу у бронника Объединённых городов
        boolean elytra = false, other = false;
        // The loop exits early only when both flags are set, which is already a failure, so a
        // passing run always scans hashes 1..199.
        for (long hash = 1; hash < 200 && (!elytra || !other); hash++) {
            // Both chests use the same hash and shop flags, so faction is the only difference
            // between them.
            SimpleContainer box = new SimpleContainer(27);
            CityBuildingsFeature.stockChest(box, CityPlan.ShopType.ARMOR,
                    FactionId.VALKYRIES, hash, true, false);
            SimpleContainer box2 = new SimpleContainer(27);
            CityBuildingsFeature.stockChest(box2, CityPlan.ShopType.ARMOR,
                    FactionId.UNITED_CITIES, hash, true, false);
            for (int i = 0; i < 27; i++) {
                if (box.m_8020_(i).m_150930_(Items.f_42741_)) elytra = true;
                if (box2.m_8020_(i).m_150930_(Items.f_42741_)) other = true;
            }
        }
        h.m_246336_(elytra, "у бронника валькирий элитры не появились ни разу");
        h.m_277053_(other, "элитры продаются у бронника не валькирий");
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void valkyrieRelations(GameTestHelper h) {
        // Expected values: cannibals at or below -60, Tech Hunters at or above 40, Holy Nation
        // exactly 0.
        FactionManager fm = FactionManager.get(h.m_177100_());
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.CANNIBALS) <= -60,
                "с каннибалами не вражда");
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.TECH_HUNTERS) >= 40,
                "с Тех-охотниками не дружба");
        // Со Святой Нацией — ровный нейтралитет
        h.m_246336_(fm.getRelation(FactionId.VALKYRIES, FactionId.HOLY_NATION) == 0,
                "со Святой Нацией не нейтралитет");
        h.m_177412_();
    }

    /**
     * Spawns a human at block (x, 1, 1) relative to the test structure, with fixed y and z, so
     * callers separate mobs by x alone.
     */
    private static KenshiMobBase mob(GameTestHelper h, int x, FactionId f) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        // A null entity stops the test here, before any field of it is touched.
        h.m_246336_(m != null, "не удалось создать бойца");
        BlockPos p = h.m_177449_(new BlockPos(x, 1, 1));
        // Adding 0.5 centres the mob on the block, with zero yaw and pitch.
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        h.m_177100_().m_7967_(m);
        // The faction is set after the mob joins the level, and AI is suspended last so the mob
        // stays where it was placed.
        m.setFactionId(f);
        // ИИ приостановлен, боец стоит на месте
        m.suspendAi(AiSuspension.Reason.SHOWCASE);
        return m;
    }
}
