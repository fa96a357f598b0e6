package com.alvidor.alife;

import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Промышленность самого города: какие станции и сколько их держит город фракции.
 */
public final class CityIndustry {
    private CityIndustry() {}

    /**
     * Сколько каких станций в городе данной фракции. {@code tier} — уровень
     * развития города; деревня ({@code town == false}) получает только базовый набор.
     */
    public static Map<String, Integer> sites(FactionId f, boolean town, int tier) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // роботы, немые фракции и ульи своих цехов не держат
        if (f.isRobotFaction() || !FactionDoctrine.speaks(f)
                || f == FactionId.HIVE_SWARM || f == FactionId.WESTERN_HIVE
                || f == FactionId.SOUTHERN_HIVE) return m;
        // The result keeps insertion order. For a town at tier 2 this gives 6 drills, and a
        // village gets 1.
        m.put("drill", town ? 2 + 2 * tier : 1);
        m.put("hunters", town ? 2 + tier : 2);
        m.put("hemp_field", town ? 1 + tier : 1);
        m.put("woodcutters", 1);
        m.put("fabric_loom", town ? 1 + tier : 1);
        m.put("tanning_bench", town ? 1 + tier : 1);
        m.put("clothing_bench", town ? 1 + tier : 1);
        m.put("leather_armour_bench", 1);
        m.put("manual_iron_refinery", town ? 2 : 1);
        m.put("weapon_smith", 1);
        m.put("grain_mill", 1);
        m.put("bread_oven", 1);

        // Villages stop at the base set, and tier has no effect on them.
        if (!town) return m;
        m.put("steel_refinery", tier >= 2 ? 2 : 1);
        m.put("chainmail_fabricator", 1);
        m.put("chain_armour_bench", 1);
        m.put("plate_smithy", tier >= 2 ? 2 : 1);
        m.put("copper_alloy_bench", 1);
        m.put("medical_workbench", 1);
        // Tier 1 adds these stations. Tier 2 doubles the busiest ones and adds weapon_smith_3
        // below.
        if (tier >= 1) {
            m.put("iron_refinery", tier >= 2 ? 2 : 1);
            m.put("heavy_armour_smithy", tier >= 2 ? 2 : 1);
            m.put("weapon_smith_2", tier >= 2 ? 2 : 1);
            m.put("crossbow_bench", 1);
            m.put("auto_loom", 1);
        }
        if (tier >= 2) m.put("weapon_smith_3", 1);
        return m;
    }
}
