/*
 * Estimates ambush outcomes offline. For each repetition, run builds a fresh simulated caravan,
 * fights it through Ambush.resolve against the given raiders, and averages wins, deaths, cargo
 * lost and full wipes into a Row. The Row's line formats these together with the expected losses
 * per leg.
 */
package com.alvidor.trade;

import com.alvidor.AlviDor;
import com.alvidor.alife.Bodies;
import com.alvidor.alife.agent.Agent;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import com.alvidor.war.Fighter;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Diagnostic runner: repeats road ambushes on a simulated caravan for a given
 * danger and guard count and averages the outcomes.
 */
public final class AmbushSim {
    private AmbushSim() {}

    public record Row(double danger, int people, double chance, double win, double dead, double loss, double wipe) {
        /**
         * The last two figures weight the per-ambush averages by the chance, giving expected guard
         * deaths and cargo share lost per leg.
         */
        public String line() {
            return String.format(Locale.ROOT,
                    "опасность %.2f, людей %d: шанс засады %2.0f%%, при засаде побед %3.0f%%, "
                            + "пало в среднем %.1f, груза потеряно %2.0f%%, полный разгром %2.0f%% "
                            + "| за ногу ждём: людей -%.2f, груза -%2.0f%%",
                    danger, people, chance * 100, win * 100, dead, loss * 100, wipe * 100,
                    chance * dead, chance * loss * 100);
        }
    }

    /** Dust-bandit guards against dust-bandit raiders. */
    public static Row run(ServerLevel level, double danger, int people, int runs, long seed) {
        return run(level, danger, people, runs, seed, FactionId.DUST_BANDITS, FactionId.DUST_BANDITS);
    }

    public static Row run(ServerLevel level, double danger, int people, int runs, long seed,
                          FactionId grade, FactionId raiders) {
        // The chance uses the bare headcount, not the skill-based guardPowerOf that a live check
        // uses.
        double chance = AmbushModel.chance(danger,
                AmbushModel.guardPower(people), TradeConfig.threshold(), TradeConfig.chanceCap());
        // One seeded generator feeds both the roster rolls and the fights, so a seed reproduces
        // every draw taken from it.
        Random rng = new Random(seed);
        int wins = 0, wipes = 0, enemies = 0;
        double secs = 0, dead = 0, loss = 0;
        // runs must be positive; with zero, every average below divides zero by zero and comes out
        // NaN.
        for (int i = 0; i < runs; i++) {
            Campaign c = camp(level, people, rng, grade);
            Ambush.Result r = Ambush.resolve(level, c, raiders, danger, rng);
            if (r.won()) wins++;
            if (c.alive() == 0) wipes++;
            enemies += r.enemies(); secs += r.seconds();
            dead += r.dead(); loss += r.lostShare();
        }
        // Logs the average number of raiders actually fielded next to the model's count, which can
        // differ when raider bodies fail to spawn, plus the mean fight length.
        AlviDor.LOGGER.warn("[tradesim] диагностика: нападающих в среднем {} (по модели {}), бой шёл в среднем {} с",
                String.format("%.1f", enemies / (double) runs),
                AmbushModel.ambushers(danger), String.format("%.1f", secs / runs));
        return new Row(danger, people, chance, wins / (double) runs,
                dead / runs, loss / runs, wipes / (double) runs);
    }

    private static Campaign camp(ServerLevel level, int people, Random rng, FactionId grade) {
        Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.CARAVAN, null, FactionId.PLAYER.name(),
                Campaign.Intent.LOOT, Campaign.Stance.CAREFUL,
                new Campaign.Origin("sim", 0, 64, 0),
                new Campaign.Target("sim", "", 0, 64, 0, 4, null, null),
                new Cargo(), people);
        var mine = new Agent(UUID.randomUUID(),
                Agent.Kind.CARAVAN,
                WorldFaction.PLAYER_HELD, FactionId.PLAYER, "", false,
                0, 0, 0, 0, Bodies.rollPatrol(grade, people, rng));
        for (int i = 0; i < mine.roster.view().size(); i++) {
            KenshiMobBase m = Bodies.body(level, mine, mine.roster.view().get(i), i);
            // Only bodies that spawn are enlisted, so the guard that fights can be smaller than
            // people.
            if (m != null) c.enlist(new Fighter(m.m_20148_(), null, "sim" + i, Bodies.snapshot(m)));
        }
        Shipment s = new Shipment(UUID.randomUUID());
        // The hold carries a single stack of 64, the only goods the loss share applies to.
        s.addToHold(new ItemStack(Items.f_42413_, 64));
        c.haul = s;
        return c;
    }
}
