/*
 * Launches admin war events by raising an NPC army and sending it at a city through the campaign
 * system. siege checks the attacker, sizes the army from the target's guard cap, and picks an
 * origin: the nearest town the attacker holds, or a wasteland point beside the target. It then
 * raises bodies through Levy, dispatches a raid with Muster and hurries the new campaign along.
 * reconquest runs siege over every town a faction holds. Both report through Result, which has a
 * campaign only when an army was sent.
 */
package com.alvidor.admin;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Fighter;
import com.alvidor.war.Levy;
import com.alvidor.war.Muster;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Админские события войны: осада города и отвоевание городов фракции.
 */
public final class WarEvents {
    private WarEvents() {}

    /** Нижняя граница размера армии по умолчанию. */
    static final int MIN_SIZE = 20;

    /** Верхняя граница размера армии по умолчанию. */
    static final int MAX_SIZE = 80;

    /**
     * @param size бойцов в армии; {@code <= 0} — по гарнизону города с запасом.
     */
    public static Result siege(ServerLevel level, CitySites.City city, FactionId attacker, int size) {
        // NONE and PLAYER are refused before any lookup is made.
        if (attacker == FactionId.NONE || attacker == FactionId.PLAYER)
            return new Result(city, attacker, null, "фракция не может идти походом");

        // Город уже у этой фракции и не у игрока.
        if (CityOwnership.currentFaction(level, city).toFactionId() == attacker
                && CityOwnership.playerHolderOf(level, city) == null)
            return new Result(city, attacker, null, "город уже её");

        Settlement s = WorldSim.get(level).settlement(city);
        // A positive size is used as given. Otherwise the guard cap is raised by a fifth and
        // clamped to MIN_SIZE..MAX_SIZE. For example, guardMax 50 gives 60, 10 gives 12 and then
        // 20, and 100 gives 120 and then 80.
        int n = size > 0 ? size : Math.max(MIN_SIZE,
                Math.min(MAX_SIZE, (int) Math.round(s.guardMax * 1.2)));

        // Армия выходит из ближайшего своего города, иначе — из пустоши.
        CitySites.City home = homeOf(level, attacker, city);
        // With no home town, the levy below draws its bodies from the target city itself.
        Campaign.Origin origin = home != null
                ? new Campaign.Origin(home.name(), home.cx(), home.flatY(), home.cz())
                : outside(level, city);

        Random rng = new Random();
        List<Fighter> army = new ArrayList<>();
        // Each body is switched to the attacker's faction before it is wrapped as a fighter,
        // because with no home town it comes from the target city.
        for (KenshiMobBase m : Levy.bodies(level, home != null ? home : city, attacker, n, rng, true)) {
            m.setFactionId(attacker);
            army.add(Levy.fighter(m));
        }

        // Город захватывают, деревню грабят.
        Campaign.Intent intent = city.town() ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT;
        // The cargo is sized by the same n as the army.
        Muster.Result r = Muster.dispatchNpc(level, attacker, Campaign.Kind.RAID, origin,
                Targets.ofCity(level, city), intent, Campaign.Stance.RESOLUTE,
                army, Levy.cargo(attacker, n));
        // A failed dispatch passes Muster's reason key on as the why text.
        if (!r.ok()) return new Result(city, attacker, null, r.reasonKey());

        Campaign c = r.campaign();
        // skip and forceArrive both run before logging, so the logged count is c.alive() after
        // them and can differ from n.
        Campaigns.skip(level, c);
        Campaigns.forceArrive(c);
        AlviDor.LOGGER.info("[admin] событие: {} осаждает {} ({} бойцов)",
                attacker, city.name(), c.alive());
        return new Result(city, attacker, c, "");
    }

    /**
     * Осаждает все города, которые сейчас держит {@code holder}. Без {@code attacker} каждый город
     * штурмует его исходная фракция.
     */
    public static List<Result> reconquest(ServerLevel level, WorldFaction holder,
                                          @Nullable FactionId attacker, int size) {
        List<Result> out = new ArrayList<>();
        for (CitySites.City c : WorldRestore.settlements(level)) {
            // Only towns are besieged here; villages are passed over.
            if (!c.town()) continue;
            // This compares WorldFaction identity with holder, while siege compares FactionId.
            if (CityOwnership.currentFaction(level, c) != holder) continue;
            FactionId by = attacker != null ? attacker : c.faction().toFactionId();
            // This only applies when no attacker is given; an explicit attacker still targets
            // towns that originally belonged to holder.
            if (attacker == null && c.faction() == holder) continue; // свой исходный город отвоёвывать не у кого.
            // siege applies its own checks, so refusals show up as Results without a campaign
            // instead of being dropped.
            out.add(siege(level, c, by, size));
        }
        return out;
    }

    /**
     * Ближайший к цели город фракции, не принадлежащий игроку.
     */
    @Nullable
    private static CitySites.City homeOf(ServerLevel level, FactionId fid, CitySites.City target) {
        // A linear scan by distance between city centres; on a tie the first town found is kept.
        // It returns null if the faction holds no other non-player town.
        CitySites.City best = null;
        double bd = Double.MAX_VALUE;
        for (CitySites.City c : WorldRestore.settlements(level)) {
            if (!c.town() || c == target) continue;
            if (CityOwnership.currentFaction(level, c).toFactionId() != fid) continue;
            if (CityOwnership.playerHolderOf(level, c) != null) continue;
            // Only horizontal distance counts: dx 300 and dz 400 give 500.
            double d = Math.hypot(c.cx() - target.cx(), c.cz() - target.cz());
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    /** Точка исхода в пустоши за границей города. */
    private static Campaign.Origin outside(ServerLevel level, CitySites.City city) {
        // The origin is 160 blocks past the city radius along +x, at the same z. Its height comes
        // from the surface heightmap, with the level value as fallback.
        int out = city.radius() + 160;
        int ox = city.cx() + out;
        int oz = city.cz();
        int oy = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz, level.m_5736_());
        return new Campaign.Origin("пустошь", ox, oy, oz);
    }

    public record Result(CitySites.City city, FactionId attacker, @Nullable Campaign campaign, String why) {}
}
