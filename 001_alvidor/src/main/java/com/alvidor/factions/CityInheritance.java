/*
 * When a player dies for good, their city is handed to a fresh random UUID, the ghost. Territory,
 * the player faction, reputation and owned mobs near the beacon are rewritten from the dead
 * player's UUID to the ghost. The city is then recorded in FallenCityData and the world event log.
 * extinguish later ends that state by removing the fallen record and releasing the ghost's
 * territory. The ghost UUID links the two calls: it is the key for both the removal and the
 * release.
 */
package com.alvidor.factions;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Наследие после окончательной смерти игрока: его город переходит ПРИЗРАКУ —
 * случайному UUID, на который переписываются территория, фракция игрока,
 * репутация и владельческие мобы.
 */
public final class CityInheritance {

    private CityInheritance() {}

    /**
     * Передаёт город погибшего игрока призраку, снимает маяк и записывает павший
     * город в {@link FallenCityData}.
     *
     * @return false — у игрока нет маяка (города)
     */
    public static boolean onPlayerFinalDeath(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        TerritoryData td = TerritoryData.get(overworld);
        UUID deadPlayer = player.m_20148_();
        BlockPos beacon = td.beaconOf(deadPlayer);
        // Without a beacon the player has no city, so nothing has been changed yet when false is
        // returned.
        if (beacon == null) return false;

        // The radius has a floor of 16, so a beacon radius of 10 still gives 16. The same value is
        // stored in the fallen record and used for the mob search.
        int radius = Math.max(16, Territories.beaconRadius(overworld, deadPlayer));
        String cityName = td.cityNameOf(deadPlayer);
        // If the city has no name, or only whitespace, the dead player's profile name is used
        // instead.
        if (cityName == null || cityName.isBlank()) {
            cityName = player.m_36316_().getName();
        }

        // A new ghost is made on each call, so every fallen city gets its own owner key.
        UUID ghost = UUID.randomUUID();
        td.transferOwnership(deadPlayer, ghost);
        PlayerFactionData.get(overworld).transferFaction(deadPlayer, ghost);
        FactionManager.get(overworld).transferPlayerReputation(deadPlayer, ghost);
        int moved = reassignMobs(overworld, beacon, radius, deadPlayer, ghost);
        if (overworld.m_46749_(beacon)) overworld.m_46961_(beacon, false);
        FallenCityData.get(overworld).add(new FallenCityData.Fallen(
                ghost, beacon, radius, cityName, overworld.m_46467_()));
        WorldEventLog.get(overworld).add(overworld, overworld.m_46467_(),
                "alvidor.event.city_fallen", cityName, moved);
        AlviDor.LOGGER.info("[CityInheritance] город {} игрока {} перешёл призраку {} ({} мобов)",
                cityName, deadPlayer, ghost, moved);
        return true;
    }

    /**
     * Вымирание павшего города: запись удаляется, территория призрака освобождается,
     * событие пишется в журнал мира.
     */
    public static void extinguish(ServerLevel overworld, FallenCityData.Fallen fallen, String reason) {
        // The record is removed before the territory is released. Both use the same ghost key.
        FallenCityData.get(overworld).remove(fallen.ghost());
        TerritoryData.get(overworld).releaseOwner(fallen.ghost());
        WorldEventLog.get(overworld).add(overworld, overworld.m_46467_(),
                "alvidor.event.city_extinct", fallen.name());
        AlviDor.LOGGER.info("[CityInheritance] павший город {} ({}) вымер: {}",
                fallen.name(), fallen.ghost(), reason);
    }

    private static int reassignMobs(ServerLevel level, BlockPos center, int radius, UUID from, UUID to) {
        int n = 0;
        // The search box extends the radius by 64 horizontally and by 64 vertically. For radius 16
        // this reaches 80 blocks sideways.
        AABB box = new AABB(center).m_82377_(radius + 64, 64.0, radius + 64);
        // Only mobs whose owner equals the dead player are matched. Mobs with no owner map to null
        // and are skipped.
        for (KenshiMobBase mob : level.m_6443_(KenshiMobBase.class, box, m -> from.equals(m.getOwnerUUID().orElse(null)))) {
            mob.setOwnerUUID(to);
            n++;
        }
        return n;
    }
}
