/*
 * Moves part of a sacked city's wealth and people to whoever sacked it. sack takes a share of each
 * stock line up to the army's carrying room, withdraws a share of the treasury through the ledger
 * into the army's purse, kills a share of the residents and adds ruin to towns. Capture rates are
 * lower than raid rates, so a captured city keeps more than a raided one. onDefenseBroken pays
 * half the treasury to an online player, or else to the breaker faction's nearest other town, and
 * logs the event.
 */
package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.city.CityRuleData;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.item.EconomyHelper;
import com.alvidor.trade.Ledger;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Sacking of cities: goods, treasury and casualties. */
public final class Plunder {
    private Plunder() {}

    static final double STOCK_RAID = 0.40, STOCK_CAPTURE = 0.25;
    static final double TREASURY_RAID = 0.50, TREASURY_CAPTURE = 0.25;
    static final double KILL_RAID = 0.20, KILL_CAPTURE = 0.10;
    /**
     * Ruin points added to a town, not fractions.
     */
    static final int RUIN_RAID = 15, RUIN_CAPTURE = 8;
    /**
     * The cap covers total units across all stock lines in one sack, not each line separately.
     */
    static final int CARRY_CAP = 512;
    /**
     * Added to the current game time and passed to killCivilians; at 24000 ticks per game day,
     * this is two days.
     */
    static final long MOURNING = 48000L;

    /** Casualties, kats and goods taken in a sack. */
    public record Result(int killed, int kats, int goods) {
        public static final Result NONE = new Result(0, 0, 0);
    }

    /** Raid or capture. Event narration stays with the caller. */
    public static Result sack(ServerLevel level, WorldSim sim, String cityKey,
                              @Nullable CitySites.City city, boolean captured, Agent army) {
        // cityKey must name a known settlement, because its stock is read with no null check.
        Settlement s = sim.settlementByKey(cityKey);
        double stockFrac = captured ? STOCK_CAPTURE : STOCK_RAID;

        // Goods — percentage of each line, the army carries only what fits.
        int room = CARRY_CAP;
        int goods = 0;
        // Iterating a copy lets stock.take change the live stock inside the loop. For example, 100
        // iron in a raid gives floor(100 × 0.40) = 40 taken, which leaves 472 of the 512 of room.
        for (Map.Entry<String, Integer> e : Map.copyOf(s.stock.view()).entrySet()) {
            if (room <= 0) break;
            int take = Math.min(room, (int) Math.floor(e.getValue() * stockFrac));
            if (take <= 0) continue;
            // got can be less than take, so room and goods count only what actually came out.
            int got = s.stock.take(e.getKey(), take);
            army.cargo.add(e.getKey(), got);
            room -= got;
            goods += got;
        }

        // Kats — withdrawn through the ledger.
        double treFrac = captured ? TREASURY_CAPTURE : TREASURY_RAID;
        // The request is floor(treasury × fraction), and kats is what the ledger actually paid.
        // For example, 1001 kats in a raid requests 500.
        int kats = Ledger.withdraw(level, cityKey, (int) Math.floor(Treasury.of(level, cityKey) * treFrac),
                Ledger.Source.PLUNDER);
        army.kats += kats;

        // Casualties fall on the residents; a town also takes ruin.
        int killed = 0;
        if (city != null) {
            int pop = Economy.residents(level, PatrolSim.get(level), cityKey, city);
            // For example, 37 residents in a raid gives round(7.4) = 7 killed.
            killed = (int) Math.round(pop * (captured ? KILL_CAPTURE : KILL_RAID));
            PatrolSim.get(level).killCivilians(cityKey, killed,
                    level.m_46467_() + MOURNING,
                    new Random(army.id.getLeastSignificantBits()));
            if (city.town()) {
                CityRuleData.get(level).addRuin(cityKey, captured ? RUIN_CAPTURE : RUIN_RAID);
            }
        }
        sim.m_77762_();
        return new Result(killed, kats, goods);
    }

    /** A city's defense was broken: half its treasury goes to the breaker. */
    public static void onDefenseBroken(ServerLevel level, CitySites.City c, WorldFaction breaker, @Nullable UUID breakerPlayer) {
        String key = Settlement.key(c);
        int kats = Ledger.withdraw(level, key, (int) Math.floor(Treasury.of(level, key) * TREASURY_RAID),
                Ledger.Source.PLUNDER);
        // When nothing was withdrawn, there is no payout and no log entry.
        if (kats <= 0) return;
        // An online player gets the kats; otherwise they go to the breaker faction's nearest town.
        String who = breaker.displayName;
        // A null UUID, or a player who is not online, sends the kats to the faction's town
        // instead.
        ServerPlayer p = breakerPlayer == null ? null : level.m_7654_().m_6846_().m_11259_(breakerPlayer);
        if (p != null) {
            EconomyHelper.giveKats(p, kats);
            p.m_213846_(Component.m_237110_("alvidor.msg.plunder.treasury",
                    WorldNames.of(c.name()), kats));
            who = p.m_36316_().getName();
        } else {
            String home = nearestTownOf(level, breaker, c);
            if (home != null) Ledger.deposit(level, home, kats, Ledger.Source.PLUNDER);
        }
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(Settlement.key(c), c.cx(), c.cz()).and(breakerPlayer),
                "alvidor.event.raid.treasury", who, c.name(), kats);
    }

    /** Key of the nearest other town held by {@code f}, or null. */
    @Nullable
    private static String nearestTownOf(ServerLevel level, WorldFaction f, CitySites.City from) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return null;
        String best = null;
        double bestD = Double.MAX_VALUE;
        // Compares squared distances and skips the source city by name.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town() || c.name().equals(from.name())) continue;
            if (CityOwnership.currentFaction(level, c) != f) continue;
            double dx = c.cx() - from.cx(), dz = c.cz() - from.cz();
            double d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = Settlement.key(c); }
        }
        return best;
    }
}
