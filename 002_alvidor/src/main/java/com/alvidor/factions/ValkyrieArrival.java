package com.alvidor.factions;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySitesData;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Прилёт Валькирий в Старый Мир: один из городов фракции, владеющей наибольшим числом городов,
 * переименовывается в {@link #NEST} и переходит к {@link WorldFaction#VALKYRIES}, а его прежний
 * гарнизон убирается.
 *
 * <p>Идемпотентно: если Валькирии или гнездо уже есть, ничего не делается.
 */
public final class ValkyrieArrival {

    /** Имя города-гнезда Валькирий. */
    public static final String NEST = "Nest";

    private ValkyrieArrival() {}

    /** Фракции, у которых Валькирии город не отбирают. */
    private static boolean eligibleOwner(WorldFaction owner) {
        return switch (owner) {
            case PLAYER_HELD, WILDERNESS, NO_FACTION, VALKYRIES, ANCIENT_RUINS, WILDLIFE,
                 SPIDERS, SWAMP_RAPTORS, SWAMP_CREATURES, OLD_MACHINES, BROKEN_ONES -> false;
            default -> true;
        };
    }

    /** Валькирии занимают один город самой крупной по числу городов фракции. */
    public static void arriveInOldWorld(ServerLevel overworld) {
        // Only applies to continent worlds.
        if (!KenshiBiomeComputer.isContinents()) return;
        long seed = overworld.m_7328_();
        CitySitesData sites = CitySitesData.get(overworld);
        // Stored sites are keyed by world seed.
        if (!sites.has(seed)) return;                                  // сайты городов ещё не сохранены
        List<CitySites.City> cities = new ArrayList<>(sites.cities());
        // Checks the generated faction and the name, so one city bearing either stops any second
        // arrival.
        for (CitySites.City c : cities) if (c.faction() == WorldFaction.VALKYRIES || c.name().equals(NEST)) return; // Валькирии уже здесь

        // Только города (town) с подходящим текущим владельцем, сгруппированные по владельцу.
        Map<WorldFaction, List<CitySites.City>> byOwner = new EnumMap<>(WorldFaction.class);
        for (CitySites.City c : cities) {
            // Only towns count, and ownership is the current one rather than the generated
            // faction.
            if (!c.town()) continue;
            WorldFaction owner = CityOwnership.currentFaction(overworld, c);
            if (!eligibleOwner(owner)) continue;
            byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(c);
        }
        WorldFaction top = null;
        for (Map.Entry<WorldFaction, List<CitySites.City>> e : byOwner.entrySet()) {
            // Strict > means ties go to the owner earliest in WorldFaction declaration order,
            // which is EnumMap's iteration order.
            if (top == null || e.getValue().size() > byOwner.get(top).size()) top = e.getKey();
        }
        if (top == null) return;

        List<CitySites.City> victims = byOwner.get(top);
        // Seeded from the world seed, so the same world always picks the same victim.
        CitySites.City old = victims.get(new Random(seed ^ 0x5a1c7121eL).nextInt(victims.size()));
        String oldKey = Settlement.key(old);
        // Only the name changes. The generated faction stays as it was; ownership moves separately
        // through CityOwnership.
        CitySites.City hived = new CitySites.City(NEST, old.cx(), old.cz(), old.flatY(), old.radius(),
                old.rank(), old.town(), old.faction());
        // `cities` is a copy. It is saved and adopted back so both the stored sites and the live
        // list show the nest.
        cities.set(cities.indexOf(old), hived);
        sites.store(seed, cities);
        CitySites.adoptPersisted(seed, cities);

        // Владение переходит с ключа старого города на ключ гнезда.
        CityOwnership own = CityOwnership.get(overworld);
        // Ownership is tracked per settlement key, so it is freed on the old city's key and taken
        // on the nest's.
        own.release(oldKey);
        own.capture(Settlement.key(hived), WorldFaction.VALKYRIES);

        // Сразу убираем бесхозных НПС, чей дом — старый город.
        int cleared = 0;
        // The box reaches 120 blocks past the city radius on each side and spans the full build
        // height.
        AABB scan = new AABB(old.cx() - old.radius() - 120, overworld.m_141937_(), old.cz() - old.radius() - 120,
                old.cx() + old.radius() + 120, overworld.m_151558_(), old.cz() + old.radius() + 120);
        for (KenshiMobBase m : overworld.m_6443_(KenshiMobBase.class, scan,
                k -> oldKey.equals(k.brain().guardHome()) && k.getOwnerUUID().isEmpty())) {
            m.m_146870_();
            cleared++;
        }

        // The event is logged under the old city's key, position and name.
        WorldEventLog.get(overworld).add(overworld, overworld.m_46467_(), WorldEventLog.Scope.place(Settlement.key(old), old.cx(), old.cz()),
        "alvidor.event.valkyries_arrived", old.name());
        AlviDor.LOGGER.info("[Valkyries] прилёт: {} ({}) отобран у {} (городов у неё было {}), теперь {}; сразу убрано тел старого гарнизона: {}",
        old.name(), oldKey, top, victims.size(), NEST, cleared);
    }
}
