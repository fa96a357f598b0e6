package com.alvidor.gametest;

import com.alvidor.alife.Economy;
import com.alvidor.alife.econ.Production;
import com.alvidor.alife.econ.Stockpile;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Хватает ли городу своего производства, чтобы одеть жителей и вооружить стражу.
 * Считается по местам (оружие, слоты доспехов жителей и стражи), а не по
 * отдельным вещам.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityEconomyGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * One setup to simulate: faction, town or village, tier (0 for the village), residents and
     * guards.
     */
    private record Case(FactionId f, boolean town, int tier, int residents, int guards) {
        String head() { return f + (town ? " город T" + tier : " село") + ": "; }
    }

    /**
     * Each case runs on its own fresh stockpile. Failures from all cases are gathered into a
     * single failure for the test.
     */
    private static final List<Case> CASES = List.of(
            new Case(FactionId.UNITED_CITIES, true, 1, 40, 38),
            new Case(FactionId.UNITED_CITIES, true, 2, 60, 57),
            new Case(FactionId.HOLY_NATION,   true, 1, 40, 38),
            new Case(FactionId.NOMADS,       false, 0, 20, 15),
            new Case(FactionId.TRADERS_GUILD,  true, 0, 30, 27));

    /** Прогоняет правило {@code one} по всем городам и собирает провалы с префиксом города. */
    private static void check(GameTestHelper helper, String what,
                              java.util.function.Function<Case, List<String>> one) {
        List<String> fails = new ArrayList<>();
        for (Case k : CASES) {
            List<String> bad = one.apply(k);
            // Only cases with gaps are kept, prefixed by head() so the summary names the city.
            if (!bad.isEmpty()) fails.add(k.head() + bad);
        }
        // Fails once with every city's gaps, and succeeds only when all cases are clean.
        if (!fails.isEmpty()) helper.m_177284_(what + ": " + fails);
        else helper.m_177412_();
    }

    /**
     * За 30 суток город хоть раз делает вещь на каждое место, которое его
     * производства вообще умеют делать.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void cityClothesAndArmsItself(GameTestHelper helper) {
        check(helper, "не сделано", k -> {
            Stockpile stock = new Stockpile();
            Production.Report rep = Economy.simulate(k.f(), k.town(), k.tier(), k.residents(), k.guards(), 30, stock);
            // Only slots that some local recipe can output are counted, so an item the city cannot
            // make at all is never reported as missing.
            List<String> never = empty(bySlot(k, makeable(k), id -> rep.produced.getOrDefault(id, 0)));
            System.out.println("[cityeconomy] " + k.head() + "сделано " + rep.produced);
            System.out.println("[cityeconomy] " + k.head() + "без сырья " + rep.starved
                    + ", сыты " + Math.round(rep.fed * 100.0) + "%");
            if (!never.isEmpty())
                System.out.println("[cityeconomy] " + k.head() + "НЕ СДЕЛАНО ни разу: " + never);
            return never;
        });
    }

    /** Места с нулевым счётом. */
    private static List<String> empty(java.util.Map<String, Integer> bySlot) {
        List<String> out = new ArrayList<>();
        // A slot is empty when its summed count is zero or below.
        bySlot.forEach((slot, n) -> { if (n <= 0) out.add(slot); });
        return out;
    }

    /** Всё, что выпускают рецепты производств этого города. */
    private static java.util.Set<String> makeable(Case k) {
        java.util.Set<String> out = new java.util.HashSet<>();
        for (String site : com.alvidor.alife.CityIndustry.sites(k.f(), k.town(), k.tier()).keySet())
            for (var r : com.alvidor.alife.CityBook.of(site, k.f()))
                out.addAll(r.outputs.keySet());
        return out;
    }

    /** Сводит счёт спроса по местам: оружие либо слот доспеха жителей или стражи.
     *  Вещь, которую носят и те и другие, идёт страже. */
    private static java.util.Map<String, Integer> bySlot(Case k, java.util.Set<String> makeable,
                                                         java.util.function.ToIntFunction<String> count) {
        // Sorted map, so slot order in logs and failure text is the same on every run.
        java.util.Map<String, Integer> out = new java.util.TreeMap<>();
        java.util.Set<String> civil = new java.util.HashSet<>(), military = new java.util.HashSet<>();
        // Outfit ids have no namespace. The prefix makes them match demand ids of the form
        // "alvidor:<id>".
        for (String id : com.alvidor.factions.FactionOutfit.idsCivilian(k.f())) civil.add("alvidor:" + id);
        for (String id : com.alvidor.factions.FactionOutfit.idsMilitary(k.f())) military.add("alvidor:" + id);
        for (String id : com.alvidor.alife.CityBook.demand(k.f(), k.residents(), k.guards()).keySet()) {
            if (!makeable.contains(id)) continue;
            // The namespace is stripped before the armor lookup. A null result means the item is
            // not armor and is counted as a weapon.
            var armor = com.alvidor.item.armor.KenshiArmors.item(id.substring(id.indexOf(':') + 1));
            String slot = armor == null ? "оружие"
                    : (civil.contains(id) && !military.contains(id) ? "жители/" : "стража/") + armor.m_40402_().m_20751_();
            // Items sharing a slot add up. For example, two different guard chest pieces made 3
            // and 2 times give that slot 5.
            out.merge(slot, count.applyAsInt(id), Integer::sum);
        }
        return out;
    }

    /**
     * С потерями через 60 суток запас не пуст ни по одному месту, которое город
     * умеет делать.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void cityKeepsUpWithLosses(GameTestHelper helper) {
        check(helper, "кончилось", k -> {
            Stockpile stock = new Stockpile();
            // Sixty days with losses on, at the rates 0.02 and 0.01.
            Economy.simulate(k.f(), k.town(), k.tier(), k.residents(), k.guards(), 60,
                    stock, true, 0.02, 0.01);
            // Counts what remains in stock after losses, not what was produced.
            java.util.Map<String, Integer> bySlot = bySlot(k, makeable(k), stock::count);
            System.out.println("[citywear] " + k.head() + "запас по местам через 60 сут. " + bySlot);
            return empty(bySlot);
        });
    }

}
