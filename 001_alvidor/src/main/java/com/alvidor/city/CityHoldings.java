/*
 * Keeps a city's payouts and hiring in one place. A city is found by its key through a fresh scan
 * of the named sites, and its biome gives the resource it yields. payOut hands kats and resource
 * items to a player. hire checks the recruit pool, the player's beacon and their kats. It then
 * spawns and equips a guard, charges for it and enlists it. Last, it takes one recruit from the
 * city's stored record.
 */
package com.alvidor.city;

import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.item.EconomyHelper;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CityHoldings {
    private CityHoldings() {}

    /** Город по ключу; null, если активного источника биомов нет или город не найден. */
    public static com.alvidor.worldgen.city.CitySites.City cityByKey(ServerLevel level, String key) {
        // The scan only works while a biome source is active, because its seed offset and island
        // scale rebuild the terrain function the site list depends on.
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // A linear search over all named sites, matching each against PatrolSim.key, so the cost
        // grows with the number of cities on every call.
        for (com.alvidor.worldgen.city.CitySites.City c : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf))
            if (PatrolSim.key(c).equals(key)) return c;
        return null;
    }

    /** Ресурс города по биому в его центре и типу поселения. */
    public static CityYield.Resource resourceOf(ServerLevel level, com.alvidor.worldgen.city.CitySites.City c) {
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        String biome = (bs == null) ? "" : bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(java.util.Locale.ROOT);
        return CityYield.of(biome, c.town());
    }

    /**
     * Выплата: каты — через EconomyHelper, ресурс — предметами стопками; не влезшее в инвентарь выпадает у ног.
     */
    public static void payOut(ServerPlayer sp, CityYield.Resource res, int amount, int kats) {
        if (kats > 0) {
            EconomyHelper.giveKats(sp, kats);
        }
        // Kats are paid before this check, so a call with amount zero or below still pays the
        // kats.
        if (amount <= 0) return;
        // This one-item stack is used only to read the item's maximum stack size.
        ItemStack stack = new ItemStack(itemOf(res), 1);
        int left = amount;
        while (left > 0) {                                                    // стопками ≤ макс. стака
            // For 100 items with a maximum of 64, the loop gives 64 and then 36.
            int n = Math.min(left, stack.m_41741_());
            ItemStack give = new ItemStack(itemOf(res), n);
            // Each stack is added separately, so when the inventory is full only the part that did
            // not fit is dropped.
            if (!sp.m_150109_().m_36054_(give)) sp.m_36176_(give, false);     // инвентарь полон → к ногам
            left -= n;
        }
    }

    /** Предмет выплаты по ресурсу. */
    private static net.minecraft.world.item.Item itemOf(CityYield.Resource res) {
        return switch (res) {
            case IRON -> Items.f_42416_;
            case COPPER -> Items.f_151052_;
            case STONE -> Items.f_41905_;
            case FOOD -> Items.f_42406_;
            case FUEL -> Items.f_42413_;
            case KATS -> Items.f_42587_;
        };
    }

    /** Исход найма. */
    public enum HireResult { HIRED, NO_BEACON, POOL_EMPTY, NO_KATS, FAILED }

    /**
     * Найм бойца из пула города: спавн у маяка игрока, экипировка по фракции, оплата катами, зачисление в отряд.
     */
    public static HireResult hire(ServerLevel level, ServerPlayer sp, CitySites.City c, CityRuleData.Rec rec) {
        if (rec.recruits <= 0) return HireResult.POOL_EMPTY;
        net.minecraft.core.BlockPos beacon = com.alvidor.territory.TerritoryData.get(level).beaconOf(sp.m_20148_());
        if (beacon == null) return HireResult.NO_BEACON;
        int tier = com.alvidor.entity.npc.patrol.PatrolSim.cityTier(c.rank());
        int price = CityYield.hirePrice(tier);
        if (EconomyHelper.katBalance(sp) < price) return HireResult.NO_KATS;
        String key = com.alvidor.entity.npc.patrol.PatrolSim.key(c);
        // The seed mixes game time, city key and player UUID. Two hires by the same player in the
        // same city on the same tick therefore roll the same race and stats.
        java.util.Random rng = new java.util.Random(level.m_46467_() ^ key.hashCode() ^ sp.m_20148_().hashCode());
        // фракция города (ничейный город → PLAYER) определяет снаряжение и статы
        com.alvidor.factions.FactionId cityFaction = c.faction().toFactionId();
        // When the city's faction maps to NONE, PLAYER gear and stats are used instead.
        com.alvidor.factions.FactionId gearFaction = (cityFaction == com.alvidor.factions.FactionId.NONE)
                ? com.alvidor.factions.FactionId.PLAYER : cityFaction;
        String race = com.alvidor.entity.npc.patrol.PatrolSim.get(level).reserve(c).roster.pick(rng);
        com.alvidor.entity.npc.patrol.PatrolComposition.Rank rank = com.alvidor.entity.npc.patrol.PatrolComposition.Rank.PRIVATE;
        com.alvidor.entity.KenshiMobBase mob = com.alvidor.entity.npc.NpcFactory.spawn(level,
                new com.alvidor.entity.npc.NpcFactory.Order(gearFaction, com.alvidor.entity.npc.NpcComposition.Profile.GUARD).spec(race).level(com.alvidor.entity.npc.patrol.PatrolComposition.rollStat(gearFaction, rank, rng)).persistent(),
                beacon.m_7494_(), rng);
        if (mob == null) return HireResult.FAILED;
        com.alvidor.command.KenshiCommand.equipRole(mob, gearFaction, rank, rng);
        // The balance was checked above, but kats are only taken here, after spawning. If the
        // charge fails, the spawned mob is removed and no recruit is used up.
        if (!EconomyHelper.tryRemoveKats(sp, price)) { mob.m_146870_(); return HireResult.NO_KATS; }  // оплата не прошла → откат
        com.alvidor.squad.SquadEnlist.enlistSortie(sp, mob);
        // The record is changed in place, so the rule data is flagged dirty by hand to make sure
        // the decrement is saved.
        rec.recruits--;
        CityRuleData.get(level).m_77762_();
        return HireResult.HIRED;
    }
}
