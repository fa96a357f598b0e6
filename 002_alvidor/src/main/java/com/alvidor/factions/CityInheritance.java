package com.alvidor.factions;

import com.alvidor.AlviDor;
import com.alvidor.admin.PlayerArchive;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.knowledge.PlayerKnowledge;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Наследование города: когда игрок окончательно умирает, его город со всеми
 * узами (территория, фракция, репутация, законы, мобы, знания о маяке)
 * переходит к новому безымянному владельцу — «призраку», а маяк разрушается.
 */
public final class CityInheritance {

    private CityInheritance() {}

    /**
     * Игрок умер окончательно. Возвращает true, если у него был свой маяк и
     * город перешёл призраку; false — города не было, ничего не тронуто.
     */
    public static boolean onPlayerFinalDeath(ServerPlayer player) {
        ServerLevel level = player.f_8924_.m_129783_();
        TerritoryData territory = TerritoryData.get(level);
        UUID owner = player.m_20148_();

        BlockPos center = territory.beaconOf(owner);
        // No beacon means no city: return before any data is touched, so such a death leaves
        // territory, faction, reputation and mobs unchanged.
        if (center == null) return false;

        // Радиус города, но не меньше 16 блоков.
        int radius = Math.max(16, Territories.beaconRadius(level, owner));

        // Безымянный город получает имя игрока.
        String cityName = territory.cityNameOf(owner);
        if (cityName == null || cityName.isBlank()) {
            cityName = player.m_36316_().getName();
        }

        // 1) Все узы покойного переключаются на новый ключ-призрак.
        UUID ghost = UUID.randomUUID();
        territory.transferOwnership(owner, ghost);
        PlayerFactionData.get(level).transferFaction(owner, ghost);
        FactionManager.get(level).transferPlayerReputation(owner, ghost);
        FactionTransfer.rekeyLaw(level, owner, ghost);

        // 2) Мобы покойного в окрестностях города.
        int moved = reassignMobs(level, center, radius, owner, ghost);

        // Знания о маяке тоже переходят под ключ призрака.
        PlayerKnowledge.get(level).rename(
            com.alvidor.knowledge.PlayerKnowledge.beaconKey(owner),
            com.alvidor.knowledge.PlayerKnowledge.beaconKey(ghost));

        // 3) Маяк разрушается без дропа, если его чанк загружен.
        if (level.m_46749_(center)) level.m_46961_(center, false);

        // 4) Запись в архив игроков, реестр павших городов и журнал событий мира.
        PlayerArchive.get(player.f_8924_).noteGhost(owner, ghost);
        // The ghost key stored here is what extinguish later uses to drop this entry and release
        // the territory.
        FallenCityData.get(level).add(new FallenCityData.Fallen(ghost, center, radius, cityName, level.m_46467_()));
        // The event is tied both to the x/z of the centre and to the dead owner. The matching
        // event in extinguish has no owner.
        WorldEventLog.get(level).add(level, level.m_46467_(),
            WorldEventLog.Scope.at(center.m_123341_(), center.m_123343_()).and(owner),
            "alvidor.event.city_fallen", cityName, moved);

        AlviDor.LOGGER.info("[CityInheritance] город {} игрока {} перешёл призраку {} ({} мобов)",
            cityName, owner, ghost, moved);
        return true;
    }

    /**
     * Павший город окончательно вымер: снять его с учёта, освободить
     * территорию призрака и записать событие в журнал мира.
     *
     * @param why  причина, пишется в лог сервера
     */
    public static void extinguish(ServerLevel level, FallenCityData.Fallen f, String why) {
        // Everything here is keyed by the ghost only; the dead owner's key plays no part.
        FallenCityData.get(level).remove(f.ghost());
        TerritoryData.get(level).releaseOwner(f.ghost());
        WorldEventLog.get(level).add(level, level.m_46467_(),
            WorldEventLog.Scope.at(f.center().m_123341_(), f.center().m_123343_()),
            "alvidor.event.city_extinct", f.name());
        AlviDor.LOGGER.info("[CityInheritance] павший город {} ({}) вымер: {}",
            f.name(), f.ghost(), why);
    }

    /**
     * Перекладывает всех мобов покойника в окрестностях города на призрака.
     *
     * @return сколько мобов переложено
     */
    private static int reassignMobs(ServerLevel level, BlockPos center, int radius, UUID from, UUID to) {
        // Коробка: по горизонтали радиус города плюс 64 блока, по высоте ±64.
        AABB box = new AABB(center).m_82377_(radius + 64, 64, radius + 64);
        int n = 0;
        for (KenshiMobBase mob : level.m_6443_(KenshiMobBase.class, box,
                m -> m.getOwnerUUID().map(from::equals).orElse(false))) {
            mob.setOwnerUUID(to);
            n++;
        }
        return n;
    }
}
