/*
 * Samples WildZones.pick up to 200 times for every biome type with a fixed-seed random source,
 * collecting each squad's spec strings and, for Dreg, the faction names. It counts zones that
 * returned at least one squad and asserts there are more than 40 and that Dreg includes
 * STARVING_BANDITS. It then builds every collected spec through MobTypes.create, lists those that
 * give null, and discards each created body.
 */
package com.alvidor.gametest;

import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.WildZones;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WildZonesGameTest {

    private static final String PLATFORM = "gametest_platform";

    /// отряды диких зон непустые, каждая спец-строка из них создаёт тело,
    /// зон с дикими отрядами больше сорока, а в Дреге встречаются
    /// голодные бандиты
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void everyZoneSquadSpawnsBodies(GameTestHelper helper) {
        // A fixed seed makes the sampled squads the same on every run.
        RandomSource rng = RandomSource.m_216335_(20261025L);
        Set<String> specs = new HashSet<>();
        Set<String> dregFactions = new HashSet<>();
        int zones = 0;
        for (KenshiBiomeType z : KenshiBiomeType.values()) {
            boolean any = false;
            for (int k = 0; k < 200; k++) {
                WildZones.Squad s = WildZones.pick(z, rng);
                // A null pick ends sampling for that zone; a null on the first draw leaves the
                // zone uncounted.
                if (s == null) break;
                any = true;
                helper.m_246336_(s.faction() != null && s.size() > 0, "пустой отряд " + s.name());
                // The set removes duplicates, so each spec is built only once below.
                for (int i = 0; i < s.size(); i++) specs.add(s.specAt(i));
                if (z == KenshiBiomeType.DREG) dregFactions.add(s.faction().name());
            }
            if (any) zones++;
        }
        helper.m_246336_(zones > 40, "зон с дикими отрядами " + zones + " (ждали >40)");
        helper.m_246336_(dregFactions.contains("STARVING_BANDITS"),
                "в Дреге нет голодных бандитов: " + dregFactions);

        List<String> bad = new ArrayList<>();
        for (String spec : specs) {
            KenshiMobBase m = MobTypes.create(helper.m_177100_(), spec);
            if (m == null) {
                bad.add(spec);
                continue;
            }
            // Created bodies are discarded at once; only their existence is checked.
            m.m_146870_();
        }
        helper.m_246336_(bad.isEmpty(), "спец-строки без тела: " + bad);
        helper.m_177412_();
    }
}
