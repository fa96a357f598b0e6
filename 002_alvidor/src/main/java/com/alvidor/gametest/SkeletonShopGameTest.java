package com.alvidor.gametest;

import com.alvidor.factions.FactionId;
import com.alvidor.production.KMaterial;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Контракт «лавка скелетов»: ассортимент лавок скелетов обязан содержать
 * высокотехнологичные детали, а лавки людей и бармен — нет.
 * Проверяется на прямом выходе {@code CityBuildingsFeature.stockChest} по
 * 1500 витринам с разными сидами на каждый сорт лавки.
 * Отдельный инвариант: ядро ИИ лежит только поштучно и встречается редко.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SkeletonShopGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** витрин на сорт прогона. */
    private static final int CHESTS = 1500;

    /**
     * Считает детали {@code tech} и экземпляры {@code aiCore} в {@link #CHESTS}
     * витринах. {@code aiStackOk[0]} сбрасывается, если встретилась стопка ядра
     * больше 1.
     */
    private static int[] tally(CityPlan.ShopType shop, FactionId faction, Set<Item> tech, Item aiCore,
                               boolean[] aiStackOk) {
        int techCount = 0;
        int ai = 0;
        for (int i = 0; i < CHESTS; i++) {
            SimpleContainer c = new SimpleContainer(27);
            // Seed = 0x5EED_0000 + i * 7919, so chest 2 gets 0x5EED_0000 + 15838. Every shop and
            // faction sees the same seed sequence, so the only differences come from shop and
            // faction.
            CityBuildingsFeature.stockChest(c, shop, faction,
                    0x5EED_0000L + (long) i * 7919, true, false);
            for (int s = 0; s < c.m_6643_(); s++) {
                ItemStack st = c.m_8020_(s);
                if (st.m_41619_()) continue;
                // The AI core is matched before the tech set, so it is never counted as tech. Each
                // stack counts once, whatever its size.
                if (st.m_41720_() == aiCore) {
                    ai++;
                    // The flag is shared between calls and is only ever cleared, never reset.
                    if (st.m_41613_() != 1) aiStackOk[0] = false;
                } else if (tech.contains(st.m_41720_())) {
                    techCount++;
                }
            }
        }
        // Returns {tech stacks, AI core stacks}.
        return new int[]{techCount, ai};
    }

    /** Лавки скелетов каждого из 4 сортов продают электронику хотя бы в одной
     *  из 1500 витрин; лавки людей и бармен скелетов — ни в одной. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "skeletonshop", m_177042_ = 200)
    public static void skeletonshopSellsHighTech(GameTestHelper h) {
        Set<Item> tech = Set.of(KMaterial.CPU_UNIT.item(), KMaterial.POWER_CORE.item());
        Item ai = KMaterial.AI_CORE.item();
        boolean[] stackOk = {true};

        for (CityPlan.ShopType shop : new CityPlan.ShopType[]{
                CityPlan.ShopType.BUILDING, CityPlan.ShopType.WEAPONS,
                CityPlan.ShopType.ARMOR, CityPlan.ShopType.MIXED}) {
            int[] sk = tally(shop, FactionId.SKELETON_KNIGHTS, tech, ai, stackOk);
            h.m_246336_(sk[0] > 0, "лавка скелетов (" + shop + ") не продаёт высокотехнологичные детали"
                    + " за " + CHESTS + " витрин");
            // Same seeds as the skeleton tally above, so any difference comes from the faction
            // alone.
            int[] hn = tally(shop, FactionId.HOLY_NATION, tech, ai, stackOk);
            h.m_246336_(hn[0] == 0 && hn[1] == 0, "лавка людей (" + shop
                    + ") продаёт технику: детали " + hn[0] + ", ИИ-ядер " + hn[1]);
        }
        // stackOk has accumulated over all nine tallies and is checked once, after the last one.
        int[] bar = tally(CityPlan.ShopType.BARMAN, FactionId.SKELETON_KNIGHTS, tech, ai, stackOk);
        h.m_246336_(bar[0] == 0 && bar[1] == 0, "бармен скелетов продаёт технику");
        h.m_246336_(stackOk[0], "ИИ-ядро лежит стопкой, а должно поштучно");
        h.m_177412_();
    }

    /** ИИ-ядро в смешанных лавках скелетов встречается, но редко: меньше 750 на 6000 витрин. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "skeletonshop", m_177042_ = 200)
    public static void skeletonshopAiCoreIsRare(GameTestHelper h) {
        // An empty tech set means only AI cores are counted here.
        Set<Item> none = Set.of();
        Item ai = KMaterial.AI_CORE.item();
        boolean[] ok = {true};
        int total = 0;
        for (FactionId f : new FactionId[]{FactionId.SKELETON_KNIGHTS, FactionId.SKELETON_LEGION,
                FactionId.SKELETON_BANDITS, FactionId.SECOND_EMPIRE}) {
            // 4 factions × 1500 chests = 6000 chests. The limit of 750 means fewer than 1 core
            // stack per 8 chests.
            total += tally(CityPlan.ShopType.MIXED, f, none, ai, ok)[1];
        }
        h.m_246336_(total > 0, "ИИ-ядро не продаётся ни в одной лавке скелетов за 6000 витрин");
        h.m_246336_(total < 750, "ИИ-ядро не редкость: " + total + " на 6000 витрин");
        h.m_246336_(ok[0], "ИИ-ядро лежит стопкой");
        h.m_177412_();
    }
}
