package com.alvidor.war;

import com.alvidor.alife.Routes;
import com.alvidor.alife.Settlement;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.pvp.PvpRules;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Разбор цели похода - два вида:
 *
 *   * {@link CitySites.City} - город или иной узел мира;
 *   * маяк игрока - место, где маяк стоит сейчас.
 *
 * Оба сводятся к {@link Campaign.Target}. Здесь же - проверки "можно ли вообще".
 */
public final class Targets {

    private Targets() {}

    @Nullable
    public static CitySites.City city(ServerLevel level, String name) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // No active biome source or no name gives null. The name is trimmed and matched ignoring
        // case, and the first match in list order wins.
        if (bs == null || name == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(name.trim())) return c;
        }
        return null;
    }

    /**
     * Ближайший город. {@code not} - фракция, чьи города пропускаются.
     */
    @Nullable
    public static CitySites.City nearest(ServerLevel level, double x, double z, @Nullable FactionId not) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CitySites.City best = null;
        double bd = Double.MAX_VALUE;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Только города: форты и аванпосты пропускаем.
            if (!c.town()) continue;
            // Cities held by the excluded faction are skipped. If no candidate is left, the result
            // is null.
            if (not != null && CityOwnership.currentFaction(level, c).toFactionId() == not) continue;
            // Distance uses x and z only. Strict less-than keeps the earlier city on a tie.
            double d = Math.hypot(c.cx() - x, c.cz() - z);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    /** Узел как цель похода. */
    public static Campaign.Target ofCity(ServerLevel level, CitySites.City c) {
        // The player holder, if any, goes into the player field, so a player-held city carries
        // both a key and a player.
        return new Campaign.Target(c.name(), Settlement.key(c), c.cx(), c.flatY(), c.cz(), c.radius(),
                CityOwnership.playerHolderOf(level, c), null);
    }

    /**
     * Маяк игрока как цель похода. {@code null} - маяка нет. Позиция - там,
     * где он стоит сейчас; радиус - {@link Territories#beaconRadius}.
     */
    @Nullable
    public static Campaign.Target ofBeacon(ServerLevel level, UUID player, String name) {
        BlockPos b = TerritoryData.get(level).beaconOf(player);
        if (b == null) return null;
        // An empty key marks a beacon target. refusal and stillThere tell target kinds apart by
        // it.
        return new Campaign.Target(name, "", b.m_123341_(), b.m_123342_(), b.m_123343_(),
                Territories.beaconRadius(level, player), player, null);
    }

    // --- проверки --------------------------------------------------------------------

    /**
     * Можно ли идти в поход, а если нет - почему. {@code null} - можно.
     * Отказ это ключ локали, не текст.
     */
    @Nullable
    public static String refusal(ServerLevel level, UUID owner, BlockPos origin, Campaign.Intent intent, Campaign.Target t) {
        // Договор проверяется до прочих запретов. Фракция города - по его
        // имени; для цели-игрока остаётся NONE.
        FactionId cityFaction = FactionId.NONE;
        // The faction is looked up only for cities with no player holder. A name that is not found
        // leaves NONE.
        if (t.player() == null && !t.key().isEmpty()) {
            CitySites.City tc = Targets.city(level, t.name());
            if (tc != null) cityFaction = CityOwnership.currentFaction(level, tc).toFactionId();
        }
        String treaty = Treaties.raidRefusal(level, owner, t.player(), cityFaction);
        if (treaty != null) return treaty;
        if (t.player() != null) {
            // Своих не режем.
            PlayerFactionData pf = PlayerFactionData.get(level);
            // The same leader means the same player faction, which also refuses marching on
            // oneself.
            if (pf.leaderOf(owner).equals(pf.leaderOf(t.player()))) return "alvidor.war.refuse.ally";
            String pvp = PvpRules.raidRefusal(level, owner, t.player());
            if (pvp != null) return pvp;
            // Игроков не захватывают.
            if (intent == Campaign.Intent.CAPTURE) return "alvidor.war.refuse.player_city";
            if (!OfflineRule.playerMayMarchOn(level, t.player())) return "alvidor.war.refuse.target_offline";
        }
        // Захват города: правила PvP и только настоящие города.
        if (intent == Campaign.Intent.CAPTURE && !t.key().isEmpty()) {
            String pvp = PvpRules.captureRefusal(level, owner);
            if (pvp != null) return pvp;
            // A name that is not found leaves c null, and capture is not refused here.
            CitySites.City c = Targets.city(level, t.name());
            // Форты и аванпосты не захватываются.
            if (c != null && !c.town()) return "alvidor.war.refuse.outpost";
        }
        // Reachability is checked last and on x and z only, so any other refusal is reported
        // first.
        if (!Routes.reachable(level, origin.m_123341_(), origin.m_123343_(), t.x(), t.z())) {
            return "alvidor.war.refuse.unreachable";
        }
        return null;
    }

    /**
     * Цель на месте? Для городов это всегда истина. Маяк игрока должен стоять
     * не дальше 8 блоков от позиции цели.
     */
    static boolean stillThere(ServerLevel level, Campaign c) {
        Campaign.Target t = c.target;
        // A player-held city has a key, so it also always counts as still there.
        if (t.player() == null || !t.key().isEmpty()) return true; // город
        BlockPos b = TerritoryData.get(level).beaconOf(t.player());
        // Each axis may differ by up to 8 blocks and height is ignored. A beacon moved 8 on x and
        // 8 on z, about 11.3 blocks away, still passes.
        return b != null
                && Math.abs(b.m_123341_() - t.x()) <= 8
                && Math.abs(b.m_123343_() - t.z()) <= 8;
    }

}
